package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject
import kotlin.time.Instant

/**
 * One duty block on the head desk: its in-charge lines, members and handover.
 */
data class HeadDutyCard(
    val heading: String,
    /** The empty-duty line; empty elsewhere. */
    val empty: String,
    /** Whether this block is the current duty. */
    val current: Boolean,
    /** The group code, or null. */
    val code: String?,
    /** One display title. */
    val title: String,
    /** The time line, or null. */
    val time: String?,
    // The duty lines: in-charge, second-in-charge, then the members.
    val inCharge: String?,
    val secondInCharge: String?,
    val countLabel: String,
    val members: List<DutyMember>,
    /** The last writer of the handover; null when nothing is written. */
    val handoverBy: String?,
    /** The current handover body; null when nothing is written. */
    val handover: String?,
    val folded: String,
    internal val raw: JsonObject?,
    /** Past handover versions. */
    val history: List<HandoverVersion> = emptyList(),
    /** The block's absolute window. */
    internal val startsAt: Instant? = null,
    internal val endsAt: Instant? = null,
)
