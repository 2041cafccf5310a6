/*
 * Holds a request's decided Answer; the defaults mean no overdraw shortfall is disclosed and no
 * staffing gap is left.
 */
package net.zalledor.shared.manager

import net.zalledor.shared.requests.Answer

data class Decided(
    val answer: Answer,
    /** Shortfall to disclose when the decision overdraws, or null. */
    val overdrawShortfall: Int? = null,
    /** Whether the decision leaves a staffing gap. */
    val leaveGap: Boolean = false,
)
