package net.zalledor.shared.home

/** One duty side as the Home cockpit shows it: the shift's code, its time and the people on it. */
data class DutyCard(
    val code: String,
    val time: String?,
    val people: List<PersonLine>,
)
