/*
 * Turns off the row's event type and shows a toast whose undo action turns that type back on. A
 * Failure from the disable call skips the toast and goes to the screen's shared failure handler.
 */
package net.zalledor.feature.notifications

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Toaster
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.notifications.NotificationLog
import net.zalledor.shared.notifications.NotificationRow

internal suspend fun stopNotification(
    scope: CoroutineScope,
    log: NotificationLog,
    row: NotificationRow,
    toaster: Toaster,
    strings: Strings,
) {
    try {
        log.setType(row.eventType, enabled = false)
        toaster.show(
            strings[K.notifStoppedToast],
            actionLabel = strings[K.notifUndo],
        ) {
            // Undo re-enables the type in a coroutine launched on the given scope. runCatching
            // swallows any error from that call, so an undo failure never reaches the failure
            // handler.
            scope.launch { runCatching { log.setType(row.eventType, enabled = true) } }
        }
    } catch (cause: Failure) {
        notificationsScreenFailed(toaster, log, cause)
    }
}
