package net.zalledor.shared.requests

/**
 * One card in the requests list. [id] is the raw request id; [route] is an optional
 * navigation target for the card.
 */
data class RequestCardView(
    val kind: String,
    val id: String,
    val title: String,
    val status: Status,
    val returned: Boolean,
    val dates: String?,
    val code: String?,
    val lines: List<String>,
    val rejection: String?,
    val canWithdraw: Boolean,
    val route: String?,
)
