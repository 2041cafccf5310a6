/*
 * Holds a leave type's code, nameAr and nameEn, each nullable.
 */
package net.zalledor.shared.schedule

import kotlinx.serialization.Serializable

/**
 * The null defaults let kotlinx.serialization decode input that omits any field.
 */
@Serializable
data class LeaveTypeName(
    val code: String? = null,
    val nameAr: String? = null,
    val nameEn: String? = null
)
