package net.zalledor.shared.manager

import net.zalledor.shared.l10n.Format

/** The upcoming roster's dates and state. */
data class NextRoster(
    val scheduleId: String?, val state: String?, val stateLabel: String,
    val start: String, val end: String, val range: String,
    val built: Boolean,
    val planning: Boolean,
) {
    /** The gate card's title: the period and where its roster stands. */
    val displayLabel: String? get() = Format.dotLine(listOf(range, stateLabel)).ifEmpty { null }
}
