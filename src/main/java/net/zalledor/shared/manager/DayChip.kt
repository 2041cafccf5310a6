package net.zalledor.shared.manager

/**
 * One day chip: [iso] is the date key, [weekday] and [day] are the labels shown.
 */
data class DayChip(
    val iso: String,
    val weekday: String,
    val day: String,
)
