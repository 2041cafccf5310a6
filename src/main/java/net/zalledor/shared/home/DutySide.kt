package net.zalledor.shared.home

import kotlinx.serialization.Serializable

/**
 * A duty side: a shift and the people on it.
 *
 * - [inCharge]/[secondInCharge] run the ward during this shift. Either may be
 *   null.
 * - [staff] is the on-shift roster.
 * - [count] is the total on the duty card, if known.
 * - [handoverIn] is the note this side took over at handover, if any.
 */
@Serializable
data class DutySide(
    val shift: Shift,
    val inCharge: DutyPerson? = null,
    val secondInCharge: DutyPerson? = null,
    val staff: List<DutyPerson> = emptyList(),
    val count: Int? = null,
    val handoverIn: HandoverNote? = null,
)
