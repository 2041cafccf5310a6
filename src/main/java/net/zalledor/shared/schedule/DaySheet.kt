package net.zalledor.shared.schedule

/** Содержимое шторки дня. */
data class DaySheet(
    val title: String,
    val empty: String?,
    val groups: List<DayGroup>,
)
