/*
 * Builds the department head's request inbox and the per-request views behind it from raw JSON
 * rows. `list` fetches six request sources at once, wraps each row in an `Item` with a day key,
 * sorts the merged list and renders each entry through `row`. `detail` and the per-kind builders
 * (`leaveView`, `swapOf`, `coverOf`, `inRosterOf`, `impactOf`) turn one request into either a full
 * case or a read-only facts card. The `decide*` methods post an action and report the outcome as
 * an `Answer` instead of throwing, except that cancellation is rethrown. The companion's state
 * maps turn a tab into server state strings for queries, and `bucket` maps a state back to its tab
 * for labels and tints.
 */
package net.zalledor.shared.manager

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.requests.InboxFilter
import net.zalledor.shared.requests.Requests
import net.zalledor.shared.requests.fileRefsOf
import net.zalledor.shared.requests.inRosterViewOf

/**
 * The department head's request inbox: leave, swap, join, cover,
 * roster-edit and in-roster requests in one filterable list, with their
 * tap-depth views and decisions.
 */
class HeadRequests(
    private val session: Session,
    private val s: Strings,
) {

    /** The lead-cover + release machinery. */
    val cover: LeaveCover by lazy { LeaveCover(session, s) }

    /**
     * A getter, so every call reads whatever `api` the session holds at that moment rather than
     * one captured when this object was built.
     */
    internal val api get() = session.api

    /** The department this screen's endpoints are scoped to: the user's schedule-generating one. */
    val dept: String?
        get() = session.current.principal?.departmentFor("schedule.generate")

    /** The signed-in employee's id. */
    private val me: String?
        get() = session.current.principal?.employeeId

    /**
     * Gives the text for both the tab names and the state label on rows and facts cards; Approved
     * and Rejected reuse the admin screen's keys.
     */
    fun filterLabel(f: InboxFilter): String = s[when (f) {
        InboxFilter.Progress -> K.inboxFilterProgress
        InboxFilter.Approved -> K.adminFilterApproved
        InboxFilter.Rejected -> K.adminFilterRejected
    }]
    /**
     * Gives the placeholder line for a tab that has no rows.
     */
    fun emptyLine(f: InboxFilter): String = s[when (f) {
        InboxFilter.Progress -> K.inboxEmptyProgress
        InboxFilter.Approved -> K.inboxEmptyApproved
        InboxFilter.Rejected -> K.inboxEmptyRejected
    }]
    /**
     * Any kind not matched here, including "roster", falls through to the roster label.
     */
    fun kindLabel(kind: String): String = s[when (kind) {
        "join" -> K.inboxKindJoin
        "swap" -> K.inboxKindSwap
        "cover" -> K.inboxKindCover
        "leave" -> K.inboxKindLeave
        "inroster" -> K.inboxKindInRoster
        else -> K.inboxKindRoster
    }]

    /** The paged disclosure's button label. */
    val showOlder: String get() = s[K.inboxShowOlder]

    /** A 403 reads as an empty section, not a broken inbox. */
    internal suspend fun page(block: suspend () -> JsonElement): List<JsonObject> =
        try { listRows(block()) } catch (_: Failure.Forbidden) { emptyList() }

    /**
     * A merge record: `whenDay` is the YYYY-MM-DD sort key, and `d` keeps the raw row for the
     * urgent check in sorting and for rendering later.
     */
    private data class Item(val kind: String, val id: String, val whenDay: String, val d: JsonObject)

    /**
     * All six request types fetched in parallel, merged and sorted: under
     * the progress tab urgent items come first; then newest day first
     * (ISO dates, so string order is date order), kind as the tiebreak.
     */
    @Throws(Failure::class, CancellationException::class)
    suspend fun list(dept: String, f: InboxFilter): List<HeadRequestRow> = coroutineScope {
        /**
         * The `!!` holds because each state map has an entry for every filter; for example,
         * Progress sends "SUBMITTED,UNDER_REVIEW" as one comma-separated value. `page` turns a 403
         * into an empty list, and each source returns at most 100 rows.
         */
        val leaves = async { page { api.get("/leave-requests", mapOf("department_id" to dept, "state" to LEAVE[f]!!, "page_size" to "100")) } }
        val swaps = async { page { api.get("/swap-requests", mapOf("department_id" to dept, "state" to SWAP[f]!!, "page_size" to "100")) } }
        /**
         * Join requests are queried by status alone, with no `department_id` parameter.
         */
        val joins = async { page { api.get("/join-requests", mapOf("status" to PLAIN[f]!!, "page_size" to "100")) } }
        /**
         * Covers come from the pending-actions endpoint and are filtered on the client, so
         * Progress keeps only rows whose state is "PENDING".
         */
        val covers = async { covers(dept).filter { t(it, "state") == PLAIN[f]!! } }
        /**
         * `nurseItems` applies its own state filter using the ROSTER map.
         */
        val constraints = async { nurseItems(dept, f) }
        /**
         * The in-roster query uses the PLAIN state names, so its Approved tab asks for "APPROVED".
         */
        val flags = async { page { api.get("/in-roster-requests", mapOf("department_id" to dept, "state" to PLAIN[f]!!, "page_size" to "100")) } }
        (leaves.await().map { Item("leave", t(it, "id") ?: "", day(t(it, "date_from")), it) } +
            swaps.await().map { Item("swap", t(it, "id") ?: "", day(t(it, "shift_date")), it) } +
            joins.await().map { Item("join", t(it, "id") ?: "", day(t(it, "submitted_at")), it) } +
            covers.await().map { Item("cover", t(it, "offer_id") ?: "", day(t(it, "shift_date")), it) } +
            constraints.await().map { Item("roster", t(it, "id") ?: "", day(t(it, "created_at")), it) } +
            flags.await().map { Item("inroster", t(it, "id") ?: "", day(t(it, "created_at")), it) })
            .sortedWith { a, b ->
                if (f == InboxFilter.Progress) {
                    // Only the Progress tab puts urgent items first, and this applies to rows of
                    // any kind that carry `urgent`.
                    val ua = on(a.d, "urgent"); val ub = on(b.d, "urgent")
                    // Returning -1 puts `a` before `b` when only `a` is urgent.
                    if (ua != ub) return@sortedWith if (ua) -1 else 1
                }
                // Comparing `b` to `a` sorts newest day first, and a row with no date has an empty
                // key, so it sorts last. On equal days, kinds sort alphabetically: cover,
                // inroster, join, leave, roster, swap.
                b.whenDay.compareTo(a.whenDay).let { if (it != 0) it else a.kind.compareTo(b.kind) }
            }
            .map { row(it.kind, it.id, it.d, f) }
    }

    /** ISO timestamp/date → the leading YYYY-MM-DD (sort + day key). */
    private fun day(s: String?) = (s ?: "").let { if (it.length > 10) it.substring(0, 10) else it }

    /** Nurse-filed temporary constraints of the department in the filter's
     * roster state; a 403 reads as empty. */
    internal suspend fun nurseItems(dept: String, f: InboxFilter): List<JsonObject> = try {
        // Temporary constraints are fetched in full, without paging, and trimmed on the client to
        // nurse-filed ones in the tab's state (Progress → "PENDING", Approved → "ACCEPTED").
        rows(api.get("/departments/$dept/temporary-constraints") as JsonObject, "items")
            .filter { t(it, "source") == "NURSE" && t(it, "state") == ROSTER.getValue(f) }
    } catch (_: Failure.Forbidden) { emptyList() }

    /** Cover approvals pending in the department; a 403 reads as empty. */
    internal suspend fun covers(dept: String): List<JsonObject> = try {
        // The same `cover_approvals` list serves the inbox and `detail`, which finds one cover by
        // `offer_id` there.
        rows(api.get("/departments/$dept/pending-actions") as JsonObject, "cover_approvals")
    } catch (_: Failure.Forbidden) { emptyList() }

    /**
     * The parameter is nullable because `bucket` returns null for a state that no tab lists, and
     * such a state gets the neutral tint.
     */
    private fun tone(f: InboxFilter?) = when (f) {
        InboxFilter.Progress -> Tint.warn; InboxFilter.Approved -> Tint.good; InboxFilter.Rejected -> Tint.bad; else -> Tint.neutral
    }

    /**
     * Turns one raw row of any kind into an inbox row; the tab `f` sets the state label and tint,
     * since every row in a tab shares that state.
     */
    internal fun row(kind: String, id: String, d: JsonObject, f: InboxFilter): HeadRequestRow {
        // Each `when` branch must assign all four values, and the compiler enforces that.
        val who: String; val context: String?; val days: String; val shift: String?
        when (kind) {
            "join" -> {
                // Joins the name parts that are present and non-empty with single spaces, so first
                // "A", empty middle and last "B" gives "A B".
                who = listOf("first_name", "middle_name", "last_name").mapNotNull { t(d, it)?.takeIf { s -> s.isNotEmpty() } }.joinToString(" ")
                // A join's day is its submission date, which is also its sort key in `list`.
                context = name(d, "job_name"); days = Format.dateIso(t(d, "submitted_at"), s); shift = null
            }
            "swap" -> {
                // Shows both sides of the swap, joined by `Format.dotLine`.
                who = Format.dotLine(listOf(name(d, "requester_name"), name(d, "counterpart_name")))
                context = null; days = Format.dateIso(t(d, "shift_date"), s); shift = t(d, "shift_code")
            }
            "cover" -> {
                // A missing name shows as an empty string.
                who = name(d, "employee_name") ?: ""; context = null
                days = Format.dateIso(t(d, "shift_date"), s); shift = t(d, "shift_code")
            }
            "leave" -> {
                who = name(d, "employee_name") ?: ""; context = name(d, "leave_type_name")
                // A leave spans `date_from` to `date_to`, though it sorts only by `date_from`.
                days = Format.dateRangeIso(t(d, "date_from"), t(d, "date_to"), s); shift = null
            }
            else -> { // "roster" and "inroster"
                // Roster and in-roster rows share this rendering and differ only in where they
                // open.
                who = name(d, "employee_name") ?: ""; context = null
                days = Format.dateRangeIso(t(d, "date_from"), t(d, "date_to"), s)
                shift = t(d, "shift_code")
            }
        }
        // Prefixing the id with its kind keeps rows from different sources that share a numeric id
        // (for example "leave-7" and "swap-7") distinct in the merged list. Only leave rows show
        // the urgent mark, even though the sort looks at every kind. Join and roster rows open
        // list screens; the others open the request itself by kind and id.
        return HeadRequestRow(
            key = "$kind-$id", kind = kind, kindLabel = kindLabel(kind), status = filterLabel(f),
            tone = tone(f), urgent = kind == "leave" && on(d, "urgent"),
            who = who, extra = context, code = shift, dates = days,
            route = HeadRoster.openable(
                if (kind == "join") "/m/join-requests"
                else if (kind == "roster") "/m/roster/temporary"
                else "/m/request/$kind/$id",
            ),
        )
    }

    /** The "Urgent" label. */
    val urgentLabel: String get() = s[K.leaveUrgent]

    // -- Tap-depth view of one request.

    @Throws(Failure::class, CancellationException::class)
    suspend fun detail(kind: String, id: String, dept: String): HeadRequestView = when (kind) {
        "swap" -> swapOf(api.get("/swap-requests/$id") as JsonObject)
        "cover" -> covers(dept).firstOrNull { t(it, "offer_id") == id }
            ?.let { HeadRequestView(cover = coverOf(it)) } ?: HeadRequestView(coverGone = true)
        "inroster" -> inRosterOf(api.get("/in-roster-requests/$id") as JsonObject)
        else -> leaveOf(dept, id)
    }

    /** The leave by id, merged with its row from the department's list in
     * the same state when that list can be read. */
    @Throws(Failure::class)
    private suspend fun leaveOf(dept: String, id: String): HeadRequestView {
        // The leave fetched by id is the base that the list row is merged into.
        val base = api.get("/leave-requests/$id") as JsonObject
        // Any `Failure` in this second fetch becomes null, so the view still renders from the base
        // alone.
        val decided = try {
            // Queries the department list in the base leave's current state (an empty string if it
            // has none). A leave beyond the first 100 rows is not found here.
            api.get("/leave-requests", mapOf("department_id" to dept, "state" to (t(base, "state") ?: ""), "page_size" to "100"))
                .let(listRows).firstOrNull { t(it, "id") == id }
        } catch (_: Failure) { null }
        // In `Map.plus` the right-hand map wins on shared keys, so the list row's fields override
        // the base's.
        return leaveView(JsonObject(base + (decided ?: emptyMap())))
    }

    /** An open leave renders as the full case; a decided one as the facts card. */
    internal fun leaveView(m: JsonObject): HeadRequestView = when (t(m, "state")) {
        "SUBMITTED", "UNDER_REVIEW" -> HeadRequestView(leave = LeaveCase(
            id = t(m, "id") ?: "", urgent = on(m, "urgent"),
            name = name(m, "employee_name").orEmpty(),
            roleLine = Format.dotLine(listOf(name(m, "employee_role_name"), name(m, "department_name"))).ifEmpty { null },
            range = Format.dateRangeIso(t(m, "date_from"), t(m, "date_to"), s),
            days = t(m, "total_days")?.let { s.fill(K.daysCount, "count" to it) }.orEmpty(),
            typeName = name(m, "leave_type_name"), reason = t(m, "reason"),
            files = fileRefsOf(
                m["files"],
                mine = me != null && me == t(m, "employee_id"),
                canViewMedical = session.current.principal?.can("leave.document.view") == true,
            ),
            // whether the request is the viewer's own
            own = me != null && me == t(m, "employee_id"),
        ))
        else -> HeadRequestView(facts = FactsView(
            status = bucket(LEAVE, t(m, "state"))?.let(::filterLabel),
            tone = tone(bucket(LEAVE, t(m, "state"))),
            who = name(m, "employee_name").orEmpty(),
            lines = listOfNotNull(
                Format.dateRangeIso(t(m, "date_from"), t(m, "date_to"), s),
                t(m, "total_days")?.let { s.fill(K.daysCount, "count" to it) },
                t(m, "reason"),
            ),
            reason = t(m, "decision_reason"),
        ), leaveCover = if (t(m, "state") == "APPROVED" && on(m, "urgent")) t(m, "id") else null)
    }

    // -- Leave impact preview.

    @Throws(Failure::class, CancellationException::class)
    suspend fun impact(id: String): LeaveImpactView =
        impactOf(api.get("/leave-requests/$id/impact") as JsonObject)

    /**
     * Builds the impact preview for a leave: summary facts with tints, uncovered gaps, replacement
     * names and a roster note.
     */
    internal fun impactOf(i: JsonObject): LeaveImpactView {
        // Each missing count defaults to 0, so an empty impact object reads as "no effect".
        val affected = i(i, "affected_shifts") ?: 0
        val uncovered = i(i, "would_become_uncovered") ?: 0
        val noLeader = i(i, "no_leader_left") ?: 0
        // The affected and uncovered facts always appear, and uncovered is tinted bad above 0 and
        // good at 0. The no-leader fact appears only when above 0, and eligible replacements only
        // when some shift is affected.
        return LeaveImpactView(
            facts = listOfNotNull(
                ImpactFact(s.fill(K.affectedShifts, "count" to affected), Tint.neutral),
                ImpactFact(s.fill(K.wouldBeUncovered, "count" to uncovered),
                    if (uncovered > 0) Tint.bad else Tint.good),
                if (noLeader > 0) ImpactFact(s.fill(K.leaveNoLeaderLeft, "count" to noLeader), Tint.bad) else null,
                if (affected > 0) ImpactFact(s.fill(K.eligibleReplacements, "count" to (i(i, "eligible_replacements") ?: 0)), Tint.neutral) else null,
            ),
            gaps = rows(i, "uncovered").map { g ->
                val (st, en) = clock(t(g, "start_time")) to clock(t(g, "end_time"))
                // An end time at or before the start time marks the window as crossing midnight. A
                // missing `missing_count` reads as short by 1.
                GapLine(t(g, "shift_code") ?: "", Format.dateIso(t(g, "date"), s),
                    Format.shiftTime(st, en, en <= st, s),
                    s.fill(K.leaveShortBy, "count" to (i(g, "missing_count") ?: 1)))
            },
            canCover = if (rows(i, "uncovered").isEmpty()) emptyList()
                else rows(i, "replacements").mapNotNull { name(it, "display_name") },
            note = when (t(i, "roster_state")) {
                // A missing roster state gets the no-roster note. An approved roster gets the
                // reopens note only when a shift is affected, and any other state gets no note.
                null -> s[K.leaveImpactNoRoster]
                "APPROVED" -> if (affected > 0) s[K.leaveImpactReopensRoster] else null
                else -> null
            },
            leavesGap = uncovered > 0,
        )
    }

    /** [acknowledgeOverdraw] confirms an over-allowance leave; an
     * unacknowledged overdraw comes back as its shortfall in days. */
    suspend fun decideLeave(
        id: String, action: String, reason: String?, leavesGap: Boolean,
        acknowledgeOverdraw: Boolean = false,
    ): Decided = try {
        // `reason` takes precedence: if both a reason and an acknowledgement are given, only the
        // reason is sent, and with neither the post has no body.
        val body = when {
            reason != null -> buildJsonObject { put("reason", reason) }
            acknowledgeOverdraw -> buildJsonObject { put("acknowledge_overdraw", true) }
            else -> null
        }
        // `action` becomes the final path segment, so "approve" posts to
        // `/leave-requests/{id}/approve`.
        api.post("/leave-requests/$id/$action", body)
        // A gap is reported only when approving with `leavesGap` set, and that also picks the gap
        // toast.
        val leftGap = action == "approve" && leavesGap
        Decided(Answer(true,
            s[if (leftGap) K.inboxLeaveGapToast else K.decisionSaved],
            close = true), leaveGap = leftGap)
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation propagates; the `Throwable` catch below would
        // otherwise turn it into a failed answer.
        throw e
    } catch (e: Throwable) {
        // An unacknowledged overdraw returns a failure with no text and the shortfall from the
        // error details (0 if absent), so the caller can show `overdrawBody` and retry with
        // `acknowledgeOverdraw = true`.
        if (e is Failure.Domain && e.code == "LEAVE_OVERDRAW_UNACKNOWLEDGED")
            Decided(Answer(false, null), overdrawShortfall = i(e.details, "shortfall") ?: 0)
        else Decided(Answer(false, failureText(e, s), forbidden = e is Failure.Forbidden))
    }

    /** The leave-overdraw dialog body: the shortfall in days. */
    fun overdrawBody(shortfall: Int): String =
        s.fill(K.leaveOverdrawBody, "days" to shortfall)

    // -- Swaps.

    /** A peer-accepted swap renders as the full case; any other state as
     * the facts card. Known check names are translated, others shown verbatim. */
    internal fun swapOf(m: JsonObject): HeadRequestView {
        // Only PEER_ACCEPTED, where the counterpart has agreed and the swap awaits the head, gets
        // the decidable case.
        if (t(m, "state") == "PEER_ACCEPTED") {
            // This can be null, and in that case `goesTo` names the receiver from
            // `counterpart_name` instead.
            val counterpart = o(m, "counterpart_side")
            // Says whether the rule checks last ran when the peer accepted or when the swap was
            // filed, depending on whether `peer_responded_at` is present.
            val note = s[if (t(m, "peer_responded_at") != null) K.swapRulesPassedAtAcceptance else K.swapRulesPassedAtFiling]
            // The checks list is the note first, then each passed check translated through
            // `check`, then server warnings in the viewer's language marked `warn`. `roster`
            // appears only when `roster_current` is a primitive.
            return HeadRequestView(swap = SwapCase(
                id = t(m, "id").orEmpty(),
                title = s[if (t(m, "swap_type") == "GIVEAWAY") K.swapGiveaway else K.swapExchange],
                roster = if (m["roster_current"] is JsonPrimitive)
                    s[if (on(m, "roster_current")) K.swapRosterCurrent else K.swapRosterUpcoming]
                else null,
                decideBy = t(m, "decide_by")?.let { s.fill(K.swapDecideBy, "day" to Format.dateIso(it, s)) },
                first = swapSide(o(m, "requester_side")),
                second = swapSide(counterpart),
                goesTo = if (counterpart == null)
                    name(m, "counterpart_name")?.let { s.fill(K.swapGoesTo, "name" to it) }
                else null,
                checks = listOf(CheckLine(note, false)) +
                    ((m["checks_passed"] as? JsonArray)?.map { CheckLine(check((it as JsonPrimitive).content), false) }.orEmpty()) +
                    objects(m["warnings"]).map { w ->
                        CheckLine(t(w, if (s.isArabic) "ar" else "en").orEmpty(), warning = true)
                    },
                // whether the viewer is one of the two sides
                own = me != null && (me == t(m, "requester_employee_id") ||
                    me == t(m, "counterpart_employee_id")),
            ))
        }
        // Maps the state to its tab, so "PEER_DECLINED" gives Rejected; a state no tab lists gives
        // no label and the neutral tint.
        val fstate = bucket(SWAP, t(m, "state"))
        // The "waits for colleague" line appears only while the swap is REQUESTED.
        return HeadRequestView(facts = FactsView(
            status = fstate?.let(::filterLabel), tone = tone(fstate),
            who = Format.dotLine(listOf(name(m, "requester_name"), name(m, "counterpart_name"))),
            lines = listOfNotNull(
                swapLine(o(m, "requester_side")),
                swapLine(o(m, "counterpart_side")),
            ),
            code = o(m, "requester_side")?.let { t(it, "code") },
            note = if (t(m, "state") == "REQUESTED") s[K.inboxSwapWaitsColleague] else null,
            reason = t(m, "decision_reason"),
        ))
    }

    /**
     * Returns null for an absent side; missing fields in a present side become empty strings.
     */
    private fun swapSide(obj: JsonObject?) = obj?.let {
        SwapSideView(t(it, "code").orEmpty(), name(it, "employee_name").orEmpty(), Format.dateIso(t(it, "date"), s))
    }

    /**
     * Gives "date · name" for one side; a null side is dropped by the caller's `listOfNotNull`.
     */
    private fun swapLine(obj: JsonObject?) = obj?.let {
        Format.dotLine(listOf(Format.dateIso(t(it, "date"), s), name(it, "employee_name")))
    }

    /** Stored Arabic check names rendered in the viewer's language; an
     * unknown one shows verbatim. */
    private fun check(stored: String): String = when (stored) {
        "مسؤول الشفت محفوظ" -> s[K.swapCheckInCharge]
        "التوازن المهني محفوظ" -> s[K.swapCheckSkillMix]
        "التغطية محفوظة" -> s[K.swapCheckCoverage]
        "المهلة كافية" -> s[K.swapCheckLeadTime]
        "لا ساعات إضافية" -> s[K.swapCheckHours]
        "فترات الراحة سليمة للطرفين" -> s[K.swapCheckRest]
        "المهارات مطابقة" -> s[K.swapCheckSkills]
        else -> stored
    }

    /**
     * Approving and rejecting share one endpoint pattern; only the last path segment differs.
     */
    suspend fun decideSwap(id: String, approve: Boolean, reason: String?): Answer = try {
        api.post("/swap-requests/$id/${if (approve) "approve" else "reject"}", reason?.let { buildJsonObject { put("reason", it) } })
        Answer(true, s[if (approve) K.swapApprovedDone else K.swapRejectedDone], close = true)
    } catch (e: CancellationException) {
        // Unlike cover and in-roster decisions, a domain failure here also asks for a detail
        // reload, so the view refreshes after the server refuses the swap.
        throw e
    } catch (e: Throwable) { Answer(false, failureText(e, s), close = e is Failure.Domain, forbidden = e is Failure.Forbidden) }

    // -- Cover offers.

    private fun coverOf(c: JsonObject): CoverCase {
        // The name is kept so that the accepted step of the cover chain can reuse it.
        val who = name(c, "employee_name").orEmpty()
        return CoverCase(
            offerId = t(c, "offer_id") ?: "",
            code = t(c, "shift_code") ?: "",
            name = who, date = Format.dateIso(t(c, "shift_date"), s),
            chain = s.fill(K.coverChainAccepted, "name" to who),
        )
    }

    /**
     * Approving a cover posts to "confirm" and rejecting posts to "reject"; an optional reason
     * goes in the body.
     */
    suspend fun decideCover(offerId: String, approve: Boolean, reason: String?): Answer = try {
        api.post("/coverage-offers/$offerId/${if (approve) "confirm" else "reject"}", reason?.let { buildJsonObject { put("reason", it) } })
        Answer(true, s[if (approve) K.coverApprovedToast else K.coverRejectedToast], close = true)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation is not reported as a failed decision.
        throw e
    } catch (e: Throwable) { Answer(false, failureText(e, s), forbidden = e is Failure.Forbidden) }

    // -- In-roster flags.

    /** A decided flag shows the facts card; a pending one the full case. */
    internal fun inRosterOf(m: JsonObject): HeadRequestView {
        // Missing name and id become empty strings rather than nulls.
        val who = name(m, "employee_name").orEmpty()
        val rosterId = t(m, "id").orEmpty()
        // Any kind other than "OFF" shows the work label.
        val kindLabel = s[if (t(m, "kind") == "OFF") K.inRosterKindOff else K.inRosterKindWork]
        // Only the first day is shown, even for a flag that has a range.
        val day = Format.dateIso(t(m, "date_from"), s)
        // Any state other than PENDING shows read-only facts, with its tab found through ROSTER;
        // for example, "ACCEPTED" gives Approved.
        if (t(m, "state") != "PENDING")
            return HeadRequestView(facts = FactsView(
                status = bucket(ROSTER, t(m, "state"))?.let(::filterLabel),
                tone = tone(bucket(ROSTER, t(m, "state"))),
                who = who, lines = listOf(kindLabel, day),
                reason = t(m, "decision_reason"),
            ))
        // the impact's shift code wins; without one, the request's own
        val impact = o(m, "impact")
        // The flag can be approved only when an impact exists and marks it allowed, and the impact
        // error shows only when there is no impact.
        return HeadRequestView(inRoster = InRosterCase(
            id = rosterId, who = who, kindLabel = kindLabel, day = day,
            shift = impact?.let { t(it, "shift_code") } ?: t(m, "shift_code"),
            shiftWindow = impact?.let { Format.shiftTime(clock(t(it, "start_time")), clock(t(it, "end_time")), on(it, "is_overnight"), s) },
            note = t(m, "note")?.takeIf { it.isNotEmpty() }, impact = impact?.let { inRosterViewOf(it, s) },
            impactError = if (impact == null) said(m, s, "impact_error") else null,
            allowed = impact != null && on(impact, "allowed"),
        ))
    }

    /**
     * In-roster decisions post to the temporary-constraints accept or reject path rather than the
     * in-roster path.
     */
    suspend fun decideInRoster(id: String, approve: Boolean, reason: String?): Answer = try {
        api.post("/temporary-constraints/$id/${if (approve) "accept" else "reject"}", reason?.let { buildJsonObject { put("reason", it) } })
        Answer(true, s[if (approve) K.inRosterApprovedToast else K.inRosterRejectedToast], close = true)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation propagates instead of becoming a failed answer.
        throw e
    } catch (e: Throwable) { Answer(false, failureText(e, s), forbidden = e is Failure.Forbidden) }

    /** Dialog title for a kind. */
    fun title(kind: String): String = kindLabel(kind)

    /** Tap-depth document link — delegates to [Requests.fileUrl]. */
    suspend fun fileUrl(id: String): Pair<String?, String?> =
        Requests(session, s).fileUrl(id)

    companion object {
        const val DECIDED_CAP = 30

        // The Progress tab spans two leave states joined by a comma; list queries send them as one
        // value, and `bucket` splits them back.
        internal val LEAVE = mapOf(InboxFilter.Progress to "SUBMITTED,UNDER_REVIEW", InboxFilter.Approved to "APPROVED", InboxFilter.Rejected to "REJECTED")
        // Each swap tab spans two states, so peer-declined swaps appear under Rejected alongside
        // manager rejections.
        private val SWAP = mapOf(InboxFilter.Progress to "REQUESTED,PEER_ACCEPTED", InboxFilter.Approved to "MANAGER_APPROVED,COMPLETED", InboxFilter.Rejected to "MANAGER_REJECTED,PEER_DECLINED")
        // Join requests, covers and in-roster flags use these single state names per tab.
        internal val PLAIN = mapOf(InboxFilter.Progress to "PENDING", InboxFilter.Approved to "APPROVED", InboxFilter.Rejected to "REJECTED")
        /** States of temporary constraints and in-roster flags per tab. */
        internal val ROSTER = mapOf(InboxFilter.Progress to "PENDING", InboxFilter.Approved to "ACCEPTED", InboxFilter.Rejected to "REJECTED")

        /** The tab whose comma-separated state list holds [state]. */
        private fun bucket(states: Map<InboxFilter, String>, state: String?) =
            states.entries.firstOrNull { state in it.value.split(",") }?.key
    }
}
