/*
 * Lets one flat list interleave messages with day and unread rows.
 */
package net.zalledor.shared.messaging

// A row in the rendered list: a message, a day separator, or the unread marker.
enum class RowKind {
    Message,
    Day,
    Unread,
}
