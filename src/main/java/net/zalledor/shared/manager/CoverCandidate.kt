package net.zalledor.shared.manager

/** One candidate row; [recommended] tells the band. */
data class CoverCandidate(
    val employeeId: String,
    val name: String,
    val recommended: Boolean,
    val reasons: List<ExplainReason>,
    val photoUrl: String?,
)
