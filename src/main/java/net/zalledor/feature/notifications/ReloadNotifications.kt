/*
 * The caller's refreshing state is reset only after the suspending load returns, so the indicator
 * stays visible for the whole reload.
 */
package net.zalledor.feature.notifications

import androidx.compose.runtime.MutableState

import net.zalledor.shared.notifications.NotificationLog

// Pull-to-refresh: reload the log, then clear the refreshing flag.
internal suspend fun reloadNotifications(
    log: NotificationLog,
    refreshing: MutableState<Boolean>,
) {
    log.load()
    refreshing.value = false
}
