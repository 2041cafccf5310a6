/*
 * Carries one scheduled shift assignment as a plain serializable record with no behavior of its
 * own.
 */
package net.zalledor.shared.schedule

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding fills absent keys with those defaults; the two
 * department names are read from the keys department and department_en instead of their property
 * names.
 */
@Serializable
data class Assignment(
    val code: String = "",
    val date: String = "",
    val startTime: String? = null,
    val endTime: String? = null,
    val isOvernight: Boolean = false,
    val isShiftInCharge: Boolean = false,
    val daysAway: Int? = null,
    @SerialName("department") val departmentNameAr: String? = null,
    @SerialName("department_en") val departmentNameEn: String? = null,
    val canRequestSwap: Boolean = false,
    val pendingSwapId: String? = null,
    val scheduleState: String? = null,
    val swapNoteAr: String? = null,
    val swapNoteEn: String? = null,
    val emergencyLeaveBlock: String? = null
)
