package net.zalledor.shared.messaging

// The quoted original shown above a reply bubble: who the original message is from and a short
// excerpt of it.
data class ReplyQuote(
    val id: String,
    val senderNameAr: String?,
    val senderNameEn: String?,
    val excerpt: String?,
    val kind: String,
    // The original message was deleted.
    val deleted: Boolean,
    val mine: Boolean,
)
