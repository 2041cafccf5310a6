/*
 * Saves the handover text through the feed and shows any returned toast. On success it calls
 * onDismiss and then saved.
 */
package net.zalledor.feature.home

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.home.HomeFeed

internal suspend fun saveHandover(
    feed: HomeFeed,
    toast: Toaster,
    onDismiss: () -> Unit,
    saved: () -> Unit,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val answer = feed.saveHandover(text.value)
    // Busy is cleared before the result is checked, so a failed save also unlocks the UI.
    busy.value = false
    answer.toast?.let(toast::show)
    if (answer.ok) {
        onDismiss()
        saved()
    }
}
