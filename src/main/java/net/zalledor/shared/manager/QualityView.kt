/*
 * Holds the display-ready result of Quality.of: score rows, lead status and its line, lead gap
 * names, and left-out reasons.
 */
package net.zalledor.shared.manager

data class QualityView(
    val rows: List<ScoreLine>,
    val leadsOk: Boolean,
    val leadsLine: String,
    /** Names of shifts with no capable lead on them. */
    val leadGaps: List<String>,
    /** True when no nurse is left without shifts. */
    val everyone: Boolean,
    val leftOut: List<String>,
)
