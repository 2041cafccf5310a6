package net.zalledor.shared.messaging

/** One row of the open thread: a message bubble, a day separator or the unread marker. [key] is
 *  the message id for a bubble; [label] is the separator's or the marker's text. */
data class ThreadRow(
    val key: String,
    val kind: RowKind,
    val label: String = "",
    val message: BubbleView? = null,
)
