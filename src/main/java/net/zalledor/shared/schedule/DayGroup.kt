package net.zalledor.shared.schedule

/** Одна секция шторки дня. */
data class DayGroup(
    val code: String,
    val name: String,
    val time: String?,
    val count: String,
    val people: List<DayPerson>,
)
