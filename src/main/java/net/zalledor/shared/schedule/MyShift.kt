/*
 * One shift of the signed-in user's schedule, as /employees/me/schedule lists it; every field
 * has a default, so a partial shift still decodes.
 */
package net.zalledor.shared.schedule

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MyShift(
    val assignmentId: String = "",
    val date: String = "",
    val code: String = "",
    val nameEn: String? = null,
    val nameAr: String? = null,
    val startTime: String? = null,
    val endTime: String? = null,
    val isOvernight: Boolean = false,
    val isShiftInCharge: Boolean = false,
    @SerialName("department_en") val departmentNameEn: String? = null,
    @SerialName("department") val departmentNameAr: String? = null,
)
