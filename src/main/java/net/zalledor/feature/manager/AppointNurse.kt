/*
 * Sends one nurse's appointment for the department, reading the date range from shared state at
 * call time and reporting the server's answer back to the sheet.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import kotlinx.datetime.LocalDate
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Deputy
import net.zalledor.shared.manager.DeputyNurse

/** Ask the server to appoint the chosen nurse across the range; the server's toast is shown either
 *  way, and only an accepted appointment reports done and closes the sheet. */
private suspend fun appointNurse(
    deputy: Deputy,
    dept: String,
    nurse: DeputyNurse,
    toaster: Toaster,
    done: () -> Unit,
    onDismiss: () -> Unit,
    from: MutableState<LocalDate>,
    to: MutableState<LocalDate>,
    busy: MutableState<Boolean>,
) {
    val ok = deputy.appoint(dept, nurse.id, from.value, to.value, nurse.name)
    // Cleared before any toast or callback, so the sheet is unlocked after a refusal too.
    busy.value = false
    ok.toast?.let(toaster::show)
    // The callbacks run only when ok is true, with done before onDismiss.
    if (ok.ok) { done(); onDismiss() }
}
