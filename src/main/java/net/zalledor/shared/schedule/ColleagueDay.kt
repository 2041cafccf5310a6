package net.zalledor.shared.schedule

/** One duty slot in a viewed colleague's own shift strip. */
data class ColleagueDay(
    val iso: String,   // ISO date
    val date: String,
    val code: String,
    val time: String?,
    val lead: String?,
)
