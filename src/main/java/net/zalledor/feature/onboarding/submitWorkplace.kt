/*
 * Saves the picked workplace id through Onboarding.saveWorkplace, then updates the busy, toast and
 * error states.
 */
package net.zalledor.feature.onboarding

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.onboarding.Onboarding

/** Saves the workplace pick, then calls [onSaved] on success. */
internal suspend fun submitWorkplace(
    onboarding: Onboarding,
    id: String,
    onSaved: () -> Unit,
    busy: MutableState<Boolean>,
    toaster: Toaster,
    error: MutableState<String?>,
) {
    val outcome = onboarding.saveWorkplace(id)
    busy.value = false
    outcome.toast?.let(toaster::show)
    error.value = outcome.error
    // onSaved runs last, after every state is updated, and only when outcome.ok is true.
    if (outcome.ok) onSaved()
}
