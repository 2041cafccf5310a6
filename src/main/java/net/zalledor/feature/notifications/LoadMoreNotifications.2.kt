/*
 * Forwards a load-more request to the notification log and suspends until it returns.
 */
package net.zalledor.feature.notifications

import net.zalledor.shared.notifications.NotificationLog

internal suspend fun loadMoreNotifications(log: NotificationLog) {
    log.loadMore()
}
