package net.zalledor.shared.manager

/** A ward nurse the temporary entry can be for. */
data class TempNurse(val id: String, val name: String)
