/*
 * Holds three separate lists of roster tiles: current, upcoming and earlier.
 */
package net.zalledor.shared.manager

data class ApprovedView(
    val current: List<RosterTile>,
    val upcoming: List<RosterTile>,
    val earlier: List<RosterTile>,
)
