package net.zalledor.shared.home

import kotlinx.serialization.Serializable

/** Who is on duty now and who is next; either side may be absent. */
@Serializable
data class OnDuty(val now: DutySide? = null, val next: DutySide? = null)
