package net.zalledor.shared.manager

/** One coming shift of a nurse: its "DD/MM" day and its shift letter. */
data class HerShift(val day: String, val letter: String)
