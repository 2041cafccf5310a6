/*
 * Records a gap as accepted with a reason, clears busy and shows any toast.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Coverage
import net.zalledor.shared.manager.Gap

// === assumir a vaga (gravar a lacuna) ===
internal suspend fun acceptGapRequest(
    coverage: Coverage, dept: String, gap: Gap, reason: String,
    toaster: Toaster, changed: () -> Unit, busy: MutableState<Boolean>
) {
    val a = coverage.acceptGap(dept, gap, reason)
    busy.value = false
    a.toast?.let { toaster.show(it) }
    // A failed answer still shows its toast but skips the refresh.
    if (a.ok) {
        changed()
    }
}
