/*
 * Saves one department's staffing count for a weekday and shift, then either closes the editor or
 * shows the refusal.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Staffing
import net.zalledor.shared.manager.StaffingShift

private suspend fun staffingEditSave(
    staffing: Staffing,
    dept: String,
    weekday: String,
    shift: StaffingShift,
    toaster: Toaster,
    saved: () -> Unit,
    onDismiss: () -> Unit,
    count: MutableIntState,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val out = staffing.save(dept, weekday, shift, count.intValue)
    // Busy is cleared before branching so the editor unlocks on both success and refusal.
    busy.value = false
    if (out.ok) {
        out.toast?.let(toaster::show)
        saved()
        onDismiss()
    } else {
        // On refusal the editor stays open and shows this message.
        error.value = out.refusal
    }
}
