/*
 * A no-argument callback that opens one row in the log on a coroutine launched in the given scope,
 * passing any returned string to onOpen.
 */
package net.zalledor.feature.notifications

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.zalledor.shared.notifications.NotificationLog
import net.zalledor.shared.notifications.NotificationRow

internal class OpenNotificationAction(
    private val scope: CoroutineScope,
    private val log: NotificationLog,
    private val row: NotificationRow,
    private val onOpen: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // invoke returns at once and the open runs later in the scope; a null result from open
        // skips onOpen entirely.
        scope.launch {
            // Open the row and follow the route it returns, if any.
            log.open(row.id)?.let(onOpen)
        }
    }
}
