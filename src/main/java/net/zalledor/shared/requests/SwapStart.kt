package net.zalledor.shared.requests

/**
 * Start of a swap: her shift, and the title of the flow.
 *
 * Whether she may swap is in [canSwap], with [why] alongside.
 */
data class SwapStart(
  val title: String,
  val mine: SwapLeg,
  val explainer: String,
  val deadline: String?,
  val approval: String,
  val canSwap: Boolean,
  val why: String,
)
