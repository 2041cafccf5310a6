/*
 * Rejects a cover offer by id, with a reason, then clears busy and shows any toast.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Coverage

// === reprovar a cobertura ===
internal suspend fun decideCoverRejectRequest(
    coverage: Coverage, id: String, reason: String,
    toaster: Toaster, changed: () -> Unit, busy: MutableState<Boolean>
) {
    val a = coverage.decideCover(id, false, reason)
    busy.value = false
    a.toast?.let { toaster.show(it) }
    // The refresh runs whether or not the answer is ok.
    changed()
}
