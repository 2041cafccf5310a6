package net.zalledor.shared.manager

/** One shift row in a day detail. */
data class DayShift(
    val code: String,
    val name: String,
    val count: Int,
    /** Who is on that shift. */
    val people: List<OnShift>,
)
