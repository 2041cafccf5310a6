package net.zalledor.shared.home

/**
 * One upcoming-shift card on the Home screen. [route], [startsAt] and [endsAt] are optional.
 */
data class ShiftCard(
    val code: String,
    val title: String,
    val time: String?,
    val leadMark: String?,
    val route: String? = null,
    val startsAt: String? = null,
    val endsAt: String? = null,
)
