/*
 * Suspends while the notification log fetches its next rows.
 */
package net.zalledor.feature.notifications

import net.zalledor.shared.notifications.NotificationLog

/** Asks the log for more rows. */
internal suspend fun loadMore(log: NotificationLog) {
    log.loadMore()
}
