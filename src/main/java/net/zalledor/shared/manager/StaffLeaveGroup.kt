/*
 * Gives a title to a list of StaffLeaveView rows, forming one section of a StaffLeaveBoard.
 */
package net.zalledor.shared.manager

data class StaffLeaveGroup(val title: String, val rows: List<StaffLeaveView>)
