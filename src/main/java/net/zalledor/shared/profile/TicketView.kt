package net.zalledor.shared.profile

import net.zalledor.shared.requests.Tone

/**
 * The ticket thread as the report screen shows it.
 */
data class TicketView(
    val id: String,
    val state: String,
    val tone: Tone,
    val closed: Boolean,
    val subject: String,
    val facts: String,
    /** The thread's messages. */
    val messages: List<TicketMessage>,
    val admin: Boolean
)
