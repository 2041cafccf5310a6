package net.zalledor.shared.requests

/** One shift as seen from inside a swap. */
data class SwapSide(val caption: String, val date: String?, val code: String?, val shiftName: String?, val fallback: String?)
