/*
 * Loads a department's staffing data through the Staffing service and returns it directly.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Staffing
import net.zalledor.shared.manager.StaffingData

private suspend fun staffingScreenLoad(staffing: Staffing, dept: String): StaffingData = staffing.load(dept)
