/*
 * Enumerates chat-level toggles in opposing pairs, each carrying the string token that names it.
 */
package net.zalledor.shared.messaging

/**
 * The chat-level toggles. `verb` is the action's string token.
 */
enum class ChatAction(val verb: String) {
    Pin("pin"),
    Unpin("unpin"),
    Mute("mute"),
    Unmute("unmute"),
    MarkUnread("mark-unread"),
    MarkRead("mark-read"),
    Archive("archive"),
    Unarchive("unarchive"),
}
