/*
 * Sends one employee's competency or certification verification to Manage, using the form's
 * current state values. It then clears busy and either runs onSaved or shows the returned toast.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.datetime.LocalDate
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.Manage

internal suspend fun verifyCompetency(
    manage: Manage,
    employeeId: String,
    certification: Boolean,
    id: String,
    onSaved: () -> Unit,
    toaster: Toaster,
    reason: MutableState<String>,
    level: MutableIntState,
    issued: MutableState<LocalDate?>,
    expires: MutableState<LocalDate?>,
    noExpiry: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    // Dates are sent as ISO text from LocalDate.toString, and a null date stays null.
    val answer = manage.verify(
        employeeId,
        certification,
        id,
        reason.value,
        level.intValue,
        issued.value?.toString(),
        expires.value?.toString(),
        noExpiry.value,
    )
    // Cleared on both outcomes, before onSaved or any toast runs.
    busy.value = false

    if (answer.ok) {
        onSaved()
    } else {
        // A failure that returns no toast shows nothing.
        answer.toast?.let(toaster::show)
    }
}
