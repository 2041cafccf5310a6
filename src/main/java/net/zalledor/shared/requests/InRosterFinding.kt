package net.zalledor.shared.requests

/** One finding against the roster, with whether it blocks. */
data class InRosterFinding(val hard: Boolean, val text: String)
