package net.zalledor.shared.schedule

/** Display data for a colleague: avatar initial, name, role label and in-charge flag. */
data class ColleagueView(val initial: String, val name: String, val role: String?, val inCharge: Boolean)
