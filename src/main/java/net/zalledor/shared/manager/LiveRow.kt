/*
 * One nurse's board row, with its cells keyed by date string.
 */
package net.zalledor.shared.manager

class LiveRow(
    val employeeId: String,
    val name: String,
    val canMessage: Boolean,
    internal val days: Map<String, LiveCell>,
) {
    /**
     * Returns null when the row has no cell for that date.
     */
    fun cell(date: String): LiveCell? = days[date]
}
