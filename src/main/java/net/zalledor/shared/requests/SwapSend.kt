package net.zalledor.shared.requests

/**
 * What answers a send.
 */
data class SwapSend(
  val swapId: String?,
  val toast: String?,
  val refusalTitle: String?,
  val violations: List<SwapReason>,
  val refusalMessage: String?,
)
