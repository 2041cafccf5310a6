package net.zalledor.shared.schedule

/** The shift-swap affordance: blocked (with the reason) or actionable. */
data class SwapAction(
    val blocked: String?,
    val pendingSwapId: String?,
)
