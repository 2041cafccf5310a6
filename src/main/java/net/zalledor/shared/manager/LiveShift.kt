package net.zalledor.shared.manager

/** A board shift: its code, name and time. */
data class LiveShift(val id: String, val code: String, val name: String, val time: String)
