package net.zalledor.shared.messaging

import kotlin.time.Instant

// A message that matches a search, with enough to render the result and open the chat.
data class SearchHit(
    val messageId: String, val sender: String, val mine: Boolean,
    val sentAt: Instant, val body: String, val kind: String,
)
