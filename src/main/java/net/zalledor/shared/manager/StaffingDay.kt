package net.zalledor.shared.manager

/** One weekday of the staffing board. */
data class StaffingDay(val weekday: String, val shifts: List<StaffingShift>)
