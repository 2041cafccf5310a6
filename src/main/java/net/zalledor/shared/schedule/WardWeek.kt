package net.zalledor.shared.schedule

/**
 * What the ward screen shows for one week: the grid's heads and rows, the navigation
 * state, the line under the grid, and the legend.
 */
data class WardWeek(
    val caption: String,
    val label: String,
    val canPrev: Boolean,
    val canNext: Boolean,
    val heads: List<WardHead>,
    val mine: WardRow?,
    val rows: List<WardRow>,
    val noMatch: String?,
    val belowMine: Boolean,
    val legend: List<String>
)
