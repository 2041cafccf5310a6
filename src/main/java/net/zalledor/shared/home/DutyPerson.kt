package net.zalledor.shared.home

import kotlinx.serialization.Serializable

/**
 * Single person in the duty roster.
 *
 * Only [employeeId] is required; the optional fields ([nameAr] / [nameEn] /
 * [photoUrl]) are nullable and default to null, and the in-charge flags
 * default to false, so entries missing them still decode.
 */
@Serializable
data class DutyPerson(
    val employeeId: String,
    val nameAr: String? = null,
    val nameEn: String? = null,
    val isInCharge: Boolean = false,
    val isSecondInCharge: Boolean = false,
    val photoUrl: String? = null,
)
