package net.zalledor.shared.manager

/** The upcoming roster's dates and state. */
data class NextRoster(
    val scheduleId: String?, val state: String?, val stateLabel: String,
    val start: String, val end: String, val range: String,
    val built: Boolean,
    val planning: Boolean,
)
