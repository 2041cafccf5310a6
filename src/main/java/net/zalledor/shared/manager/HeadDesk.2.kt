/*
 * Turns one department's JSON into display models for the head's desk and sends the head's two
 * actions, making a nurse the shift lead and offering a short-staffed shift to chosen nurses. The
 * suspend reads fetch through the session's API and pass the JSON to internal mappers (urgentOf,
 * dutyOf, staffLeaveOf). Those mappers do no I/O, and the date they use comes from the injected
 * `today` provider, so a test can run them on fixed input and a fixed day. Each built model keeps
 * its source object as `raw`. makeLead reads the schedule and version ids from a card's raw, and
 * candidates and offer read the slot from an urgent item's raw. The write methods report the
 * outcome as an Answer instead of throwing, but they always rethrow coroutine cancellation.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.messaging.shiftStatus
import net.zalledor.shared.requests.Answer

/**
 * Reads and maps what the head's desk shows: the work that needs a decision, the staffing
 * of the shifts on duty, and who is off work and when they return.
 */
class HeadDesk(
    private val session: Session,
    private val s: Strings,
    private val today: () -> LocalDate,
) {
    /**
     * Takes today's date from the system clock in the default time zone. The primary constructor
     * accepts a provider instead, so the date can be pinned.
     */
    constructor(session: Session, s: Strings) : this(
        session, s, { Clock.System.todayIn(TimeZone.currentSystemDefault()) },
    )

    /**
     * This is a getter, so each call reads session.api at that moment. No value is captured at
     * construction.
     */
    private val api get() = session.api

    /** The department whose desk this is, read from what was signed in. */
    val dept: String? get() = session.current.principal?.departmentFor("schedule.generate")

    /** The same, for the leave-review permission. */
    val leaveDept: String? get() = session.current.principal?.departmentFor("leave.review")

    /**
     * Only used to add the "you" mark to staff rows. Each row's id is turned into a string with
     * orEmpty, so a null here never matches any row.
     */
    private val me: String? get() = session.current.principal?.employeeId

    /** Everything the head needs answered, as the endpoint lists it. */
    suspend fun urgent(dept: String): List<UrgentView> =
        api.get("/departments/$dept/urgent").objects().map(::urgentOf)

    /**
     * Picks the title, subtitle, tint, route and flags from `kind`. Any kind that is not one of
     * the three named ones falls into the generic waiting-request layout.
     */
    internal fun urgentOf(item: JsonObject): UrgentView {
        // Defaults to an empty string so the request routes below can still be built when the item
        // has no id.
        val id = item.t("id").orEmpty()
        val kind = item.t("kind")
        // Items without an id are keyed by their slot instead. For example, SHORT_STAFFED with
        // shift_id 7 and date X gives "SHORT_STAFFED-7-X", while an item with id 5 of kind
        // SWAP_DUE gives "SWAP_DUE-5".
        val key = "$kind-" + (item.t("id") ?: "${item.t("shift_id")}-${item.t("date")}")
        return when (kind) {
            "SHORT_STAFFED" -> {
                // Whether an offer exists decides two arguments. With an offer, the offer text is
                // shown and the boolean after it is false. With no offer object, the text is null
                // and that boolean is true.
                val offer = item.o("offer")
                UrgentView(
                    key, shortTitle(item),
                    Format.dateIso(item.t("date"), s),
                    Tint.bad, item.t("shift_code").orEmpty(),
                    short(item),
                    if (offer != null) offerText(offer) else null,
                    offer == null,
                    null,
                    item,
                )
            }
            "SWAP_DUE" -> {
                // The counterpart is optional. The subtitle shows the requester alone, or
                // "requester – counterpart" when a counterpart name is present.
                val counterpart = item.urgentName("counterpart_name")
                UrgentView(
                    key,
                    s.fill(
                        K.homeHeadSwapDue,
                        "date" to Format.dateIso(item.t("decide_by"), s),
                    ),
                    if (counterpart.isEmpty()) item.urgentName("requester_name")
                    else item.urgentName("requester_name") + " – " + counterpart,
                    Tint.warn, null, null, null, false, "/m/request/swap/$id", item,
                )
            }
            "EMERGENCY_LEAVE" -> UrgentView(
                key,
                s.get(K.homeHeadEmergencyLeave),
                Format.dotLine(listOf(
                    person(item),
                    item.urgentName("leave_type_name"),
                    Format.dateRangeIso(item.t("date_from"), item.t("date_to"), s),
                )),
                Tint.bad, null, null, null, false, "/m/request/leave/$id", item,
            )
            else -> {
                // The request_kind picks both the label and the route. Unknown or missing kinds
                // fall back to the roster label and the temporary-roster route. A COVER item
                // routes by offer_id when it has one, otherwise by the item id.
                val (label, route) = when (item.t("request_kind")) {
                    "COVER" -> s.get(K.homeHeadReqCover) to
                        "/m/request/cover/${item.t("offer_id") ?: id}"
                    "JOIN" -> s.get(K.homeHeadReqJoin) to "/m/join-requests"
                    "LEAVE" -> s.get(K.homeHeadReqLeave) to "/m/request/leave/$id"
                    "SWAP" -> s.get(K.homeHeadReqSwap) to "/m/request/swap/$id"
                    else -> s.get(K.homeHeadReqRoster) to "/m/roster/temporary"
                }
                // The subtitle pairs the waiting label with how long ago waiting_since was. The
                // route is passed through HeadRoster.openable before it is stored.
                UrgentView(
                    key,
                    Format.dotLine(listOf(label, person(item))),
                    Format.dotLine(listOf(
                        s.get(K.homeHeadWaiting),
                        Format.ago(item.t("waiting_since"), s),
                    )),
                    Tint.neutral, null, null, null, false, HeadRoster.openable(route), item,
                )
            }
        }
    }

    /**
     * Returns an empty string instead of null, so callers can join names and test them with
     * isEmpty.
     */
    private fun JsonObject.urgentName(field: String) = name(field).orEmpty()

    /** A person's name: the English field, then the plain one, then the Arabic one. */
    private fun person(row: JsonObject, field: String = "name"): String =
        row.t("${field}_en")?.ifEmpty { null } ?: row.t(field)?.ifEmpty { null }
            ?: row.t("${field}_ar").orEmpty()

    /**
     * Any accepted count above zero wins outright. Otherwise the outstanding count is shown, with
     * a missing count read as 0. For example, accepted 0 and offered_count 3 gives the "offer out"
     * text with count 3, then the waiting text.
     */
    private fun offerText(offer: JsonObject): String {
        if ((offer.i("accepted") ?: 0) > 0) return s.get(K.onDutyOfferAccepted)
        val out = offer.i("offered_count") ?: 0
        return Format.dotLine(listOf(
            s.fill(K.onDutyOfferOut, "count" to out),
            s.get(K.onDutyOfferWaiting),
        ))
    }

    /**
     * The title is the experience-only one only when the missing list is non-empty and has no
     * HEADCOUNT entry. An empty list, or any HEADCOUNT entry, uses the "short by" text instead,
     * with `missing` defaulting to 1. So [EXPERIENCE] gives the experience title, and [HEADCOUNT,
     * EXPERIENCE] gives the count title.
     */
    fun shortTitle(gap: JsonObject): String {
        val missing = gap.rows("missing_requirements")
        val onlyExperience = missing.isNotEmpty() && missing.none { it.t("kind") == "HEADCOUNT" }
        if (onlyExperience) return s.get(K.homeHeadShortOnExperience)
        return s.fill(
            K.homeHeadShortBy, "count" to (gap.i("missing") ?: 1),
        )
    }

    /**
     * Each missing requirement becomes a sentence through gapSentence. Sentences that come back
     * empty are dropped, so the list can be shorter than missing_requirements.
     */
    private fun short(item: JsonObject): ShortView {
        val code = item.t("shift_code").orEmpty()
        return ShortView(
            code,
            Format.dotLine(listOf(shiftLabel(s, code), Format.dateIso(item.t("date"), s))),
            shortTitle(item),
            item.o("offer")?.let(::offerText),
            item.rows("missing_requirements").map { gapSentence(s, item, it) }.filter { it.isNotEmpty() },
        )
    }

    /** The pending-request count, read from the inbox-count endpoint; 0 when it cannot be read. */
    suspend fun waiting(dept: String): Int =
        try {
            (api.get("/departments/$dept/inbox-count") as JsonObject).i("total") ?: 0
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of reporting 0.
            throw e
        } catch (e: Throwable) {
            // Any other failure also yields 0, including a response that is not an object (the
            // cast throws). That means a failed read looks the same as an empty inbox.
            0
        }

    /** The on-duty board for the department. */
    suspend fun duty(dept: String): HeadDuty =
        dutyOf(api.get("/departments/$dept/on-duty") as JsonObject)

    /**
     * The now and next cards always exist, falling back to their empty text. The previous card
     * exists only when the key is present at all. Otherwise it is null, so "no previous slot"
     * stays distinct from an empty previous card.
     */
    internal fun dutyOf(d: JsonObject) = HeadDuty(
        card(d.o("now"), s.get(K.homeHeadNow), s.get(K.homeHeadNoneNow), current = true),
        card(d.o("next"), s.get(K.homeHeadNext), s.get(K.homeHeadNoneNext), current = false),
        if (d.containsKey("previous"))
            card(d.o("previous"), s.get(K.homeHeadPrevious),
                s.get(K.homeHeadNonePrevious), current = false)
        else null,
    )

    /**
     * Builds one side of the board. Empty fields are "" or null, never missing.
     */
    private fun card(
        side: JsonObject?, heading: String, empty: String, current: Boolean,
    ): HeadDutyCard {
        // A placeholder card carries only the heading, the empty text and `current`. Its raw is
        // null, so makeLead on it fails at once without a request.
        if (side == null) return HeadDutyCard(
            heading, empty, current, null, "", null, null, null, "", emptyList(), null, null, "", null,
        )
        // A missing shift becomes an empty object, so the reads below yield nothing instead of
        // failing. In that case the code is "" and the name falls back to that code.
        val shift = side.o("shift") ?: JsonObject(emptyMap())
        val code = shift.t("code").orEmpty()
        val shiftName = shift.name() ?: code
        val staff = side.rows("staff")
        // The server's count wins. The length of the staff list is used only when no count is
        // given.
        val count = side.i("count") ?: staff.size
        // A card is live only when the schedule id, the current version id and the shift template
        // id are all present. These are the values makeLead posts, so canMakeLead stays false for
        // every member when any of them is missing.
        val live = side.t("schedule_id") != null &&
            side.t("current_version_id") != null &&
            shift.t("shift_template_id") != null
        val handoverIn = side.o("handover_in")
        val handoverAuthor = handoverIn?.o("author")
        // Uses the edit time when present, otherwise the creation time. A missing or unparsable
        // stamp just drops the time from handoverBy.
        val handoverAt = handoverIn?.t("updated_at") ?: handoverIn?.t("created_at")
        val handoverInstant = handoverAt?.let {
            // runCatching keeps one malformed timestamp from failing the whole board. It becomes
            // null instead.
            runCatching { Instant.parse(it) }.getOrNull()
        }
        return HeadDutyCard(
            heading = heading,
            empty = empty,
            current = current,
            code = code,
            title = Format.dotLine(
                listOf(shiftName, Format.dateIso(shift.t("date"), s))
            ),
            time = if (shift.t("start_time") != null && shift.t("end_time") != null)
                Format.shiftTime(
                    shift.t("start_time").clock(), shift.t("end_time").clock(),
                    shift.on("is_overnight"), s,
                )
            else null,
            inCharge = side.cardLeader("in_charge"),
            secondInCharge = side.cardLeader("second_in_charge"),
            countLabel = s.fill(K.rosterNurses, "count" to count),
            members = staff.map { row ->
                val id = row.t("employee_id").orEmpty()
                // The current lead gets the lead mark and is never offered as a new lead
                // (canMakeLead needs !lead).
                val lead = row.on("is_in_charge")
                val second = row.on("is_second_in_charge")
                // The marks are joined in a fixed order: you, lead, second. For example, your own
                // row as lead shows "you · lead". A row with no marks gets null, not an empty
                // string.
                DutyMember(
                    employeeId = id,
                    name = row.name().orEmpty(),
                    tags = listOfNotNull(
                        if (id == me) s.get(K.rosterYou) else null,
                        if (lead) s.get(K.rosterLeadMark) else null,
                        if (second) s.get(K.secondInCharge) else null,
                    ).let { if (it.isEmpty()) null else Format.dotLine(it) },
                    lead = lead,
                    photoUrl = row.t("photo_url"),
                    canMakeLead = live && !lead,
                    route = HeadRoster.openable("/m/employee/$id"),
                )
            },
            handoverBy = handoverIn?.let { Format.dotLine(listOf(
                handoverAuthor?.name(),
                handoverInstant?.let { Format.stamp(it, s) },
            ))},
            handover = handoverIn?.t("body"),
            folded = Format.dotLine(listOf(s.fill(K.rosterNurses, "count" to count), shiftName)),
            history = (handoverIn?.rows("history") ?: emptyList()).map { row ->
                val at = row.t("updated_at") ?: row.t("created_at")
                // Each history entry parses its own stamp the same way as the handover. A missing
                // author or body becomes an empty string.
                HandoverVersion(
                    author = row.o("author")?.name().orEmpty(),
                    stamp = at?.let { stamp ->
                        runCatching { Instant.parse(stamp) }.getOrNull()
                            ?.let { Format.stamp(it, s) }
                    },
                    body = row.t("body").orEmpty(),
                )
            },
            startsAt = shift.t("starts_at")?.let {
                // startsAt and endsAt feed status(). Either one is null when absent or unparsable.
                runCatching { Instant.parse(it) }.getOrNull()
            },
            endsAt = shift.t("ends_at")?.let {
                runCatching { Instant.parse(it) }.getOrNull()
            },
            raw = side,
        )
    }

    /**
     * A leader object counts only if it has an employee_id. If the id is present but there is no
     * name, the result is "" rather than null.
     */
    private fun JsonObject.cardLeader(field: String): String? =
        o(field)?.takeIf { it.t("employee_id") != null }?.let { it.name().orEmpty() }

    /**
     * Uses the live wall clock, not the `today` provider, so repeated calls can return different
     * statuses for the same card.
     */
    fun status(card: HeadDutyCard): String? =
        shiftStatus(s, card.startsAt, card.endsAt, Clock.System.now())

    /**
     * Anything starting with "http" (https too) is kept as it is. Any other value is appended to
     * the API base URL, so "/p/1" becomes baseUrl + "/p/1".
     */
    fun photoAddress(url: String) =
        if (url.startsWith("http")) url else session.api.baseUrl + url

    fun makeLeadBody(m: DutyMember): String =
        s.fill(K.onDutyMakeLeadBody, "name" to m.name)

    /**
     * Make this nurse the lead for the card's shift — a SET_IN_CHARGE change against the
     * version the card shows.
     */
    suspend fun makeLead(card: HeadDutyCard, m: DutyMember, reason: String): Answer {
        // A placeholder card has no raw, so this returns the generic error and posts nothing.
        val raw = card.raw ?: return Answer(false, s.get(K.errorGeneric))
        val shift = raw.o("shift") ?: JsonObject(emptyMap())
        // Posts a new schedule version with a single SET_IN_CHARGE change. expected_version_id is
        // the version the card was built from, which ties the change to the roster the head saw.
        return try {
            api.post(
                "/schedules/${raw.t("schedule_id")}/versions",
                buildJsonObject {
                    putJsonArray("changes") {
                        add(buildJsonObject {
                            put("kind", "SET_IN_CHARGE")
                            put("employee_id", m.employeeId)
                            put("shift_date", shift.t("date"))
                            put("shift_template_id", shift.t("shift_template_id"))
                        })
                    }
                    put("reason", reason)
                    put("expected_version_id", raw.t("current_version_id"))
                },
            )
            // The response body is ignored. Success only means the post did not throw.
            Answer(true, s.get(K.onDutyMakeLeadDone))
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into a failed Answer.
            throw e
        } catch (e: Throwable) {
            // A STALE_VERSION domain code gets the roster-moved text. Every other failure uses
            // failureText, and forbidden is set only for Failure.Forbidden.
            Answer(
                false,
                if (e is Failure.Domain && e.code == "STALE_VERSION")
                    s.get(K.onDutyRosterMoved) else failureText(e, s),
                forbidden = e is Failure.Forbidden,
            )
        }
    }

    // ---- Staff coverage ----

    private fun slot(item: UrgentView) =
        "on=${item.raw.t("date")}&shift_template_id=${item.raw.t("shift_id")}"

    /**
     * The slot comes from the item's raw date and shift_id, each sent as "" when missing. Each
     * reason is read in Arabic or English, following the strings; reasons without that language
     * are dropped.
     */
    suspend fun candidates(dept: String, item: UrgentView): List<Candidate> =
        api.get("/departments/$dept/coverage/candidates", mapOf(
            "on" to item.raw.t("date").orEmpty(),
            "shift_template_id" to item.raw.t("shift_id").orEmpty(),
        )).objects().map { row ->
            val reasons = row["reasons"].objects()
                .mapNotNull { it.t(if (s.isArabic) "ar" else "en") }
            // Recommended nurses get the recommended label first. After it come at most two
            // reasons, so the line holds up to three parts.
            val recommended = row.on("recommended")
            Candidate(
                employeeId = row.t("employee_id").orEmpty(),
                name = row.name("display_name").orEmpty(),
                line = Format.dotLine(
                    listOfNotNull(
                        if (recommended) s.get(K.onDutyRecommended) else null,
                    ) + reasons.take(2),
                ),
                recommended = recommended,
                photoUrl = row.t("photo_url"),
            )
        }

    /**
     * Uses the item's stored shift code and the raw date, the same slot that candidates and offer
     * query.
     */
    fun substituteHeader(item: UrgentView) = Format.dotLine(listOf(
        shiftLabel(s, item.shiftCode),
        Format.dateIso(item.raw.t("date"), s),
    ))

    fun sendLabel(count: Int) = s.fill(K.onDutySend, "count" to count)

    /**
     * Offer the short-staffed shift to the chosen nurses. An offer that is already out
     * counts as done.
     */
    suspend fun offer(dept: String, item: UrgentView, ids: List<String>): Answer {
        // The slot goes in the query string through slot(), and the chosen nurse ids go in the
        // body. An empty id list is still posted.
        return try {
            api.post("/departments/$dept/coverage/offer?${slot(item)}", buildJsonObject {
                putJsonArray("employee_ids") {
                    ids.forEach { add(JsonPrimitive(it)) }
                }
            })
            // On success the answer is marked closed, and the text counts the ids that were sent.
            Answer(
                true,
                s.fill(K.onDutySent, "count" to ids.size),
                close = true,
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // COVERAGE_ALREADY_OFFERED is reported as a closed success with no message. Every
            // other failure carries failureText and the forbidden flag.
            if (e is Failure.Domain && e.code == "COVERAGE_ALREADY_OFFERED") Answer(true, null, close = true)
            else Answer(false, failureText(e, s), forbidden = e is Failure.Forbidden)
        }
    }

    // ---- Who is off work ----

    /** Leave requests overlapping yesterday through [STAFF_LEAVE_DAYS] days ahead, grouped for the board. */
    suspend fun staffLeave(dept: String): StaffLeaveBoard {
        // Read once, so the query window and the grouping use the same day. For day D, the window
        // runs from D−1 to D+60 and covers approved, submitted and under-review requests, with a
        // page size of 200.
        val now = today()
        val page = api.get(
            "/leave-requests",
            mapOf(
                "department_id" to dept,
                "state" to "APPROVED,SUBMITTED,UNDER_REVIEW",
                "overlaps_from" to now.minus(DatePeriod(days = 1)).toString(),
                "overlaps_to" to now.plus(DatePeriod(days = STAFF_LEAVE_DAYS)).toString(),
                "page_size" to "200",
            ),
        )
        return staffLeaveOf(page.listRows(), now)
    }

    /** Head desk tile number — `null` when it could not be read. */
    suspend fun staffLeaveCount(dept: String): Int? =
        try {
            // Builds the whole board only to take its count. Unlike waiting, this returns null on
            // failure, so a failed read stays distinct from zero.
            staffLeave(dept).count
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }

    private fun staffLeaveDay(obj: JsonObject, field: String): LocalDate? =
        Format.parseDay(obj.t(field))

    /**
     * Every state other than APPROVED counts as pending, including a missing state.
     */
    private fun staffLeavePending(obj: JsonObject): Boolean =
        obj.t("state") != "APPROVED"

    /**
     * Groups the requests: off right now, starting within the next 7 days, and further out.
     * Within a group pending approvals come first; the current group then orders by soonest
     * return; otherwise the API order stands.
     */
    internal fun staffLeaveOf(rows: List<JsonObject>, now: LocalDate): StaffLeaveBoard {
        val current = mutableListOf<JsonObject>()
        val upcoming = mutableListOf<JsonObject>()
        val later = mutableListOf<JsonObject>()
        for (obj in rows) {
            val from = staffLeaveDay(obj, "date_from")
            // A missing or unparsable date_from counts as 0 days away, so that request lands in
            // the current group.
            val daysAway = if (from != null) now.daysUntil(from) else 0
            when {
                // Requests that started today or earlier are current, those 1–7 days away are
                // upcoming, and the rest are later. For example, with now on day 10, a start on
                // day 13 is 3 away (upcoming) and a start on day 18 is 8 away (later).
                daysAway <= 0 -> current.add(obj)
                daysAway <= 7 -> upcoming.add(obj)
                else -> later.add(obj)
            }
        }
        // All three groups are joined only for the counts below. The list has the same size as
        // rows.
        val all = current + upcoming + later
        val approved = all.count { !staffLeavePending(it) }
        val awaiting = all.size - approved
        // Each count adds its part only when it is above zero, so a board with no pending requests
        // has no awaiting part.
        val summaryLine = Format.dotLine(
            listOf(
                if (approved > 0)
                    s.fill(K.staffLeaveApprovedCount, "count" to approved)
                else null,
                if (awaiting > 0)
                    s.fill(K.staffLeaveAwaitingCount, "count" to awaiting)
                else null,
            ),
        )
        // Empty groups are dropped, so the board shows between zero and three groups, always in
        // the order today, week, later.
        val groups = listOf(
            StaffLeaveGroup(
                s.get(K.sectionToday),
                staffLeaveOrdered(current, byReturn = true).map { staffLeaveView(now, it) },
            ),
            StaffLeaveGroup(
                s.get(K.staffLeaveGroupWeek),
                staffLeaveOrdered(upcoming, byReturn = false).map { staffLeaveView(now, it) },
            ),
            StaffLeaveGroup(
                s.get(K.staffLeaveGroupLater),
                staffLeaveOrdered(later, byReturn = false).map { staffLeaveView(now, it) },
            ),
        ).filter { it.rows.isNotEmpty() }
        // The total is every fetched row, approved and pending alike.
        return StaffLeaveBoard(summaryLine, groups, all.size)
    }

    /**
     * Sorts on each row's index with a comparator, so ties keep the API order explicitly.
     */
    private fun staffLeaveOrdered(rows: List<JsonObject>, byReturn: Boolean): List<JsonObject> =
        rows.withIndex()
            // Pending approvals first; when ordering by return, soonest return next (unknown last).
            .sortedWith { a, b ->
                val pa = staffLeavePending(a.value)
                val pb = staffLeavePending(b.value)
                // The pending flag decides first, whatever the return dates are.
                if (pa != pb) return@sortedWith if (pa) -1 else 1
                if (byReturn) {
                    val ra = staffLeaveDay(a.value, "returns_on")
                    val rb = staffLeaveDay(b.value, "returns_on")
                    // Return dates only matter when byReturn is set. A known date sorts before an
                    // unknown one. For example, approved rows returning on day 5, unknown and day
                    // 3, plus one pending row, sort as pending, day 3, day 5, unknown.
                    if (ra != rb) {
                        if (ra == null) return@sortedWith 1
                        if (rb == null) return@sortedWith -1
                        return@sortedWith ra.compareTo(rb)
                    }
                }
                // The final tiebreak is the original position.
                a.index.compareTo(b.index)
            }
            .map { it.value }

    private fun staffLeaveView(today: LocalDate, obj: JsonObject): StaffLeaveView {
        // A missing start is treated as today, which matches how staffLeaveOf groups such rows.
        val start = staffLeaveDay(obj, "date_from") ?: today
        val returns = staffLeaveDay(obj, "returns_on")
        // Recomputed here from the same start day, so this agrees with the row's group. Current
        // rows get "returns", and the others get "starts".
        val onLeaveNow = today.daysUntil(start) <= 0
        return StaffLeaveView(
            id = obj.t("id").orEmpty(),
            name = person(obj, "employee_name"),
            pending = staffLeavePending(obj),
            state = s.get(
                if (staffLeavePending(obj)) K.staffLeavePendingApproval
                else K.leaveApproved,
            ),
            code = obj.t("leave_type_code").orEmpty(),
            typeName = obj.said(s, "leave_type_name"),
            range = Format.dateRangeIso(
                obj.t("date_from"), obj.t("date_to"), s,
            ),
            // The date is wrapped in a left-to-right isolate so it reads correctly in Arabic text.
            back = returns?.let {
                // Wraps the date in Unicode left-to-right isolate marks (U+2066 … U+2069).
                s.fill(K.staffLeaveBackOn, "date" to "\u2066${Format.date(it, s)}\u2069")
            } ?: s.get(K.staffLeaveReturnUnknown),
            line = Format.dotLine(listOf(
                obj.i("total_days")?.let { s.fill(K.daysCount, "count" to it) },
                if (onLeaveNow) {
                    // For a request that is on now with no known return, the returns part is null
                    // and is left out of the line. For example, today day 10 and returns_on day 14
                    // gives 4 days.
                    returns?.let { s.fill(K.staffLeaveReturns, "days" to today.daysUntil(it)) }
                } else {
                    // For a request that is not on yet, the day count is always positive here. For
                    // example, today day 10 and start day 12 gives 2.
                    s.fill(K.staffLeaveStarts, "days" to today.daysUntil(start))
                },
            )),
        )
    }

    /**
     * The 7-day cut between the week and later groups is fixed in staffLeaveOf and does not depend
     * on this window.
     */
    companion object {
        /** How many days ahead the staff-leave board reads. */
        const val STAFF_LEAVE_DAYS = 60
    }
}
