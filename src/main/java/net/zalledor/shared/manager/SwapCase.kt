package net.zalledor.shared.manager

/**
 * One rendered swap or cover case.
 */
data class SwapCase(
    val id: String,
    val title: String,
    val roster: String?,
    /** The decision deadline, when there is one. */
    val decideBy: String?,
    val first: SwapSideView?,
    val second: SwapSideView?,
    /** Who the shift goes to, when there is a destination. */
    val goesTo: String?,
    /** The approval checks. */
    val checks: List<CheckLine>,
    /** Whether this is the viewer's own case. */
    val own: Boolean,
)
