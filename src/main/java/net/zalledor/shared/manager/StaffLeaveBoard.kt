/*
 * Holds a summary, leave groups and a count; count is stored separately, so nothing here ties it
 * to the grouped rows.
 */
package net.zalledor.shared.manager

data class StaffLeaveBoard(
    val summary: String,
    val groups: List<StaffLeaveGroup>,
    val count: Int,
)
