package net.zalledor.shared.messaging

/** The unread badges: messages, conversations, and conversations in the archive. */
data class UnreadCounts(
    val unreadMessages: Int,
    val unreadConversations: Int,
    val archivedUnreadConversations: Int,
)
