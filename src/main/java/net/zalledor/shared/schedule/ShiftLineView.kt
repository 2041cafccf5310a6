package net.zalledor.shared.schedule

/**
 * One scheduled shift as the overview shows it: its time and department,
 * either of which may be missing.
 */
data class ShiftLineView(
    val time: String?,
    val department: String?,
)
