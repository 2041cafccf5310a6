package net.zalledor.shared.manager

/** One side of a swap pair. */
data class SwapSideView(
    val code: String,
    val name: String,
    val date: String,
)
