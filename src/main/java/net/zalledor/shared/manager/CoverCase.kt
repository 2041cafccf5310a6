package net.zalledor.shared.manager

/** One open cover case. */
data class CoverCase(
    val offerId: String,
    val code: String,
    val name: String,
    val date: String,
    val chain: String,
)
