/*
 * Holds the outcome of admitting outgoing files, staged or excluded.
 */
package net.zalledor.shared.messaging

/** What the admission gate let through, and what it didn't. */
data class Admission(
    val staged: List<OutgoingFile>,
    val tooLarge: List<Refusal>,
    /** How many were left out over the count limit. */
    val overCount: Int,
    /** How many were left out over the batch limit. */
    val overBatch: Int,
) {
    /**
     * True if any exclusion reason applies, even when some files were staged.
     */
    val leftSomeOut: Boolean get() = tooLarge.isNotEmpty() || overCount > 0 || overBatch > 0
}
