package net.zalledor.shared.manager

/** One change to the roster. */
data class RosterChange(
    val kind: String,
    val employeeId: String,
    val date: String,
    val shiftId: String?,
)
