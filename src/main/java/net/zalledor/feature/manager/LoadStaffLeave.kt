/*
 * Fetches one department's staff-leave board from the desk in one suspend call.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.StaffLeaveBoard

internal suspend fun loadStaffLeave(desk: HeadDesk, dept: String): StaffLeaveBoard =
    desk.staffLeave(dept)
