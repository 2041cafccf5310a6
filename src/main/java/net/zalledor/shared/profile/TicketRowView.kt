package net.zalledor.shared.profile

import net.zalledor.shared.requests.Tone

/**
 * One row of the ticket list.
 */
data class TicketRowView(
    val id: String,
    /** Status label. */
    val state: String,
    val tone: Tone,
    val subject: String,
    val facts: String,
    /** First line of the opening report, or null. */
    val opener: String?
)
