/*
 * Turns one setup JSON object into ready-to-show values for the next roster period, reading
 * everything once in the constructor. Shift rows become WardShift entries with time, hours and
 * coverage text. The next period becomes a NextRoster with the actions it allows. The raw inputs
 * are packed into a fingerprint string. The companion helpers only build text and hold no state.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * The next period's setup form. Which rows are editable is decided by the
 * server's `editable` object.
 */
class RosterSetup(internal val raw: JsonObject, s: Strings) {
    val shifts: List<WardShift>
    val next: NextRoster

    /**
     * An absent coverage object or flag counts as not set.
     */
    val coverageSet: Boolean = raw.o("coverage")?.on("set") ?: false
    val nurseCount: Int = raw.o("nurses")?.i("count") ?: 0
    val chargeCapable: Int = raw.o("nurses")?.i("charge_capable") ?: 0

    /**
     * Comparing with true makes a missing editable object or flag read as not editable, so every
     * edit switch defaults to off.
     */
    val editShifts: Boolean = raw.o("editable")?.on("shifts") == true
    val editFirstStart: Boolean = raw.o("editable")?.on("first_start") == true
    val editPolicies: Boolean = raw.o("editable")?.on("policies") == true
    val editCoverage: Boolean = raw.o("editable")?.on("coverage") == true

    /** JSON array of the inputs that make up the setup. */
    val fingerprint: String

    /** Length of the period in days, 28 when the server gives none. */
    val days: Int

    init {
        val period = raw.o("period")
        val periodNext = period?.o("next")
        val byShift = raw.o("coverage")?.o("by_shift")
        // Each row's coverage is looked up in coverage.by_shift by its code, so a shift without an
        // entry gets an empty coverage line. A row without a code uses the empty string for that
        // lookup and for its label.
        shifts = raw.rows("shifts").map { row ->
            val code = row.t("code").orEmpty()
            // A missing duration becomes 0.0, which hoursText treats as whole and fills into the
            // whole-hours text as 0.
            val dur = row.d("duration_hours") ?: 0.0
            WardShift(
                code = code,
                label = shiftLabel(s, code),
                time = Format.shiftTime(
                    clock(row.t("start_time")),
                    clock(row.t("end_time")),
                    row.on("is_overnight"),
                    s,
                ),
                start = clock(row.t("start_time")),
                end = clock(row.t("end_time")),
                hours = Format.dotLine(
                    listOf(
                        hoursText(s, dur),
                        if (row.on("own")) s.get(K.shiftOwnHours) else null,
                    ),
                ),
                coverage = coverageLine(s, byShift?.o(code)),
            )
        }
        // A missing next period leaves both the id and the state null, so neither action below is
        // offered.
        val scheduleId = periodNext?.t("schedule_id")
        val state = periodNext?.t("state")
        // Withdrawal needs an id and a state of DRAFT, UNDER_REVIEW or APPROVED, while generation
        // needs an id and PLANNING, so the two flags are never both true.
        next = NextRoster(
            scheduleId = scheduleId,
            state = state,
            stateLabel = scheduleStateLabel(s, state),
            start = periodNext?.t("start").orEmpty(),
            end = periodNext?.t("end").orEmpty(),
            range = Format.dateRangeIso(periodNext?.t("start"), periodNext?.t("end"), s),
            built = scheduleId != null &&
                state in setOf("DRAFT", "UNDER_REVIEW", "APPROVED"),
            planning = scheduleId != null && state == "PLANNING",
        )
        // Absent keys are filled with JsonNull, so the array always keeps six slots in a fixed
        // order and one missing input cannot shift the others into its place.
        fingerprint = JsonArray(
            listOf(
                raw["shifts"] ?: JsonNull,
                raw["coverage"] ?: JsonNull,
                raw["nurses"] ?: JsonNull,
                period?.get("days") ?: JsonNull,
                periodNext?.get("start") ?: JsonNull,
                periodNext?.get("end") ?: JsonNull,
            ),
        ).toString()
        days = period?.i("days") ?: 28
    }

    companion object {
        /** Weekday and weekend coverage of one shift on a single line. */
        internal fun coverageLine(s: Strings, row: JsonObject?): String {
            // A shift with no by_shift entry gets an empty line rather than zero counts.
            if (row == null) return ""
            // Weekend values are taken as their raw string content, while the weekday value is
            // used as given.
            val weekend = (row["weekend"] as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty()
            val weekday = row.t("weekday").orEmpty()
            // Equal weekend values are shown once and differing ones are joined with slashes. For
            // example, ["2","2"] gives 2 and ["2","3"] gives 2/3, while an empty list joins to an
            // empty string.
            return Format.dotLine(
                listOf(
                    s.fill(K.rosterCoverageWeekday, "n" to weekday),
                    s.fill(
                        K.rosterCoverageWeekend,
                        "n" to if (weekend.toSet().size == 1) weekend.first() else weekend.joinToString("/"),
                    ),
                ),
            )
        }

        /** Whole hours use the duration text, other values the decimal hours text. */
        internal fun hoursText(s: Strings, h: Double): String =
            if (h == kotlin.math.round(h)) {
                // For example, 8.0 equals its rounding and is passed as the Int 8.
                s.fill(K.homeShiftDuration, "hours" to kotlin.math.round(h).toInt())
            } else {
                // For example, 7.5 is not whole and is passed as the string "7.5".
                s.fill(K.shiftHours, "hours" to h.toString())
            }
    }
}
