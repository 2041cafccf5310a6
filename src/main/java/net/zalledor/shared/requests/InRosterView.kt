package net.zalledor.shared.requests

/** What the roster says about this request. */
data class InRosterView(
    val staffing: String,
    /** Alarm texts, each with a flag. */
    val alarms: List<Pair<String, Boolean>>,
    val leads: List<String>,
    val cover: String?,
    val findings: List<InRosterFinding>,
    val allowed: Boolean,
    val offLeft: String? = null,
    val swapRoute: String? = null,
)
