/*
 * All fields default to null or false, so a view can be built with only the cases present.
 */
package net.zalledor.shared.manager

public data class HeadRequestView(
    val facts: FactsView? = null,
    val leave: LeaveCase? = null,
    val swap: SwapCase? = null,
    val cover: CoverCase? = null,
    val coverGone: Boolean = false,
    val inRoster: InRosterCase? = null,
    val leaveCover: String? = null
)
