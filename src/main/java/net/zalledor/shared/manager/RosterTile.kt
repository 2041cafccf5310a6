package net.zalledor.shared.manager

/**
 * One "Dienstpläne" catalog tile (`RosterTile`).
 */
data class RosterTile(
    val id: String,
    val periodStart: String,
    val range: String,
    val current: Boolean,
    val upcoming: Boolean,
    val dayLine: String?,
    val weekLine: String?,
    val progress: Float,
    val canWithdraw: Boolean,
    /** Why the tile can't be withdrawn, if given. */
    val withdrawWhy: String?,
)
