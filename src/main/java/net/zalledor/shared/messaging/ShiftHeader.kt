/*
 * Turns a JSON shift header into a ShiftHeader and picks its display name by language. The
 * companion's from reads each field through accessor helpers, and person builds the two lead
 * entries the same way. When obj gives null for either, the result is null. name orders the two
 * names by the active language and falls back to the code.
 */
package net.zalledor.shared.messaging

import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonElement
import kotlin.time.Instant
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.Strings

/** A shift's header: names, hours, leads and staff count. */
data class ShiftHeader(
    val code: String,
    val date: LocalDate?,
    val nameAr: String?,
    val nameEn: String?,
    val startTime: String?,
    val endTime: String?,
    val overnight: Boolean,
    val startsAt: Instant?,
    val endsAt: Instant?,
    val readOnly: Boolean,
    val inCharge: ShiftPerson?,
    val secondInCharge: ShiftPerson?,
    val count: Int,
) {
    /** The name in the active language, then the other one; the code when neither is set. */
    fun name(s: Strings): String {
        val a = nameAr
        val e = nameEn
        // Orders the pair so the active language's name is tried first, for example nameAr before
        // nameEn when the language is Arabic.
        val (local, other) = if (s.isArabic) a to e else e to a
        return Format.localizedName(local, other) ?: code
    }

    companion object {
        internal fun from(e: JsonElement?) = obj(e)?.let {
            // A missing code becomes empty text and a missing count becomes zero, so neither field
            // is ever null.
            ShiftHeader(
                code = it.str("code").orEmpty(),
                date = Format.parseDay(it.str("date")),
                nameAr = it.str("name_ar"),
                nameEn = it.str("name_en"),
                startTime = it.str("start_time"),
                endTime = it.str("end_time"),
                overnight = it.bool("is_overnight"),
                startsAt = it.time("starts_at"),
                endsAt = it.time("ends_at"),
                readOnly = it.bool("read_only"),
                inCharge = person(it["in_charge"]),
                secondInCharge = person(it["second_in_charge"]),
                count = it.int("count") ?: 0,
            )
        }

        /**
         * The same null rule as from applies here: no lead object gives a null person, not an
         * empty one.
         */
        private fun person(e: JsonElement?) = obj(e)?.let {
            ShiftPerson(
                employeeId = it.str("employee_id").orEmpty(),
                nameAr = it.str("name_ar"),
                nameEn = it.str("name_en"),
                photoUrl = it.str("photo_url"),
            )
        }
    }
}
