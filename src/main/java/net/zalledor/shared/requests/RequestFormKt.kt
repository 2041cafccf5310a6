/*
 * Turns an in-roster check response into an InRosterView, with staff counts for the headline, true
 * flags as findings, and people, cover and conflicts as lines. Missing or mistyped fields count as
 * absent, zero or false rather than failing.
 */
@file:JvmName("RequestFormKt")

package net.zalledor.shared.requests

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Missing or non-numeric values count as 0, and fractions are truncated, so 2.7 becomes 2.
 */
private fun staffCount(obj: JsonObject, key: String): Int = obj.num(key)?.toInt() ?: 0

/**
 * Non-object elements, including null, give null, so the caller skips that person.
 */
private fun personName(element: JsonElement?): String? =
    (element as? JsonObject)?.let {
        Format.localizedName(it.str("display_name_en"), it.str("display_name_ar"), it.str("display_name"))
    }

/** Builds the in-roster advisory view (staffing, findings, people, cover, conflicts) from a check response. */
fun inRosterViewOf(j: JsonObject, s: Strings): InRosterView {
    val after = staffCount(j, "staffed_after")
    val headline = s.fill(
        K.inRosterStaffing,
        "before" to staffCount(j, "staffed_before"),
        "after" to after,
        "required" to staffCount(j, "required"),
    )

    // Each finding pairs its text with a flag that is true only for the no-leader case. Flags are
    // compared with == true, so absent ones add nothing.
    val findings = buildList {
        if (j.bool("no_leader_left") == true) add(s[K.inRosterNoLeader] to true)
        if (j.bool("short_after") == true) add(s[K.inRosterShort] to false)
        if (j.bool("over_after") == true) add(s[K.inRosterOver] to false)
    }

    val people = buildList {
        personName(j["lead_after"])?.let { add(s.fill(K.inRosterLeadAfter, "name" to it)) }
        personName(j["second_after"])?.let { add(s.fill(K.inRosterSecondAfter, "name" to it)) }
    }
    // Cover entries with no name are dropped, and an empty result leaves coverLine null.
    val coverLine = (j["cover"] as? JsonArray)
        ?.mapNotNull { personName(it) }
        ?.takeIf { it.isNotEmpty() }
        ?.let { Format.dotLine(it) }

    // A conflict is hard only when severity is exactly HARD. Its text follows the language and is
    // empty if missing.
    val conflicts = (j["conflicts"] as? JsonArray)
        .orEmpty()
        .filterIsInstance<JsonObject>()
        .map { c ->
            InRosterFinding(
                c.str("severity") == "HARD",
                c.str(if (s.isArabic) "text_ar" else "text_en").orEmpty(),
            )
        }

    return InRosterView(headline, findings, people, coverLine, conflicts, j.bool("allowed") == true)
}
