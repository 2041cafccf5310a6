package net.zalledor.shared.manager

/** A department as a picker shows it: its id and its name in the chosen language. */
data class Ward(val id: String, val name: String)
