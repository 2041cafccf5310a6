package net.zalledor.shared.requests

/**
 * A colleague you could swap with.
 */
data class SwapOption(
    val employeeId: String,
    val name: String,
    val initial: String,
    val reasons: List<SwapReason>,
    val counterpartAssignmentId: String?,
    val theirs: SwapLeg?,
)
