package net.zalledor.shared.schedule

/** One day cell of the month grid. */
data class MonthCellView(
    val number: Int,
    /** The on-cell label, if any. */
    val label: String?,
    /** The key shown in the cell, if any. */
    val code: String?,
    /** Accessibility label for the cell. */
    val spoken: String,
    val isToday: Boolean,
    /** The assignment behind the cell, if any. */
    val assignmentId: String?,
)
