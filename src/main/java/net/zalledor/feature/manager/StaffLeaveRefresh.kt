/*
 * Ties the refreshing flag to the staff-leave load's state.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.StaffLeaveBoard

/** Clears the refreshing flag once the load is no longer in progress. */
internal suspend fun refreshStaffLeave(load: Load<StaffLeaveBoard>, refreshing: MutableState<Boolean>) {
    // Any state other than Loading clears it; while Loading, the flag is left unchanged.
    if (load !is Load.Loading) refreshing.value = false
}
