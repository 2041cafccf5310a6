package net.zalledor.shared.notifications

import kotlin.time.Instant

/** One notification in the inbox. */
data class NotificationRow(
    val id: String,
    val title: String,
    val body: String,
    val at: String,
    val unread: Boolean,
    val eventType: String,
    val silenceable: Boolean,
    val deepLink: String?,
    internal val createdAt: Instant?,
)
