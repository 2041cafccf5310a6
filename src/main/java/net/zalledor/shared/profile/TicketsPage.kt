package net.zalledor.shared.profile

/**
 * One page of the ticket list plus whether more exist behind it.
 */
data class TicketsPage(
    val rows: List<TicketRowView>,
    val hasNext: Boolean
)
