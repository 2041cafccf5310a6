package net.zalledor.shared.messaging

import kotlin.time.Instant

/** One starred message, with the conversation it belongs to. */
data class StarredItem(
    val messageId: String,
    val conversationId: String,
    val title: String,
    val sender: String,
    val mine: Boolean,
    val excerpt: String,
    val kind: String,
    val sentAt: Instant,
)
