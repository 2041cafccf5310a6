/*
 * Only a Failure thrown by the log is caught and passed to notificationsScreenFailed with the same
 * toast and log; any other exception propagates to the caller.
 */
package net.zalledor.feature.notifications

import net.zalledor.design.Toaster
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.notifications.NotificationLog

// Mark every notification as read and confirm with a toast; a failure is
// reported instead.
internal suspend fun markAllRead(
    log: NotificationLog,
    toast: Toaster,
    s: Strings,
) {
    try {
        log.markAllRead()
        // This runs only when markAllRead returns normally, so a thrown Failure never shows the
        // confirmation toast.
        toast.show(s[K.notifAllReadToast])
    } catch (failure: Failure) {
        notificationsScreenFailed(toast, log, failure)
    }
}
