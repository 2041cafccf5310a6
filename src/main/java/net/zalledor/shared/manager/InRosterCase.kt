/*
 * A pending in-roster flag as the head decides it: who, which kind on which day and shift, the
 * nurse's note, and the impact check (or the reason it is missing); allowed when the check passes.
 */
package net.zalledor.shared.manager

import net.zalledor.shared.requests.InRosterView

data class InRosterCase(
    val id: String,
    val who: String,
    val kindLabel: String,
    val day: String,
    val shift: String?,
    val shiftWindow: String?,
    val note: String?,
    val impact: InRosterView?,
    val impactError: String?,
    val allowed: Boolean,
)
