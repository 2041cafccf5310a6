/*
 * The head's roster hub: the ward's roster-setup document and the schedule of the next period,
 * created on first need; the readiness check before generating (the generation inputs of that
 * schedule, with the nurses' requests behind each cause left out or kept); the approved rosters as
 * tiles, their fairness figures and withdrawal; the "for this roster only" requests; the ward's
 * shift times, who leads a shift and in what order, and its public holidays (a department policy).
 * The companion turns a fix target of the generation analysis into its label and route, and keeps
 * only routes of the manager screens.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.schedule.DutyRota

/** The head's roster of one ward. */
class HeadRoster(private val session: Session, private val s: Strings) {
    private val api get() = session.api

    /** The ward the head builds rosters for. */
    val dept: String? get() = session.current.principal?.departmentFor("schedule.generate")

    /** Whether the signed-in person holds [permission]. */
    fun can(permission: String): Boolean = session.current.principal?.can(permission) == true

    /** The ward's rules, as the rule sheets and the rules page read them. */
    val rules = WardRules(session, s)

    /** The duty rota of a roster, as the tiles print it. */
    val dutyRota = DutyRota(session, s)

    /** The per-nurse rule [code] of [dept], as the last rules load has it: its scheduled value, if a change is saved. */
    fun nurseRules(code: String, dept: String): NurseRules {
        val policy = rules.policy(code) ?: buildJsonObject { put("code", code) }
        val pending = rules.pending(policy, dept)?.get("value") ?: return NurseRules(session, s, this, policy, dept)
        return NurseRules(session, s, this, JsonObject(policy + ("value" to pending)), dept)
    }

    /** The ward's setup for the next period. */
    suspend fun setup(dept: String): RosterSetup =
        RosterSetup(session.api.get("/departments/$dept/roster-setup") as JsonObject, s)

    /**
     * The id of the next period's schedule; a period with none yet gets one. The server refuses
     * a period that overlaps another with SCHEDULE_PERIOD_OVERLAP.
     */
    suspend fun scheduleFor(dept: String, next: NextRoster): String =
        next.scheduleId ?: ((session.api.post(
            "/schedules",
            buildJsonObject {
                put("department_id", dept)
                put("period_start", next.start)
            },
        ) as JsonObject).t("id") ?: "")

    /** The ward's name, as a shared roster is titled. */
    suspend fun wardName(dept: String): String = (api.get("/departments/$dept") as JsonObject).name() ?: dept

    // — The readiness check ——————————————————————————————

    /** The fingerprint of the setup whose last check came back ready. */
    private var checked: String? = null

    /** Whether the setup passed its check, so a roster may be created from it. */
    fun ready(setup: RosterSetup): Boolean = checked == setup.fingerprint

    /** What stands between the next period's setup and a roster: the generation inputs' causes. */
    suspend fun check(dept: String, setup: RosterSetup): CheckView {
        val id = scheduleFor(dept, setup.next)
        val inputs = api.get("/schedules/$id/generation-inputs") as JsonObject
        fun causes(rs: List<JsonObject>, note: Boolean) = rs.map { c ->
            val target = c.o("fix")?.t("target")
            Cause(
                c.said(s) ?: s.get(K.errorGeneric),
                listOfNotNull(target?.let { Fix(fixLabel(s, it), openable(fixRoute(it))) }),
                note,
                (c.o("details")?.get("item_ids") as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty(),
            )
        }
        val view = CheckView(inputs.on("can_generate"), causes(inputs.rows("blockers") + inputs.rows("problems"), false), causes(inputs.rows("warnings"), true))
        checked = if (view.ready) setup.fingerprint else null
        return view
    }

    /** The nurses' requests behind a cause. */
    fun filesOf(cause: Cause): List<String> = cause.itemIds

    /** Leaves the requests [files] out of the roster, then checks again. */
    suspend fun drop(dept: String, setup: RosterSetup, files: List<String>): Result<CheckView?> = settle {
        files.forEach { api.delete("/temporary-constraints/$it") }
        check(dept, setup)
    }

    /** Keeps the requests [files] against the rule they break, with the head's [reason], then checks again. */
    suspend fun honour(dept: String, setup: RosterSetup, files: List<String>, reason: String): Result<CheckView?> = settle {
        files.forEach { api.patch("/temporary-constraints/$it", buildJsonObject { put("override_reason", reason) }) }
        check(dept, setup)
    }

    private suspend fun settle(block: suspend () -> CheckView): Result<CheckView?> = try {
        Result.success(block())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Result.failure(IllegalStateException(failureMessage(e, s), e))
    }

    // — The hub's lines ——————————————————————————————————

    /** The team line of the fixed rules: how many nurses, how many can lead. */
    fun canLeadLine(setup: RosterSetup): String = Format.dotLine(
        listOf(s.fill(K.rosterNurses, "count" to setup.nurseCount), s.fill(K.rosterCanLead, "count" to setup.chargeCapable)),
    )

    /** The requests that hold for the next roster only, and the leave in it. */
    suspend fun variable(dept: String): VariableView {
        val v = Temporary(session, s).load(dept)
        val items = v.groups.flatMap { it.items }.map {
            VariableItem(it.id, it.name, it.kindText, it.shiftCode, it.line, "/m/roster/temporary?focus=${it.id}")
        }
        val pending = v.pending.takeIf { it.isNotEmpty() }?.let { s.fill(K.temporaryPendingCount, "count" to it.size) }
        return VariableView(items, pending, "/m/roster/temporary", items.isEmpty() && pending == null, v.leave)
    }

    // — Approved rosters ——————————————————————————————————

    /** The ward's approved and published rosters: the running one, those to come, those past. */
    suspend fun approved(dept: String): ApprovedView {
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        val tiles = listRows(api.get("/schedules", mapOf("department_id" to dept, "state" to "APPROVED,PUBLISHED", "page_size" to "100"))).mapNotNull { r ->
            val start = Format.parseDay(r.t("period_start")) ?: return@mapNotNull null
            val end = Format.parseDay(r.t("period_end")) ?: return@mapNotNull null
            val current = today in start..end
            val upcoming = start > today
            val published = r.t("state") == "PUBLISHED"
            val total = start.daysUntil(end) + 1
            val n = start.daysUntil(today) + 1
            RosterTile(
                id = r.t("id") ?: "",
                periodStart = start.toString(),
                range = Format.dateRange(start, end, s),
                current = current,
                upcoming = upcoming,
                dayLine = if (current) s.fill(K.rosterHubDayOf, "n" to n, "total" to total) else null,
                weekLine = if (current) s.fill(K.rosterHubWeekOf, "date" to Format.date(today.minus(DatePeriod(days = today.dayOfWeek.ordinal)), s)) else null,
                progress = if (current) n.toFloat() / total else 0f,
                canWithdraw = upcoming && published,
                withdrawWhy = if (upcoming && !published) s.get(K.rosterHubWithdrawNeedsPublish) else null,
            )
        }
        return ApprovedView(tiles.filter { it.current }, tiles.filter { it.upcoming }, tiles.filter { !it.current && !it.upcoming }.reversed())
    }

    /** How evenly nights, weekends and holidays fall across the team in one roster. */
    suspend fun figures(scheduleId: String): FiguresView {
        val f = api.get("/schedules/$scheduleId/figures") as JsonObject
        fun cells(o: JsonObject?) = listOf(
            FigureCell(s.get(K.rosterHubFigNights), figure(o?.d("nights")), o?.on("nights_outside") == true),
            FigureCell(s.get(K.rosterHubFigWeekends), figure(o?.d("weekends")), o?.on("weekends_outside") == true),
            FigureCell(s.get(K.rosterHubFigHolidays), figure(o?.d("holidays")), o?.on("holidays_outside") == true),
        )
        return FiguresView(
            !f.on("holidays_set"),
            cells(f.o("average")),
            f.rows("rows").map { r -> FigureRow(r.t("employee_id") ?: "", r.name() ?: "", cells(r), r.on("outside")) },
        )
    }

    /** Takes a published roster that has not started back from the staff. */
    suspend fun withdraw(scheduleId: String): Answer = answer(s.get(K.rosterHubWithdrawReleased)) {
        api.post("/schedules/$scheduleId/withdraw")
    }

    // — Shift times ——————————————————————————————————————

    fun shiftSheetTitle(code: String): String = shiftLabel(s, code)

    /** The clock times a shift may start or end at: every half hour, and [current]. */
    fun clockChoices(current: String): List<String> =
        ((0 until 48).map { "${Format.two(it / 2)}:${if (it % 2 == 0) "00" else "30"}" } + current).distinct().sorted()

    fun clockText(hhmm: String): String = Format.clockLabel(hhmm, s)

    fun rangeText(start: String, end: String): String = Format.shiftTime(start, end, end <= start, s)

    /** The shift's length in hours; one that ends at or before its start runs past midnight. */
    fun duration(start: String, end: String): Double {
        fun minutes(c: String) = c.substringBefore(':').toInt() * 60 + c.substringAfter(':').take(2).toInt()
        val d = minutes(end) - minutes(start)
        return (if (d <= 0) d + 24 * 60 else d) / 60.0
    }

    fun durationText(start: String, end: String): String = RosterSetup.hoursText(s, duration(start, end))

    /** The ward's own times for shift [code], from the next roster on. */
    suspend fun saveShift(dept: String, code: String, start: String, end: String): Answer = answer(s.get(K.saved)) {
        api.put("/departments/$dept/shift-templates/$code", buildJsonObject {
            put("start_time", start)
            put("end_time", end)
        })
    }

    // — Who leads ————————————————————————————————————————

    /** The ward's nurses in lead order, who can lead, and who has the official mornings. */
    suspend fun leads(dept: String): LeadsView {
        val rows = listRows(api.get("/departments/$dept/leads")).map {
            RankRow(it.t("employee_id") ?: "", it.name() ?: "", it.on("can_lead"), it.on("official"))
        }
        return LeadsView(rows.filter { it.canLead }.map { it.name }, rows)
    }

    /** [rows] with the row at [from] moved to [to]. */
    fun moved(rows: List<RankRow>, from: Int, to: Int): List<RankRow> =
        rows.toMutableList().apply { add(to, removeAt(from)) }

    /** Saves the lead order. */
    suspend fun saveRanks(dept: String, rows: List<RankRow>): Answer = answer(s.get(K.saved)) {
        api.put("/departments/$dept/leads", buildJsonObject {
            putJsonArray("employee_ids") { rows.forEach { add(JsonPrimitive(it.employeeId)) } }
        })
    }

    suspend fun setCanLead(dept: String, employeeId: String, v: Boolean): Answer = answer(s.get(K.saved)) {
        api.patch("/departments/$dept/leads/$employeeId", buildJsonObject { put("can_lead", v) })
    }

    suspend fun setOfficial(dept: String, employeeId: String, v: Boolean): Answer = answer(s.get(K.saved)) {
        api.patch("/departments/$dept/leads/$employeeId", buildJsonObject { put("official", v) })
    }

    // — Public holidays ——————————————————————————————————

    /** The ward's public holidays, counting a change set for the next roster. */
    suspend fun holidays(dept: String): List<String> {
        val p = objects(api.get("/policies", mapOf("department_id" to dept))).firstOrNull { it.t("code") == HOLIDAYS }
            ?: return emptyList()
        val v = rules.pending(p, dept)?.get("value") ?: p["value"]
        return (v as? JsonArray)?.map { (it as JsonPrimitive).content }.orEmpty().sorted()
    }

    /** The day the holidays' changes start: the next roster's first day. */
    fun holidaysFrom(setup: RosterSetup): String = setup.next.start

    fun holidaysBullet(dates: List<String>): String =
        if (dates.isEmpty()) s.get(K.rosterHubHolidaysNone)
        else s.fill(K.rosterHubHolidaysBullet, "dates" to dates.joinToString(", ") { holidayDate(it) })

    fun holidayDate(iso: String): String = Format.dateIso(iso, s)

    fun holidayRemoveTitle(iso: String): String = s.fill(K.rosterHubHolidaysRemoveTitle, "date" to holidayDate(iso))

    suspend fun addHoliday(dept: String, from: String, current: List<String>, iso: String): HolidaysAnswer =
        if (iso in current) HolidaysAnswer(null, s.get(K.rosterHubHolidaysDuplicate), null)
        else putHolidays(dept, from, (current + iso).sorted())

    suspend fun removeHoliday(dept: String, from: String, current: List<String>, iso: String): HolidaysAnswer =
        putHolidays(dept, from, current - iso)

    private suspend fun putHolidays(dept: String, from: String, dates: List<String>): HolidaysAnswer = try {
        api.put("/policies/$HOLIDAYS", buildJsonObject {
            putJsonArray("value") { dates.forEach { add(JsonPrimitive(it)) } }
            put("scope_type", "DEPARTMENT")
            put("scope_id", dept)
            put("effective_from", from)
        })
        HolidaysAnswer(dates, null, s.get(K.rosterHubHolidaysSaved))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        HolidaysAnswer(null, failureMessage(e, s), null)
    }

    /** One write: [done] on success, the failure's message otherwise. */
    private suspend fun answer(done: String, block: suspend () -> Unit): Answer = try {
        block()
        Answer(true, done, true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Answer(false, failureMessage(e, s))
    }

    companion object {
        /** The department policy that holds the ward's public holidays. */
        private const val HOLIDAYS = "public_holidays"

        /** The screen that mends a fix target; the setup page for the rest. */
        fun fixRoute(target: String): String = when (target) {
            "rules" -> "/m/roster/rules"
            "temporary" -> "/m/roster/temporary"
            "team" -> "/m/workforce"
            "coverage" -> "/m/staffing"
            else -> "/m/roster/setup"
        }

        fun fixLabel(s: Strings, target: String): String = s.get(
            when (target) {
                "coverage" -> K.rosterFixCoverage
                "shifts" -> K.rosterFixShifts
                "team" -> K.rosterFixTeam
                "temporary" -> K.rosterFixTemporary
                else -> K.rosterFixRules
            },
        )

        /** [route] when it is a manager screen the head can be sent to; null otherwise. */
        fun openable(route: String?): String? = route?.takeIf { it.startsWith("/m/") }
    }
}
