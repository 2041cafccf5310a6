package net.zalledor.shared.messaging

/**
 * One row of the inbox, with everything the screen paints about a
 * conversation already resolved.
 *
 * `null` fields mean "nothing to show here".
 */
data class ConversationRow(
    val id: String,
    val title: String,
    val preview: String,
    /** Formatted time of the conversation, if any. */
    val time: String?,
    /** Unread count. */
    val unread: Int,
    /** Pre-rendered unread count label. */
    val unreadLabel: String,
    val pinned: Boolean,
    val muted: Boolean,
    val viewOnce: Boolean,
    val isGroup: Boolean,
    val shiftCode: String?,
    val photoUrl: String?,
    /** Null when unknown. */
    val gender: String? = null,
    val wardWide: String?,
    val kind: String,
)
