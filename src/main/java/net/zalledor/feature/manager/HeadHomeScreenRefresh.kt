/*
 * Reloads the head's home counters from the desk into Compose state, in sequence, then ends the
 * refreshing state.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.HeadDesk

/** Reloads the waiting count and, when a leave department is set, the staff-leave count; then clears the refreshing flag. */
internal suspend fun refreshHeadHome(
    desk: HeadDesk,
    dept: String,
    mark: MutableIntState,
    leave: MutableState<Int?>,
    refreshing: MutableState<Boolean>,
) {
    mark.intValue = desk.waiting(dept)
    // With no leave department set, the count becomes null instead of keeping its old value.
    leave.value = desk.leaveDept?.let { desk.staffLeaveCount(it) }
    // Cleared last, so the flag stays set until both loads finish; an exception leaves it set.
    refreshing.value = false
}
