package net.zalledor.shared.requests

/**
 * Exchanges and giveaways on offer, with the texts shown when there are none.
 */
data class SwapOptions(
  val exchanges: List<SwapOption>,
  val giveaways: List<SwapOption>,
  val empty: String?,
  val emptyBody: String?,
  val count: String?,
)
