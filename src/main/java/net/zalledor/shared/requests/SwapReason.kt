package net.zalledor.shared.requests

/** One reason given against a swap, with its rule [kind]. */
data class SwapReason(val text: String, val kind: String)
