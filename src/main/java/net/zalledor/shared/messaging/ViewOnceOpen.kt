package net.zalledor.shared.messaging

/** Result of consuming one view once message. */
data class ViewOnceOpen(
    val alreadyConsumed: Boolean,
    val kind: String,
    val body: String,
    val url: String?,
    val contentType: String?,
    val durationMs: Int?,
)
