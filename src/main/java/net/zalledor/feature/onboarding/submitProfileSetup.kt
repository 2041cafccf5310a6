/*
 * Copies the ten form states into a ProfileForm and suspends on Onboarding.saveProfile. It then
 * writes the outcome back to the shared states: it clears busy, replaces the field errors and the
 * general error, shows any toast, and scrolls to the first bad field.
 */
package net.zalledor.feature.onboarding

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.onboarding.Onboarding
import net.zalledor.shared.onboarding.ProfileForm

/** Gathers the form, submits it through [Onboarding.saveProfile], and renders the outcome. */
internal suspend fun submitProfileSetup(
    onboarding: Onboarding,
    gender: MutableState<String?>,
    first: MutableState<String>,
    middle: MutableState<String>,
    last: MutableState<String>,
    residency: MutableState<String?>,
    nationality: MutableState<String?>,
    civil: MutableState<String>,
    employee: MutableState<String>,
    phoneCountry: MutableState<String?>,
    phone: MutableState<String>,
    busy: MutableState<Boolean>,
    errors: MutableState<Map<String, String>>,
    error: MutableState<String?>,
    toaster: Toaster,
    requesters: Map<String, BringIntoViewRequester>,
) {
    // The values are passed by position, so this order must match ProfileForm's parameter order;
    // each state is read once, so edits made during the save are not sent.
    val form = ProfileForm(
        gender.value,
        first.value,
        middle.value,
        last.value,
        residency.value,
        nationality.value,
        civil.value,
        employee.value,
        phoneCountry.value,
        phone.value,
    )
    val outcome = onboarding.saveProfile(form)
    busy.value = false
    // The map is replaced, not merged, so a field missing from fieldErrors loses its old message.
    errors.value = outcome.fieldErrors
    error.value = outcome.error
    outcome.toast?.let(toaster::show)
    // Scroll the first field with an error into view.
    val firstBad = onboarding.firstError(outcome.fieldErrors)
    // A field key with no registered requester is skipped without scrolling.
    if (firstBad != null) requesters[firstBad]?.bringIntoView()
}
