package net.zalledor.shared.manager

/**
 * One rendered auto-fill suggestion: the proposed lines plus capacity, notes and the reasons behind it.
 */
data class SuggestionView(
    val lines: List<CodeLine>,
    /** The capacity summary line. */
    val capacity: String,
    val notes: List<String>,
    /** The reasons behind the suggestion. */
    val reasons: List<String>,
    /** Whether capacity fell short. */
    val short: Boolean,
    /** Whether the suggestion may be applied. */
    val canApply: Boolean,
)
