package net.zalledor.shared.schedule

/** A person row: the employee id, short name, full name, pin flag, and the cells. */
data class WardRow(val employeeId: String, val name: String, val fullName: String, val pinned: Boolean, val cells: List<WardCell>)
