package net.zalledor.shared.admin

/** A ward a pilot report can be narrowed to. */
data class PilotWard(val id: String, val name: String)
