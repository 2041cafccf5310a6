package net.zalledor.shared.manager

/** The head-nurse duty desk for one day: the current duty, the next one and an
 * optional previous one. */
data class HeadDuty(
    val now: HeadDutyCard,
    val next: HeadDutyCard,
    val previous: HeadDutyCard?,
)
