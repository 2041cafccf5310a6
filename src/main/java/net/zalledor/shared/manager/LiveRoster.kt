/*
 * Turns the department schedule JSON into a LiveData snapshot. Every UI question is then answered
 * from that snapshot alone: which gates are open, what a day holds, and which actions a cell sheet
 * offers. Edits are built as RosterChange lists and checked against validate-changes to get a
 * preview verdict. They are then posted as a new version that carries the version id the data was
 * loaded with. Side calls fetch explanations, the period list, version history, diffs and a
 * polling stamp. Nothing is cached here; each query takes the LiveData it should read.
 */
package net.zalledor.shared.manager

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.OpenResult
import net.zalledor.shared.requests.Answer

/*
 * The department's live roster, in whatever state it is found: draft, under review,
 * approved or published. Editing needs the `schedule.edit` grant; a published roster
 * also needs `schedule.publish`. Proposed changes are sent to the server for validation
 * and saving; the local gates here only read the permissions the server returns.
 */
class LiveRoster(private val session: Session, private val s: Strings) {

    /**
     * Re-read from the session on each access rather than captured at construction.
     */
    private val api: ApiClient
        get() = session.api

    /**
     * Null when no principal is signed in; null never equals a row's non-null employeeId, so no
     * row is then marked as the viewer.
     */
    private val me: String?
        get() = session.current.principal?.employeeId

    @Throws(Failure::class, CancellationException::class)
    suspend fun load(dept: String, period: String?): LiveData {
        // The period parameter is sent only when given; a response that is not a JSON object fails
        // the cast and throws.
        val d = api.get(
            "/departments/$dept/schedule",
            if (period != null) mapOf("period" to period) else emptyMap(),
        ) as JsonObject
        return dataOf(d)
    }

    internal fun dataOf(d: JsonObject): LiveData {
        // Day entries whose value is not an object are dropped, so a date absent from a row means
        // no cell that day. The cell code prefers "key" over "code", else empty, and excepted is
        // true only for a non-empty exception_reasons array.
        val rows = d.rows("rows").map { r ->
            val days = ((r["days"] as? JsonObject) ?: emptyMap()).mapNotNull { (date, value) ->
                (value as? JsonObject)?.let { c ->
                    date to LiveCell(
                        c.t("key") ?: c.t("code") ?: "",
                        c.t("assignment_id"),
                        c.on("in_charge"),
                        c.on("second_in_charge"),
                        (c["exception_reasons"] as? JsonArray)?.isNotEmpty() == true,
                    )
                }
            }.toMap()
            // Messaging defaults to allowed: only the exact content "false" turns it off, so a
            // missing field or any other value keeps it on.
            LiveRow(
                r.t("employee_id") ?: "",
                r.name() ?: "",
                (r["can_message"] as? JsonPrimitive)?.content != "false",
                days,
            )
        }
        // Three-valued: true, false, or null when the field is missing, JSON null, or not exactly
        // "true"/"false"; null later makes periodKind return null.
        val isCurrent = (d["is_current"] as? JsonPrimitive)
            ?.takeUnless { it is JsonNull }
            ?.content
            ?.toBooleanStrictOrNull()
        // An absent or empty server date falls back to the device's date in its default zone, in
        // the same ISO form that isPast compares cell dates against.
        val today = d.t("today")?.takeIf { it.isNotEmpty() }
            ?: Clock.System.todayIn(TimeZone.currentSystemDefault()).toString()
        // Non-primitive entries are skipped; every gate below tests this set by exact string
        // membership.
        val permissions = ((d["permissions"] as? JsonArray) ?: emptyList())
            .mapNotNull { (it as? JsonPrimitive)?.content }
            .toSet()
        val shifts = d.rows("shifts").map { sh ->
            LiveShift(
                sh.t("id") ?: "",
                sh.t("code") ?: "",
                sh.name() ?: shiftLabel(s, sh.t("code")),
                Format.shiftTime(clock(sh.t("start")), clock(sh.t("end")), sh.on("is_overnight"), s),
            )
        }
        // Columns are the union of dates found in any row, deduplicated and sorted as strings,
        // which for ISO dates is chronological; a date with no cells anywhere never appears.
        val dates = rows.flatMap { it.days.keys }.distinct().sorted()
        // Leave names fall back from English to Arabic to the code itself; entries without a code
        // are dropped, and for a repeated code toMap keeps the last.
        val leaveNames = d.rows("leave_types").mapNotNull { l ->
            l.t("code")?.let { code -> code to (l.t("name_en") ?: l.t("name_ar") ?: code) }
        }.toMap()
        // A banner appears only when the count parses to a positive integer; zero, negative or
        // non-numeric values give none.
        val banner = (d["unanswered_critical"] as? JsonPrimitive)
            ?.content
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?.let { s.fill(K.rosterUnansweredCritical, "count" to it.toString()) }
        return LiveData(
            d.t("schedule_id"),
            d.t("version_id"),
            d.t("state"),
            d.on("published"),
            d.t("period_start"),
            d.t("period_end"),
            isCurrent,
            today,
            permissions,
            rows,
            shifts,
            dates,
            leaveNames,
            d.said(s),
            banner,
        )
    }

    /**
     * A null or CLOSED state is not in EDITABLE, so such data never passes this gate.
     */
    fun canEdit(d: LiveData): Boolean =
        d.state in EDITABLE &&
            "schedule.edit" in d.permissions &&
            (d.state != "PUBLISHED" || "schedule.publish" in d.permissions)

    /**
     * True in exactly the case where canEdit fails only for lacking schedule.publish; cellSheet
     * uses it to show the needs-publish note.
     */
    fun needsPublish(d: LiveData): Boolean =
        d.state == "PUBLISHED" &&
            "schedule.edit" in d.permissions &&
            "schedule.publish" !in d.permissions

    fun canRecordAbsence(d: LiveData): Boolean =
        d.state == "PUBLISHED" && "coverage.manage" in d.permissions

    /**
     * ISO strings compare chronologically, and only published rosters have past days, so a draft
     * stays editable on any date.
     */
    fun isPast(d: LiveData, date: String): Boolean =
        d.state == "PUBLISHED" && date < d.today

    /**
     * Any one of the three gates makes the grid interactive in gridTap and actionable cells in the
     * UI.
     */
    fun actionable(d: LiveData): Boolean =
        canEdit(d) || canRecordAbsence(d) || needsPublish(d)

    /**
     * An empty dates list rules out adding even when editing is allowed.
     */
    fun canAddTo(d: LiveData, date: String): Boolean =
        d.dates.isNotEmpty() && canEdit(d) && !isPast(d, date)

    /** The first date from today on, or the last date when the whole window lies behind. */
    fun openIndex(d: LiveData): Int {
        if (d.dates.isEmpty()) return 0
        val i = d.dates.indexOfFirst {
            // Compares against the device's date in its default zone, not the d.today read from
            // the payload.
            it >= Clock.System.todayIn(TimeZone.currentSystemDefault()).toString()
        }
        // indexOfFirst gives -1 when no date qualifies. For example, with three dates all before
        // today, this returns index 2.
        return if (i < 0) d.dates.lastIndex else i
    }

    fun chips(d: LiveData): List<DayChip> = d.dates.map { iso ->
        val date = LocalDate.parse(iso)
        // LocalDate.parse throws on a malformed date; the day number is unpadded, so the fifth
        // shows "5".
        DayChip(iso, Format.weekdayShort(date.dayOfWeek, s), date.dayOfMonth.toString())
    }

    fun day(d: LiveData, date: String): List<DayShift> {
        // Insertion order of codes is kept, and the stable sort below preserves it among codes of
        // equal rank, such as several unplanned codes all ranked 999.
        val groups = LinkedHashMap<String, MutableList<OnShift>>()
        for (row in d.rows) {
            // Employees with no cell on that date are left out of every group.
            val cell = row.cell(date) ?: continue
            groups.getOrPut(cell.code) { mutableListOf() }.add(
                OnShift(
                    row.employeeId,
                    row.name,
                    row.employeeId == me,
                    cell.inCharge,
                    cell.second,
                    cell.excepted,
                    cell.assignmentId,
                    row.canMessage,
                ),
            )
        }
        val order = d.shifts.map { it.code }
        // Shifts in plan order; codes outside the plan (leave and the like) go last.
        return groups.keys
            .sortedBy { code -> order.indexOf(code).let { i -> if (i < 0) 999 else i } }
            .map { code ->
                val name = d.shifts.firstOrNull { it.code == code }?.name
                    ?: shiftLabel(s, code, d.leaveNames[code])
                // The name comes from the plan's shift, else shiftLabel, passing the leave name
                // when the code is a leave type; the count is the group's size.
                DayShift(code, name, groups.getValue(code).size, groups.getValue(code))
            }
    }

    fun canMessage(dept: String): Boolean {
        val principal = session.current.principal
        // Both the send grant and the department that grant applies to must match this roster's
        // department.
        return principal != null &&
            principal.can("message.send") &&
            principal.departmentFor("message.send") == dept
    }

    /**
     * Also excludes blank ids, the viewer themself, and rows the server flagged as not
     * messageable.
     */
    fun messageable(dept: String, employeeId: String, canMessageRow: Boolean): Boolean =
        canMessage(dept) && employeeId.isNotEmpty() && employeeId != me && canMessageRow

    @Throws(Failure::class, CancellationException::class)
    suspend fun message(employeeId: String): OpenResult =
        Messaging(session, s).openDirect(employeeId)

    /**
     * The last two characters of an ISO date are the zero-padded day of month, for example "07".
     */
    fun gridDay(iso: String): String = iso.takeLast(2)

    fun isViewer(r: LiveRow): Boolean = r.employeeId == me

    /**
     * Always English, whatever the viewer's language, read fresh from Strings.of("en") on each
     * access.
     */
    val youEnglish: String
        get() = Strings.of("en").get(K.rosterYou)

    fun gridTap(d: LiveData, readOnly: Boolean, cell: LiveCell?): String {
        // On an interactive grid, an empty cell opens for adding only when editing is allowed. For
        // example, a published roster with only coverage.manage is actionable but not editable, so
        // an empty cell yields "none".
        if (!readOnly && actionable(d) && cell?.assignmentId == null) {
            return if (canEdit(d)) "cell" else "none"
        }
        if (cell?.assignmentId == null) return "none"
        // A filled cell opens the action sheet when interactive, otherwise it goes straight to the
        // explanation.
        if (!readOnly && actionable(d)) return "cell"
        return "explain"
    }

    /**
     * Null whenever isCurrent is null, so no label is shown for an unknown period.
     */
    fun periodKind(d: LiveData): String? =
        d.isCurrent?.let { s.get(if (it) K.rosterCurrent else K.rosterUpcoming) }

    /**
     * Both ends are required; either one missing gives null.
     */
    fun periodRange(d: LiveData): String? =
        if (d.periodStart != null && d.periodEnd != null) {
            Format.dateRangeIso(d.periodStart, d.periodEnd, s)
        } else {
            null
        }

    fun cellSheet(d: LiveData, employeeId: String, date: String): CellSheet? {
        // Unknown employees give null. Past and editable are computed once and shared by the
        // action list and the note.
        val row = d.rows.firstOrNull { it.employeeId == employeeId } ?: return null
        val cell = row.cell(date)
        val past = isPast(d, date)
        val editable = canEdit(d) && !past
        val assignmentId = cell?.assignmentId
        val actions = buildList {
            // Any assigned cell can be explained, regardless of grants.
            if (assignmentId != null) add(CellAction.explain)
            if (editable && assignmentId != null) {
                add(CellAction.changeShift)
                add(CellAction.replace)
                add(CellAction.swap)
                // Make-in-charge is offered only to someone not already in charge that day.
                if (cell == null || !cell.inCharge) add(CellAction.makeInCharge)
                add(CellAction.remove)
            }
            // A cell that has a code but no assignment id counts as empty here, and offers only
            // adding.
            if (editable && assignmentId == null) add(CellAction.addShift)
            // Recording an absence depends on coverage.manage, not on edit rights, and needs an
            // assignment on a non-past day.
            if (canRecordAbsence(d) && !past && assignmentId != null) add(CellAction.recordAbsence)
        }
        // The past-day note shows only to users who could otherwise act; the needs-publish note
        // only on days that are not past.
        val note = when {
            past && (canEdit(d) || canRecordAbsence(d)) -> s.get(K.editPastDay)
            !past && needsPublish(d) -> s.get(K.editNeedsPublish)
            else -> null
        }
        return CellSheet(row.name, cell?.code, Format.dateIso(date, s), note, actions)
    }

    fun actionLabel(a: CellAction): String = s.get(
        when (a) {
            CellAction.explain -> K.whyAssigned
            CellAction.changeShift -> K.editChangeShift
            CellAction.replace -> K.editReplace
            CellAction.swap -> K.rosterHubSwap
            CellAction.makeInCharge -> K.editMakeInCharge
            CellAction.remove -> K.editRemove
            CellAction.addShift -> K.editAddShift
            CellAction.recordAbsence -> K.editRecordAbsence
        },
    )

    /**
     * Null when there is no row, no cell, or no assignment id.
     */
    fun assignmentOf(d: LiveData, employeeId: String, date: String): String? =
        d.rows.firstOrNull { it.employeeId == employeeId }?.cell(date)?.assignmentId

    /**
     * Excludes the current code and shifts without a template id, since changes are sent by
     * template id.
     */
    fun shiftChoices(d: LiveData, except: String?): List<LiveShift> =
        d.shifts.filter { it.code != except && it.id.isNotEmpty() }

    /**
     * Any cell at all, including an unplanned code, removes a nurse from the free list; the third
     * WardMate field is null because they have no code that day.
     */
    fun freeNurses(d: LiveData, date: String): List<WardMate> =
        d.rows
            .filter { it.cell(date) == null }
            .map { WardMate(it.employeeId, it.name, null) }

    fun swapColleagues(d: LiveData, date: String, employeeId: String): List<WardMate> {
        val mine = d.rows.firstOrNull { it.employeeId == employeeId }?.cell(date)?.code
        // Colleagues on the same code are left out, mirroring swap's null result. When the
        // employee is off, colleagues who are also off drop out, since null equals null.
        return d.rows
            .filter { it.employeeId != employeeId && it.cell(date)?.code != mine }
            .map { WardMate(it.employeeId, it.name, it.cell(date)?.code) }
    }

    /**
     * A code missing from the plan or a blank id gives null, which makes replace and swap return
     * null.
     */
    private fun shiftId(d: LiveData, code: String?): String? =
        d.shifts.firstOrNull { it.code == code }?.id?.takeIf { it.isNotEmpty() }

    /**
     * The kind strings are sent verbatim as "kind" by body.
     */
    fun move(employeeId: String, date: String, shiftId: String): List<RosterChange> =
        listOf(RosterChange("MOVE", employeeId, date, shiftId))

    fun add(employeeId: String, date: String, shiftId: String): List<RosterChange> =
        listOf(RosterChange("ADD", employeeId, date, shiftId))

    fun remove(employeeId: String, date: String): List<RosterChange> =
        listOf(RosterChange("REMOVE", employeeId, date, null))

    fun makeInCharge(employeeId: String, date: String): List<RosterChange> =
        listOf(RosterChange("SET_IN_CHARGE", employeeId, date, null))

    fun replace(d: LiveData, employeeId: String, date: String, otherId: String): List<RosterChange>? {
        val code = d.rows.firstOrNull { it.employeeId == employeeId }?.cell(date)?.code
        // Null when the employee has no planned shift that day. Otherwise the same template is
        // handed over as a REMOVE followed by an ADD, in that order.
        val id = shiftId(d, code) ?: return null
        return listOf(
            RosterChange("REMOVE", employeeId, date, null),
            RosterChange("ADD", otherId, date, id),
        )
    }

    /**
     * A swap with a colleague off that day hands the shift over; with a colleague on
     * another shift, each moves to the other's shift. Same shift on both sides is no swap.
     */
    fun swap(d: LiveData, employeeId: String, date: String, otherId: String): List<RosterChange>? {
        val mine = d.rows.firstOrNull { it.employeeId == employeeId }?.cell(date)?.code
        val theirs = d.rows.firstOrNull { it.employeeId == otherId }?.cell(date)?.code
        // Traces: mine D and theirs off gives REMOVE plus ADD of D for the other; mine D and
        // theirs N gives two MOVEs crossing over. When mine is off or unplanned, the result is
        // null.
        val mineId = shiftId(d, mine) ?: return null
        if (theirs == mine) return null
        if (theirs == null) {
            return listOf(
                RosterChange("REMOVE", employeeId, date, null),
                RosterChange("ADD", otherId, date, mineId),
            )
        }
        // A colleague on a code outside the plan cannot receive a MOVE, so the whole swap is
        // refused.
        val theirsId = shiftId(d, theirs) ?: return null
        return listOf(
            RosterChange("MOVE", employeeId, date, theirsId),
            RosterChange("MOVE", otherId, date, mineId),
        )
    }

    /**
     * Produces {"changes":[...]} and omits shift_template_id for changes that carry none.
     */
    private fun body(changes: List<RosterChange>): JsonObject = buildJsonObject {
        putJsonArray("changes") {
            for (change in changes) {
                addJsonObject {
                    put("kind", change.kind)
                    put("employee_id", change.employeeId)
                    put("shift_date", change.date)
                    change.shiftId?.let { put("shift_template_id", it) }
                }
            }
        }
    }

    @Throws(Failure::class, CancellationException::class)
    suspend fun preview(d: LiveData, changes: List<RosterChange>): EditVerdict {
        // Only validates the proposed changes; nothing is saved by this call.
        val v = api.post("/schedules/${d.scheduleId}/validate-changes", body(changes)) as JsonObject
        return previewOf(d, v)
    }

    internal fun previewOf(d: LiveData, v: JsonObject): EditVerdict {
        val published = d.state == "PUBLISHED"
        // Each issue text is the localized description, else the code, else empty.
        val creates = v.rows("creates").map { it.said(s, "description") ?: it.t("code") ?: "" }
        val resolves = v.rows("resolves").map { it.said(s, "description") ?: it.t("code") ?: "" }
        // Blocking only counts on published rosters. Override is offered only when blocked and the
        // server marks it overridable, and a mandatory reason is required only when published.
        val blocked = published && v.on("blocks_publish")
        return EditVerdict(
            creates,
            resolves,
            creates.isEmpty() && resolves.isEmpty(),
            published,
            d.state in setOf("UNDER_REVIEW", "APPROVED"),
            blocked,
            blocked && v.on("overridable"),
            s.get(if (published) K.editReason else K.editReasonOptional),
            published,
        )
    }

    fun canSave(p: EditVerdict, reason: String): Boolean =
        (!p.blocked || p.overriding) && (!p.reasonRequired || reasonValid(reason))

    suspend fun save(
        d: LiveData,
        changes: List<RosterChange>,
        reason: String,
        overriding: Boolean,
    ): Answer = try {
        // Merges the changes with the trimmed reason when non-blank and override:true when
        // overriding. It always includes expected_version_id, set to JSON null when the loaded
        // data had none.
        val payload = JsonObject(
            body(changes) + buildMap<String, JsonElement> {
                reason.trim().takeIf { it.isNotEmpty() }?.let { put("reason", JsonPrimitive(it)) }
                if (overriding) put("override", JsonPrimitive(true))
                put("expected_version_id", d.versionId?.let { JsonPrimitive(it) } ?: JsonNull)
            },
        )
        api.post("/schedules/${d.scheduleId}/versions", payload)
        Answer(true, s.get(K.editSaved), true)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it never becomes an error Answer; any other failure is
        // caught and reported with its domain code and a forbidden flag.
        throw e
    } catch (e: Throwable) {
        Answer(
            false,
            failureMessage(e, s),
            refusal = (e as? Failure.Domain)?.code,
            forbidden = e is Failure.Forbidden,
        )
    }

    suspend fun recordAbsence(assignmentId: String, kind: String, note: String): Answer = try {
        val result = api.post(
            "/assignments/$assignmentId/absence",
            buildJsonObject {
                put("kind", kind)
                // Blank notes are omitted after trimming.
                note.trim().takeIf { it.isNotEmpty() }?.let { put("note", it) }
            },
        )
        // A non-object response or a missing flag counts as no gap opened.
        val gapOpened = (result as? JsonObject)?.on("gap_opened") == true
        Answer(true, s.get(if (gapOpened) K.absenceRecordedGap else K.absenceRecorded), true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Answer(false, failureMessage(e, s))
    }

    @Throws(Failure::class, CancellationException::class)
    suspend fun explain(assignmentId: String): ExplainView {
        val v = api.get("/assignments/$assignmentId/explanation") as JsonObject

        // Reason text in the viewer's language, falling back to the other one.
        fun reasons(o: JsonObject?): List<ExplainReason> =
            (o?.rows("reasons") ?: emptyList()).map { r ->
                ExplainReason(
                    r.t(if (s.isArabic) "ar" else "en") ?: r.t("ar") ?: r.t("en") ?: "",
                    r.t("kind") ?: "POSITIVE",
                )
            }

        // A missing assigned object gives an empty name and no reasons; a reason kind defaults to
        // POSITIVE.
        val assigned = v.o("assigned")
        val name = assigned?.name() ?: ""
        val assignedReasons = reasons(assigned)
        val excluded = v.rows("excluded").map { Excluded(it.name() ?: "", reasons(it)) }
        return ExplainView(name, assignedReasons, excluded)
    }

    @Throws(Failure::class, CancellationException::class)
    suspend fun periods(dept: String): List<PeriodRow> {
        // Requests up to 100 schedules across all states, including CLOSED, and reverses the
        // server's order.
        val result = api.get(
            "/schedules",
            mapOf(
                "department_id" to dept,
                "state" to "DRAFT,UNDER_REVIEW,APPROVED,PUBLISHED,CLOSED",
                "page_size" to "100",
            ),
        )
        return listRows(result).reversed().map { p ->
            PeriodRow(
                p.t("period_start") ?: "",
                Format.dateRangeIso(p.t("period_start"), p.t("period_end"), s),
                scheduleStateLabel(s, p.t("state")),
                p.t("state") == "PUBLISHED",
            )
        }
    }

    fun earlier(periods: List<PeriodRow>, anchor: String): PeriodRow? =
        periods.lastOrNull { it.start < anchor }

    fun later(periods: List<PeriodRow>, anchor: String): PeriodRow? =
        periods.firstOrNull { it.start > anchor }

    /** The current and upcoming version ids, for change polling; null when the call fails. */
    suspend fun stamp(dept: String): Stamp? = try {
        val v = api.get("/departments/$dept/roster-stamp") as JsonObject
        // Joins both version ids with "|", so a change in either changes the key; a missing id is
        // rendered as the text "null". The poll interval defaults to 15 and is never below 1.
        Stamp(
            "${v.o("current")?.t("version_id")}|${v.o("upcoming")?.t("version_id")}",
            (v.i("poll_seconds") ?: 15).coerceAtLeast(1),
        )
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }

    @Throws(Failure::class, CancellationException::class)
    suspend fun versions(scheduleId: String): List<VersionRow> =
        objects(api.get("/schedules/$scheduleId/versions")).map { versionOf(it) }

    internal fun versionOf(v: JsonObject): VersionRow {
        // Known reason codes get localized labels; any other value shows the server's summary,
        // else empty.
        val reason = when (v.t("change_reason")) {
            "POLICY_REGENERATION" -> s.get(K.vrPolicyRegeneration)
            "ROSTER_REQUEST" -> s.get(K.vrRosterRequest)
            "LEAVE_APPROVAL" -> s.get(K.vrLeaveApproval)
            "GENERATED" -> s.get(K.vrGenerated)
            "SWAP" -> s.get(K.vrSwap)
            "EMERGENCY_COVERAGE" -> s.get(K.vrEmergencyCoverage)
            "MANUAL_EDIT" -> s.get(K.vrManualEdit)
            else -> v.t("change_summary") ?: ""
        }
        val added = v.t("added")
        val removed = v.t("removed")
        // An empty score object is treated like a missing one, so the score fields come out null.
        val score = v.o("score")?.takeIf { it.isNotEmpty() }
        return VersionRow(
            v.t("id") ?: "",
            v.t("version_number") ?: "",
            s.fill(K.versionNumber, "n" to (v.t("version_number") ?: "")),
            scheduleStateLabel(s, v.t("state")),
            v.t("state") == "PUBLISHED",
            Format.dotLine(
                listOf(
                    reason,
                    if (added != null && removed != null) {
                        // The added/removed text is included only when both counts are present.
                        s.fill(K.versionChanges, "added" to added, "removed" to removed)
                    } else {
                        null
                    },
                ),
            ),
            score?.let { "${it.t("health")}%" },
            score?.let { "${it.t("coverage")}%" },
            score?.t("hard_violations"),
            // An unparseable timestamp is shown as sent.
            v.t("created_at")?.let { at ->
                runCatching { Format.stamp(Instant.parse(at), s) }.getOrDefault(at)
            } ?: "",
        )
    }

    fun diffAgainst(number: String): String =
        s.fill(K.versionDiffAgainst, "number" to number)

    @Throws(Failure::class, CancellationException::class)
    suspend fun diff(scheduleId: String, from: String, to: String): List<DiffRow> {
        // Any kind other than ADDED is shown as removed.
        val v = api.get("/schedules/$scheduleId/versions/$from/diff/$to") as JsonObject
        return v.rows("changes").map { c ->
            val added = c.t("kind") == "ADDED"
            DiffRow(
                c.name() ?: "",
                Format.dateIso(c.t("date"), s),
                c.t("shift_code"),
                added,
                s.get(if (added) K.versionAdded else K.versionRemoved),
            )
        }
    }

    companion object {
        /**
         * CLOSED is absent, so a closed schedule never passes canEdit.
         */
        private val EDITABLE = setOf("DRAFT", "UNDER_REVIEW", "APPROVED", "PUBLISHED")
    }
}
