/*
 * Reacts to a stream of events by refreshing notification counts, and reloads the full log only
 * while that screen is visible.
 */
package net.zalledor.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector
import net.zalledor.shared.notifications.NotificationLog

/** On each event, refreshes the notification counts and, when the
 *  Notifications screen is on top of the stack, reloads the log. */
internal class SignedInNotificationCollector(
    private val log: NotificationLog,
    private val stack: SnapshotStateList<String>,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        log.refreshCounts()
        // Only the top entry matters, and an empty stack yields null, which skips the reload.
        if (stack.lastOrNull() == "/notifications") {
            log.load()
        }
    }
}
