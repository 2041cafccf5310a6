package net.zalledor.shared.schedule

/** One row of the schedule list. */
data class ListRowView(
    val title: String,
    val line: ShiftLineView,
    val code: String,
    val assignmentId: String,
)
