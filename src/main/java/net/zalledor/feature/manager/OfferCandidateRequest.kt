/*
 * Offers a gap to one candidate, then updates the caller's Compose state from the result.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.CoverCandidate
import net.zalledor.shared.manager.Coverage
import net.zalledor.shared.manager.Gap

// === oferecer a cobertura a um profissional ===
internal suspend fun offerCandidateRequest(
    coverage: Coverage, dept: String, gap: Gap, candidate: CoverCandidate,
    toaster: Toaster, changed: () -> Unit,
    busy: MutableState<Boolean>, offered: MutableState<Set<String>>,
    waiting: MutableState<Boolean>
) {
    val o = coverage.offer(dept, gap, candidate.employeeId)
    busy.value = false
    if (o.answer.ok) {
        // A Set ignores duplicates, so offering the same employee twice keeps one entry.
        offered.value = offered.value + candidate.employeeId
    }
    // Only ever sets waiting to true and never clears it, whatever the answer's ok flag.
    if (o.waiting) {
        waiting.value = true
    }
    o.answer.toast?.let { toaster.show(it) }
    // The refresh follows the toast and runs only on success.
    if (o.answer.ok) {
        changed()
    }
}
