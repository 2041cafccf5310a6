package net.zalledor.shared.schedule

import kotlinx.serialization.Serializable

/**
 * One ward colleague: display names plus the in-charge / second-in-charge flags.
 */
@Serializable
data class Colleague(
    val name: String? = null,
    val nameAr: String? = null,
    val nameEn: String? = null,
    val inCharge: Boolean = false,
    val secondInCharge: Boolean = false,
)
