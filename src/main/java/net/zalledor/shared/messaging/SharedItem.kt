package net.zalledor.shared.messaging

import kotlin.time.Instant

/** A file shared into the chat. */
data class SharedItem(
    val messageId: String,
    /** Position of the item across the shared-item set. */
    val position: Int,
    val fileId: String,
    /** Kind of the shared file. */
    val kind: String,
    val name: String?,
    val contentType: String?,
    val sizeBytes: Long?,
    val sentAt: Instant,
    /** The message's caption. */
    val caption: String,
)
