/*
 * Approves a chain line's cover offer, then clears busy, shows any toast and refreshes the caller.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.ChainLine
import net.zalledor.shared.manager.Coverage

// === aprovar a cobertura ===
internal suspend fun decideCoverAcceptRequest(
    coverage: Coverage, line: ChainLine,
    toaster: Toaster, changed: () -> Unit, busy: MutableState<Boolean>
) {
    // Approval passes true with no reason, and a null offerId throws here.
    val a = coverage.decideCover(line.offerId!!, true, null)
    busy.value = false
    a.toast?.let { toaster.show(it) }
    // Runs even when the answer is not ok.
    changed()
}
