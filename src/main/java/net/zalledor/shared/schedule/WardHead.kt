package net.zalledor.shared.schedule

/** A column of the grid's date header: ISO date, weekday, day number, whether it is today, and the spoken label. */
data class WardHead(val iso: String, val weekday: String, val day: String, val today: Boolean, val spoken: String)
