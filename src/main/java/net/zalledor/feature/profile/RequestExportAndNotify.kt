/*
 * Runs one export request, then updates caller-owned UI state in a fixed order.
 */
package net.zalledor.feature.profile

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import net.zalledor.design.Toaster
import net.zalledor.shared.profile.Preferences

/**
 * Requests a fresh data export, then closes the confirm prompt, shows the outcome toast if there
 * is one, and bumps [generation] so the export list is read again. The re-read happens whatever
 * the answer was.
 */
internal suspend fun requestExportAndNotify(
    preferences: Preferences,
    asking: MutableState<Boolean>,
    toast: Toaster,
    generation: MutableIntState,
) {
    val answer = preferences.requestExport()
    // The prompt closes only after requestExport returns, so it stays open while the request is
    // pending.
    asking.value = false
    // A null toast shows nothing.
    answer.toast?.let(toast::show)
    generation.intValue = generation.intValue + 1 // Unconditional re-read.
}
