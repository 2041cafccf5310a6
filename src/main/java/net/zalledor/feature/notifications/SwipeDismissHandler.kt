/*
 * Turns a swipe on a notification row into a dismissal. The swipe box passes each proposed state,
 * and only states away from rest dismiss.
 */
package net.zalledor.feature.notifications

import androidx.compose.material3.SwipeToDismissBoxValue
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.notifications.NotificationLog
import net.zalledor.shared.notifications.NotificationRow

/** Any swipe away from rest dismisses the row; the new swipe state is always accepted. */
internal class SwipeDismissHandler(
    private val row: NotificationRow,
    private val log: NotificationLog,
    private val toaster: Toaster,
    private val strings: Strings,
) : (SwipeToDismissBoxValue) -> Boolean {
    override fun invoke(value: SwipeToDismissBoxValue): Boolean {
        // Either swipe direction dismisses. Returning true even for Settled lets the box return to
        // rest.
        if (value != SwipeToDismissBoxValue.Settled) {
            dismiss(log, toaster, strings, row)
        }
        return true
    }
}
