package net.zalledor.shared.manager

/** One row of the scheduled list. */
data class ScheduledRow(
    val id: String,
    val line: String,
    val scope: String,
    val cancellable: Boolean,
    val editable: Boolean,
)
