/*
 * Holds a RosterSetup, a nullable SuggestionView, ready-made text lines and two flags, comparing
 * by value as a data class.
 */
package net.zalledor.shared.manager

data class SetupView(
    val setup: RosterSetup,
    val suggestion: SuggestionView?,
    val periodLine: String,
    val publishLine: String,
    val firstStartChosen: Boolean,
    val firstStartLine: String,
    val nursesLine: String,
    val leadLine: String,
    val canStaffing: Boolean,
)
