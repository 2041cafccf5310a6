/*
 * Sorts messages in ascending order of their sentAt values.
 */
package net.zalledor.shared.messaging

/** Orders messages by their send time. */
internal class CopyTextComparator : Comparator<Message> {
    override fun compare(a: Message, b: Message) = compareValues(a.sentAt, b.sentAt)
}
