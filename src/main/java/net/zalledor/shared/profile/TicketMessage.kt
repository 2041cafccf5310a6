package net.zalledor.shared.profile

/**
 * One item of a ticket thread: the opening report or one reply.
 */
data class TicketMessage(
    val id: String,
    /** The author's display name. */
    val who: String,
    val fromSupport: Boolean,
    /** The message time for the thread label, or null. */
    val at: String?,
    val body: String,
    /** Attachment names, in order. */
    val files: List<String>
)
