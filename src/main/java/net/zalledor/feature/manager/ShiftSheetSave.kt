/*
 * Saves the sheet's edited start and end text for one shift through the roster, then updates the
 * sheet's state from the answer.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.WardShift

/**
 * Persists a shift edit from the sheet. Clears the busy flag and toasts
 * any message; on success dismisses the sheet and signals the host.
 */
internal suspend fun saveShiftFromSheet(
    roster: HeadRoster,
    dept: String,
    shift: WardShift,
    toaster: Toaster,
    onDismiss: () -> Unit,
    saved: () -> Unit,
    start: MutableState<String>,
    end: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val answer = roster.saveShift(dept, shift.code, start.value, end.value)
    // Reset whatever the outcome, so a failed save re-enables the sheet.
    busy.value = false
    answer.toast?.let { toaster.show(it) }
    // On failure the sheet stays open with the entered times still in it.
    if (answer.ok) {
        onDismiss()
        saved()
    }
}
