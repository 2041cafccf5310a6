/*
 * Clears every logged notification and then shows a confirmation toast. If clearAll throws a
 * Failure, the toast is skipped and the error goes to the screen's shared failure handler.
 */
package net.zalledor.feature.notifications

import net.zalledor.design.Toaster
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.notifications.NotificationLog

internal suspend fun clearAllNotifications(
    log: NotificationLog,
    toaster: Toaster,
    strings: Strings,
) {
    try {
        log.clearAll()
        toaster.show(strings[K.notifClearedToast])
    } catch (cause: Failure) {
        notificationsScreenFailed(toaster, log, cause)
    }
}
