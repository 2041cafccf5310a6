/*
 * Turns a department's roster setup document into a read-only view, drives a month calendar for
 * picking the first roster start, and sends the setup writes. load fetches the document through
 * HeadRoster, and viewOf reads its raw JSON period and suggestion sections into localized text.
 * The picker functions all work from the period's today and split weekdays, with a horizon of 180
 * days. Every write goes through write, which turns success into a saved Answer and other failures
 * into a message, while still passing cancellation on.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException

import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/** The head's department roster setup: first start, notice, and the suggestion. */
class Setup(
    private val session: Session,
    private val s: Strings,
    private val roster: HeadRoster,
) {
    /**
     * A getter rather than a stored field, so each call reads whatever client the session holds at
     * that moment.
     */
    private val api: ApiClient get() = session.api

    /**
     * Any Failure from the roster fetch reaches the caller unchanged; only the mapping happens
     * here.
     */
    @Throws(Failure::class, CancellationException::class)
    suspend fun load(dept: String): SetupView = viewOf(roster.setup(dept))

    /** Derive the read-only view from the setup document. */
    internal fun viewOf(setup: RosterSetup): SetupView {
        val raw = setup.raw
        val period = raw.o("period")
        val next = period?.o("next")
        val firstStartChosen = period?.on("first_start_chosen") == true
        val suggestion = raw.o("suggestion")

        // A missing period, a missing key or a value that is not an array all give an empty list
        // of weekend day codes.
        val weekendDays = (period?.get("weekend_days") as? JsonArray).orEmpty()
            .map { (it as JsonPrimitive).content }

        // The suggestion view stays null when the document has no suggestion section.
        val view = suggestion?.let { doc ->
            val coverage = doc.o("coverage")
            // Only M, E and N codes present in Monday's coverage get a line, always in that order,
            // and Monday supplies the weekday figure.
            val lines = listOf("M", "E", "N").filter { code ->
                coverage?.o("MON")?.containsKey(code) == true
            }.map { code ->
                val weekday = coverage?.o("MON")?.t(code) ?: ""
                // Collapses the weekend figures: SAT "3" and SUN "3" give "3", while SAT "3" and
                // SUN "2" give "3/2". With no weekend days the list is empty and joinToString
                // yields "".
                val weekend = weekendDays
                    .map { day -> coverage?.o(day)?.t(code) ?: "" }
                    .let { vals -> if (vals.toSet().size == 1) vals.first() else vals.joinToString("/") }
                CodeLine(code, Format.dotLine(listOf(
                    s.fill(K.rosterCoverageWeekday, "n" to weekday),
                    s.fill(K.rosterCoverageWeekend, "n" to weekend),
                )))
            }
            val capacity = doc.said(s, "capacity") ?: ""
            // Each note uses the active language, then English, then an empty string.
            val notes = doc.rows("notes").map { note ->
                note.t(s.lang) ?: note.t("en") ?: ""
            }
            val rules = doc.rows("rules").map { it.said(s, "reason") ?: "" }
            // Shortfall counts only when the key is present and not JSON null; editing needs both
            // the coverage and the policy permission.
            SuggestionView(
                lines,
                capacity,
                notes,
                rules,
                doc["shortfall"] != null && doc["shortfall"] !is JsonNull,
                setup.editCoverage && setup.editPolicies,
            )
        }

        val periodText = s.fill(
            K.periodFromTo,
            "from" to Format.dateIso(next?.t("start"), s),
            "to" to Format.dateIso(next?.t("end"), s),
        )
        val publishBy = s.fill(
            K.publishBy,
            "date" to Format.dateIso(next?.t("publish_by"), s),
        )
        // A missing swap notice reads as zero days.
        val swapNotice = s.fill(
            K.swapNoticeIs,
            "days" to s.fill(K.daysCount, "count" to (period?.i("swap_notice_days") ?: 0)),
        )
        val noticeText = Format.dotLine(listOf(publishBy, swapNotice))

        // Once a first start has been chosen, the continuous-roster text replaces the hint to pick
        // one.
        val startHint = s.get(
            if (firstStartChosen) K.rosterContinuous else K.rosterFirstStartHint,
        )
        val nurseText = s.fill(K.rosterNurses, "count" to setup.nurseCount)
        val leadText = s.fill(K.rosterCanLead, "count" to setup.chargeCapable)
        // False when there is no principal, as well as when the permission is absent.
        val canViewStaffing = session.current.principal?.can("staffing_requirement.view") == true

        return SetupView(
            setup,
            view,
            periodText,
            noticeText,
            firstStartChosen,
            startHint,
            nurseText,
            leadText,
            canViewStaffing,
        )
    }

    /** The apply-suggested confirmation body. */
    fun suggestionConfirm(v: SetupView): String = s.fill(
        K.rosterSuggestionConfirmBody,
        "date" to Format.dateIso(v.setup.next.start, s),
    )

    /** Apply the suggested coverage to the upcoming roster. */
    suspend fun applySuggested(dept: String): Answer = write {
        // The post has no body; the department in the path is the only input.
        api.post("/departments/$dept/roster-setup/apply-suggested")
    }

    // — The first-start picker ———————————————————————————

    /** The configured split weekdays; none if the API gave none. */
    private fun splits(v: SetupView): Set<DayOfWeek> {
        // Codes that weekday does not know, and elements that are not primitives, are dropped
        // rather than failing.
        val days = (v.setup.raw.o("period")?.get("split_weekdays") as? JsonArray).orEmpty()
        return days.mapNotNull { (it as? JsonPrimitive)?.content?.let(::weekday) }.toSet()
    }

    /** Today as the period reports it, or 1970-01-01 if absent. */
    fun today(v: SetupView): LocalDate =
        Format.parseDay(v.setup.raw.o("period")?.t("today")) ?: LocalDate(1970, 1, 1)

    /** Whether any day of the week is a split day. */
    fun splitsWeekend(v: SetupView): Boolean = splits(v).isNotEmpty()

    /** The day tiles of the month starting at [first], padded with blank cells to its first weekday. */
    fun month(v: SetupView, first: LocalDate): List<CalendarDay> {
        // Today comes from the period document, not the device clock, so the grid matches the
        // server's idea of today.
        val today = today(v)
        val horizon = today.plus(DatePeriod(days = 180))
        val split = splits(v)
        // MONDAY has ordinal 0 and SUNDAY 6, so a month starting on a Wednesday (ordinal 2) gets 3
        // blank cells, and one starting on a Sunday gets none.
        val pad = (first.dayOfWeek.ordinal + 1) % 7 // Sunday-first column
        // Walks day by day and stops at the first day of the next month. A day can be picked only
        // from today to the horizon, both ends included, and never on a split weekday.
        val days = generateSequence(first) { it.plus(DatePeriod(days = 1)) }
            .takeWhile { it.month == first.month }
            .map { d ->
                CalendarDay(
                    d.toString(),
                    d.dayOfMonth.toString(),
                    d >= today && d <= horizon && d.dayOfWeek !in split,
                    d == today,
                )
            }.toList()
        // Blank cells have no id and can't be picked, so callers can tell padding from real days.
        return List(pad) { CalendarDay(null, "", false, false) } + days
    }

    /** The month and year heading above a month grid. */
    fun monthTitle(first: LocalDate): String = Format.monthYear(first.year, first.month.ordinal + 1, s)

    /** The first of the month that contains today. */
    fun firstMonth(v: SetupView): LocalDate = today(v).let { LocalDate(it.year, it.month, 1) }

    /** The date [by] months away (negative steps backward). */
    fun shiftMonth(first: LocalDate, by: Int): LocalDate =
        if (by >= 0) first.plus(DatePeriod(months = by)) else first.minus(DatePeriod(months = -by))

    /** Whether the grid can step back: the shown month must lie after the month of today. */
    fun canGoBack(v: SetupView, first: LocalDate): Boolean = first > firstMonth(v)

    /** Whether the grid can step on: the next month must still start within the horizon. */
    fun canGoOn(v: SetupView, first: LocalDate): Boolean =
        shiftMonth(first, 1) <= today(v).plus(DatePeriod(days = 180))

    /** The column heads, Sunday first as the grid renders it, in the active locale. */
    fun weekdayHeads(): List<String> = listOf(
        DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
        DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY,
    ).map { Format.weekdayShort(it, s) }

    /** The confirmation body naming the four-week period the chosen start opens. */
    fun firstStartConfirm(iso: String): String {
        // Throws if iso is not an ISO date. Adding 27 days makes the span inclusive, so day 1
        // through day 28 covers four weeks.
        val start = LocalDate.parse(iso)
        return s.fill(
            K.rosterFirstStartConfirmBody,
            "from" to Format.date(start, s),
            "to" to Format.date(start.plus(DatePeriod(days = 27)), s),
        )
    }

    /** Establish the department's roster period at the chosen start date. */
    suspend fun chooseFirstStart(dept: String, iso: String): Answer = write {
        // Creating a schedule for the department at that start is what fixes the first period.
        api.post(
            "/schedules",
            buildJsonObject {
                put("department_id", dept)
                put("period_start", iso)
            },
        )
    }

    // — Notice, via the department-scoped policy layer ———

    fun lead(v: SetupView): Int = v.setup.raw.o("period")?.i("publish_lead_days") ?: 0

    /**
     * Like lead, a missing value reads as zero, and saveNotice compares against that.
     */
    fun swap(v: SetupView): Int = v.setup.raw.o("period")?.i("swap_notice_days") ?: 0

    /** A "N days" label, pluralised in the active locale. */
    fun daysText(n: Int): String = s.fill(K.daysCount, "count" to n)

    /** Write the changed notice values as department-scoped policies. */
    suspend fun saveNotice(dept: String, v: SetupView, lead: Int, swap: Int): Answer = write {
        // Only changed values are sent. If neither changed, no request goes out and the saved
        // answer still comes back.
        if (lead != lead(v)) putPolicy(dept, v, "roster_publish_lead_days", lead)
        if (swap != swap(v)) putPolicy(dept, v, "swap_minimum_lead_days", swap)
    }

    /**
     * The policy names differ from the period keys they feed: lead is written as
     * roster_publish_lead_days and swap as swap_minimum_lead_days.
     */
    private suspend fun putPolicy(dept: String, v: SetupView, name: String, value: Int) {
        api.put("/policies/$name", buildJsonObject {
            put("value", value)
            put("scope_type", "DEPARTMENT")
            put("scope_id", dept)
            // Dating the policy from the next period's start leaves the current period's notice
            // untouched.
            put("effective_from", v.setup.next.start)
        })
    }

    /** Run a write, turning success into the saved answer and a failure into its message. */
    private suspend fun write(block: suspend () -> Unit): Answer = try {
        block()
        Answer(true, s.get(K.saved), true)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still ends the caller, instead of showing up as a
        // failed Answer.
        throw e
    } catch (e: Throwable) {
        // Every other exception, not only Failure, becomes a failed Answer carrying its message.
        Answer(false, failureMessage(e, s))
    }

    /**
     * weekday maps the API's three-letter codes and returns null for anything else, which splits
     * then drops.
     */
    companion object {
        /** A weekday from its API code. */
        private fun weekday(code: String): DayOfWeek? = when (code) {
            "MON" -> DayOfWeek.MONDAY
            "TUE" -> DayOfWeek.TUESDAY
            "WED" -> DayOfWeek.WEDNESDAY
            "THU" -> DayOfWeek.THURSDAY
            "FRI" -> DayOfWeek.FRIDAY
            "SAT" -> DayOfWeek.SATURDAY
            "SUN" -> DayOfWeek.SUNDAY
            else -> null
        }
    }
}
