package net.zalledor.shared.schedule

/** A grid cell's duty, expanded for the cell-detail panel. */
data class CodeSheet(
    val code: String,
    val label: String,
    val otherLabel: String?,
    val who: String,
    val timeLabel: String?,
    val time: String?,
    val reasonLabel: String,
    val reason: String,
    val lead: String?,
)
