package net.zalledor.shared.messaging

/** A presence line for the open chat. [dot] is set on the online line. */
data class PresenceLine(
    val text: String,
    val dot: Boolean = false,
    /** Someone is typing or recording right now. */
    val live: Boolean = false,
) {
    /** The text without its trailing ellipsis when the line is [live]. */
    val words: String get() = if (live && text.endsWith("…")) text.dropLast(1) else text
}
