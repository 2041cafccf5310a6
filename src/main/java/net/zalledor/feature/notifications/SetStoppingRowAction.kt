/*
 * A no-argument callback that stores its fixed row into a shared nullable stopping state each time
 * it is invoked.
 */
package net.zalledor.feature.notifications

import androidx.compose.runtime.MutableState

import net.zalledor.shared.notifications.NotificationRow

private class SetStoppingRowAction(
    private val row: NotificationRow,
    private val stopping: MutableState<NotificationRow?>,
) : () -> Unit {
    override fun invoke() {
        // This replaces any row already stored, so the state holds at most one row.
        stopping.value = row
    }
}
