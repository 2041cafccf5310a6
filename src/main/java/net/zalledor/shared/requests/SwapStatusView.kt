package net.zalledor.shared.requests

/** A swap she can read. */
data class SwapStatusView(
  val title: String,
  val status: Status,
  val decideBy: String?,
  val left: SwapSide,
  val right: SwapSide,
  val steps: List<Step>,
  val canRespond: Boolean,
  val canCancel: Boolean,
  val review: String? = null,
)
