/*
 * Aggregated review statistics: a count, figures, chart bar lists, prompt and store views, and the
 * version and language choice lists.
 */
package net.zalledor.shared.admin

import kotlinx.serialization.json.JsonObject

/**
 * The internal JSON fields are hidden outside this module but still count in equality and copy.
 */
data class ReviewSummary(
    val count: Int,
    val figures: List<ReviewFigure>,
    val limited: String?,
    val bars: List<StarBar>,
    val trend: List<TrendBar>,
    val versions: List<VersionBar>,
    val prompts: PromptsView,
    val stores: List<StoreStatus>,
    val versionChoices: List<String>,
    val languageChoices: List<String>,
    internal val windows: JsonObject,
    internal val raw: JsonObject,
)
