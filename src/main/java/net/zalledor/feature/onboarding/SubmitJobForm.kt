/*
 * Sends the picked job, department, employee id and phone to the onboarding service, then copies
 * its answer back into the form's Compose state.
 */
package net.zalledor.feature.onboarding

import androidx.compose.runtime.MutableState

import net.zalledor.design.Toaster
import net.zalledor.shared.onboarding.JobStep
import net.zalledor.shared.onboarding.Onboarding

internal suspend fun Onboarding.submitJobForm(
    pickedJobKey: MutableState<String?>,
    pickedDepartmentKey: MutableState<String?>,
    employeeId: MutableState<String>,
    phoneCountry: MutableState<String>,
    phone: MutableState<String>,
    busy: MutableState<Boolean>,
    fieldErrors: MutableState<Map<String, String>>,
    error: MutableState<String?>,
    step: MutableState<JobStep>,
    toaster: Toaster,
) {
    // An unpicked job or department is sent as an empty string rather than null.
    val answer = submitJob(
        pickedJobKey.value.orEmpty(),
        pickedDepartmentKey.value.orEmpty(),
        employeeId.value,
        phoneCountry.value,
        phone.value,
    )
    busy.value = false
    fieldErrors.value = answer.fieldErrors
    error.value = answer.error
    // The step moves only when backTo is non-null; otherwise the form keeps its current step.
    answer.backTo?.let { step.value = it }
    answer.toast?.let { toaster.show(it) }
}
