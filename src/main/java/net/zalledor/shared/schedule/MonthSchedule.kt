/*
 * Holds a month's decoded schedule days and leave types, and builds a lookup from each leave code
 * to a display name.
 */
package net.zalledor.shared.schedule

import kotlinx.serialization.Serializable

/**
 * A month of schedule data: the scheduled days and the leave types they refer to.
 *
 * Both lists default to empty when absent from the serialized form.
 */
@Serializable
data class MonthSchedule(
    val days: List<MonthDay> = emptyList(),
    val leaveTypes: List<LeaveTypeName> = emptyList(),
) {
    /** `code → English-preferred display name`, falling back to the Arabic name and then the code. */
    val leaveNames: Map<String, String>
        get() = leaveTypes.mapNotNull { t ->
            val code = t.code ?: return@mapNotNull null
            // When two entries share a code, the later one wins, because toMap keeps the last
            // value for a key. A type with only nameAr set maps to that Arabic name.
            code to (t.nameEn ?: t.nameAr ?: code)
        }.toMap()
}
