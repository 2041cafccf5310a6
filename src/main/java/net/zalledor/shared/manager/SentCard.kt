package net.zalledor.shared.manager

/** One card in the sent list. */
data class SentCard(
    val id: String,
    val title: String,
    val chip: String,
    val pending: Boolean,
    val scope: String?,
    val message: String,
    val counts: String,
    val sender: String,
    val stamp: String,
)
