/*
 * Maps the profile close answer onto screen state, touching the busy flag and error only after the
 * suspending call returns.
 */
package net.zalledor.feature.profile

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.profile.Profile

/**
 * Runs the account close call, clears the busy flag, and either shows the
 * answer's toast or carries its refusal to the screen.
 */
internal suspend fun closeAccount(
    profile: Profile,
    confirmation: String,
    busy: MutableState<Boolean>,
    toaster: Toaster,
    error: MutableState<String?>,
) {
    val answer = profile.close(confirmation)
    // Cleared before branching, so the busy state ends on success and on refusal alike.
    busy.value = false
    when {
        // On success the error state is left untouched, and nothing shows when there is no toast.
        answer.ok -> answer.toast?.let { toaster.show(it) }
        else -> error.value = answer.refusal
    }
}
