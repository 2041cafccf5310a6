/*
 * Builds the localized wording for staffing-gap summaries and option codes. gapSentence reads the
 * gap's first listed breach, works out how many staff are short, and fills either the headcount or
 * the composition template. For a composition gap, it passes the target group code through
 * optionLabel. optionLabel turns a code containing '>' into a from–to transition and maps known
 * codes to captions.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Composes the gap summary sentence from the structured violation: either a
 * headcount shortfall or a group composition shortfall.
 */
fun gapSentence(
    s: Strings,
    gap: JsonObject,
    // The violation whose numbers are shown: the first listed breach.
    first: JsonObject? = rows(gap, "missing_requirements").firstOrNull(),
): String {
    // With no breach, the gap's description is shown, or an empty string when that is absent too.
    first ?: return said(gap, s, "description").orEmpty()
    // A missing count is read as zero.
    val present = i(first, "present") ?: 0
    val required = i(first, "required") ?: 0
    // The shortfall is never negative: present 5 and required 3 give 0, while present 2 and
    // required 5 give 3.
    val short = if (required > present) required - present else 0
    // Any other kind, including a missing one, uses the composition wording.
    if (t(first, "kind") == "HEADCOUNT") {
        return s.fill(
            K.gapHeadcount,
            "present" to present,
            "required" to required,
            "short" to short,
        )
    }
    return s.fill(
        K.gapComposition,
        "short" to short,
        "group" to optionLabel(s, t(first, "target").orEmpty()),
        "present" to present,
        "required" to required,
    )
}

/** Resolves an internal option code to its caption; unknown codes pass through. */
fun optionLabel(s: Strings, code: String): String = when {
    // For "A>B>C", from is "A" and to is "C", so any middle segments are dropped.
    code.contains('>') -> s.fill(
        K.policyTransition,
        "from" to shiftLabel(s, code.substringBefore('>')),
        "to" to shiftLabel(s, code.substringAfterLast('>')),
    )
    else -> when (code) {
        "FULL_WORK" -> s.get(K.weekendFullWork)
        "FULL_OFF" -> s.get(K.weekendFullOff)
        "FRI_OFF_SAT_WORK" -> s.get(K.weekendFriOffSatWork)
        "FRI_WORK_SAT_OFF" -> s.get(K.weekendFriWorkSatOff)
        "MON" -> s.get(K.dowMon)
        "TUE" -> s.get(K.dowTue)
        "WED" -> s.get(K.dowWed)
        "THU" -> s.get(K.dowThu)
        "FRI" -> s.get(K.dowFri)
        "SAT" -> s.get(K.dowSat)
        "SUN" -> s.get(K.dowSun)
        "all_eligible" -> s.get(K.stepAllEligible)
        "facility_float" -> s.get(K.stepFacilityFloat)
        "department" -> s.get(K.stepDepartment)
        // Equity target families.
        "weekend" -> s.get(K.fairnessWeekend)
        "night" -> s.get(K.fairnessNight)
        "hours" -> s.get(K.fairnessHours)
        "evening" -> s.get(K.codeE)
        "duty_days" -> s.get(K.equalFigDutyDays)
        "charge_capable" -> s.get(K.shiftInCharge)
        else -> code
    }
}
