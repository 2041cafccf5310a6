/*
 * Turns the `activity` JSON array into ActivityLine entries, one per object element, and exposes
 * derived display values from them.
 */
package net.zalledor.shared.messaging

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.l10n.Format

/**
 * One entry from the `activity` block: a teammate currently typing or recording a voice note.
 */
data class ActivityLine(
    /** `employees.id`. Not rendered, just a stable key for diffing the list between polls. */
    val employeeId: String,
    val nameAr: String,
    val nameEn: String,
    /** `"typing"` or `"recording"` (a voice note). Missing from the server, it defaults to `"typing"`. */
    val kind: String,
    /** From `employees.gender`, collapsed to `"female"` or `"other"` when parsed. */
    val gender: String,
) {
    /**
     * True only for the exact string "recording"; any other kind, including the default, counts as
     * typing.
     */
    val recording: Boolean get() = kind == "recording"

    /** The localized display name, or empty when there is none. */
    val name: String get() = Format.localizedName(nameEn, nameAr).orEmpty()

    companion object {
        // Input that is not an array yields an empty list, and elements that are not objects are
        // skipped; missing ids and names become empty strings, so {"gender":"FEMALE"} parses to
        // kind "typing" with gender "female".
        internal fun listOf(e: JsonElement): List<ActivityLine> =
            (e as? JsonArray).orEmpty().mapNotNull { it as? JsonObject }.map { o ->
                ActivityLine(
                    employeeId = o.str("employee_id").orEmpty(),
                    nameAr = o.str("name_ar").orEmpty(),
                    nameEn = o.str("name_en").orEmpty(),
                    kind = o.str("kind") ?: "typing",
                    gender = if (o.str("gender")?.lowercase() == "female") "female" else "other",
                )
            }
    }
}
