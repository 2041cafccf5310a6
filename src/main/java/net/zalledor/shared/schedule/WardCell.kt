package net.zalledor.shared.schedule

/** One cell of a ward row: the shift ISO date, its code (null when none), the displayed text, and whether the shift is a lead. */
data class WardCell(val iso: String, val code: String?, val shown: String?, val lead: Boolean)
