package net.zalledor.shared.messaging

/** One reaction chip, ready to render. */
data class ReactionChip(
    val emoji: String?,
    val count: String?,
    val mine: Boolean,        // whether you have reacted with this
    val label: String,        // accessible label
)
