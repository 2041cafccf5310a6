/*
 * Suspends on Onboarding.check, stores the string it returns as the shown error, then clears busy.
 */
package net.zalledor.feature.onboarding

import androidx.compose.runtime.MutableState
import net.zalledor.shared.onboarding.Onboarding

/** Re-checks the onboarding status and shows the returned error. */
internal suspend fun checkStatus(
    onboarding: Onboarding,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    error.value = onboarding.check()
    busy.value = false
}
