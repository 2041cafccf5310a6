package net.zalledor.shared.schedule

import kotlinx.serialization.Serializable

/**
 * The current user's schedule: publication state, shifts and the covered period.
 *
 * Every field has a default, so absent fields decode to `false`, an empty list or `null`.
 */
@Serializable
data class MySchedule(
    val published: Boolean = false,
    val shifts: List<MyShift> = emptyList(),
    val periodStart: String? = null,
    val periodEnd: String? = null,
    val stale: Boolean = false,
)
