package net.zalledor.shared.schedule

import kotlinx.serialization.Serializable

/**
 * One day of the month schedule.
 */
@Serializable
data class MonthDay(
    val date: String = "",
    val key: String? = null,
    val code: String? = null,
    val assignmentId: String? = null,
    val nameAr: String? = null,
    val nameEn: String? = null,
    val published: Boolean = false,
) {
    /** What the cell shows: the key, or the code when there is no key. */
    val shown: String? get() = key ?: code
}
