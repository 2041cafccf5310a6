/*
 * Builds the signed-in employee's request screens from server JSON: inbox cards for leave, swap
 * and roster requests, plus detail views for a leave, a swap and a coverage offer. Public suspend
 * readers fetch through the session's ApiClient and hand each JsonObject to a pure internal mapper
 * (card, leaveView, swapView, offerView), which turns wire states into localized Status, Step and
 * label values through s. Action methods post a command and fold every outcome except coroutine
 * cancellation into an Answer. The only state is read live from the session, so the caller's
 * identity and permissions always reflect the current principal.
 */
package net.zalledor.shared.requests

import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.roundToInt
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.daysUntil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** The signed-in employee's leave, swap, roster and coverage-offer requests, read into view models. */
class Requests(private val session: Session, private val s: Strings) {

    /**
     * A getter rather than a stored value, so every call uses whatever client the session holds at
     * that moment.
     */
    internal val api: ApiClient get() = session.api
    /**
     * Null when nobody is signed in or the principal has no employee id. Comparisons with it are
     * always guarded by `me != null`, because a null `me` would otherwise equal a missing JSON
     * field and wrongly mark the user as requester or peer.
     */
    private val me: String? get() = session.current.principal?.employeeId

    /**
     * With no principal the safe call yields null, and `== true` turns that into false.
     */
    fun can(permission: String): Boolean = session.current.principal?.can(permission) == true

    /**
     * Fetches the three request kinds concurrently and merges them into one feed, newest first.
     * Each item is keyed by the first ten characters of its first present timestamp, so plain
     * string comparison orders ISO days correctly. Ties on the same day sort by kind name: leave,
     * roster, swap. Items with no date get an empty key and sink to the end. A failure other than
     * Forbidden in one fetch fails the coroutineScope, which cancels the other two.
     */
    @Throws(Failure::class, CancellationException::class)
    suspend fun mine(filter: InboxFilter): List<RequestCardView> = coroutineScope {
        // Leave and swap lists are filtered on the server by a comma-joined state list from the
        // companion maps, capped at 100 rows.
        val leave = async {
            kind {
                rows(api.get(
                    "/leave-requests",
                    query = mapOf("mine" to "true", "page_size" to "100", "state" to LEAVE_STATES.getValue(filter)),
                ))
            }
        }
        val swaps = async {
            kind {
                rows(api.get(
                    "/swap-requests",
                    query = mapOf("mine" to "true", "page_size" to "100", "state" to SWAP_STATES.getValue(filter)),
                ))
            }
        }
        // The roster endpoint takes no query, so its state filter is applied on the client after
        // the fetch. A body that is not an array counts as empty.
        val roster = async {
            kind {
                (api.get("/employees/me/roster-requests") as? JsonArray ?: JsonArray(emptyList()))
                    .mapNotNull { it as? JsonObject }
            }
        }
        ((leave.await().map { Triple("leave", day(it.str("created_at") ?: it.str("submitted_at") ?: it.str("date_from")), it) } +
            swaps.await().map { Triple("swap", day(it.str("created_at") ?: it.str("shift_date")), it) } +
            roster.await().filter { it.str("state") == ROSTER_STATES.getValue(filter) }
                .map { Triple("roster", day(it.str("created_at")), it) }))
            .sortedWith(compareByDescending<Triple<String, String, JsonObject>> { it.second }.thenBy { it.first })
            .map { card(it.first, it.third) }
    }

    /** Tab ids in order. Users who can generate schedules get no "Next" tab. */
    fun tabs(): List<Pair<RequestTab, String>> = listOfNotNull(
        RequestTab.Leave to s.get(K.leaveTitle),
        RequestTab.Swaps to s.get(K.swapLabel),
        if (!can("schedule.generate")) RequestTab.Next to s.get(K.nextRosterTab) else null,
    )

    /** Filter buckets; `null` = all. */
    fun buckets(): List<Pair<InboxFilter?, String>> = listOf(
        null to s.get(K.requestsFilterAll),
        InboxFilter.Progress to s.get(K.underReview),
        InboxFilter.Approved to s.get(K.leaveApproved),
        InboxFilter.Rejected to s.get(K.leaveRejected),
    )

    /**
     * The same three sources as mine, one per tab, without the Forbidden fallback, so a refused
     * read throws to the caller.
     */
    @Throws(Failure::class, CancellationException::class)
    suspend fun tab(tab: RequestTab, bucket: InboxFilter?): List<RequestCardView> = when (tab) {
        RequestTab.Leave -> rows(api.get(
            "/leave-requests",
            query = buildMap {
                put("mine", "true")
                put("page_size", "100")
                // A null bucket omits the state parameter entirely, so the server returns every
                // state.
                if (bucket != null) put("state", LEAVE_STATES.getValue(bucket))
            },
        )).map { card("leave", it) }
        RequestTab.Swaps -> rows(api.get(
            "/swap-requests",
            query = buildMap {
                put("mine", "true")
                put("page_size", "100")
                if (bucket != null) put("state", SWAP_STATES.getValue(bucket))
            },
        )).map { card("swap", it) }
        // Here a null bucket keeps every roster row; otherwise a row must equal the single roster
        // state for that bucket.
        RequestTab.Next -> (api.get("/employees/me/roster-requests") as? JsonArray ?: JsonArray(emptyList()))
            .mapNotNull { it as? JsonObject }
            .filter { bucket == null || it.str("state") == ROSTER_STATES.getValue(bucket) }
            .map { card("roster", it) }
    }

    /** Empty-state title and body for a tab and bucket. */
    fun tabEmpty(tab: RequestTab, bucket: InboxFilter?): Pair<String, String?> = when {
        // Any chosen bucket takes priority over the tab, so all tabs share one "nothing in this
        // status" message when filtered.
        bucket != null -> s.get(K.noRequestsInStatus) to s.get(K.noRequestsInStatusBody)
        tab == RequestTab.Leave -> s.get(K.leaveEmpty) to null
        tab == RequestTab.Swaps -> s.get(K.swapEmpty) to null
        else -> s.get(K.nextRosterEmpty) to s.get(K.nextRosterEmptyBody)
    }

    /**
     * Counts leave requests sent back to the user. It reuses the in-progress query, which already
     * includes RETURNED, then keeps only rows in that exact state.
     */
    suspend fun returnedCount(): Int = try {
        rows(api.get("/leave-requests", query = mapOf(
            "mine" to "true", "page_size" to "100", "state" to LEAVE_STATES.getValue(InboxFilter.Progress),
        ))).count { it.str("state") == "RETURNED" }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the caller's coroutine still stops; every other error makes
        // the badge count 0 instead of failing the screen.
        throw e
    } catch (e: Throwable) {
        0
    }

    fun emptyLine(filter: InboxFilter): String = when (filter) {
        InboxFilter.Progress -> s.get(K.inboxEmptyProgress)
        InboxFilter.Approved -> s.get(K.inboxEmptyApproved)
        InboxFilter.Rejected -> s.get(K.inboxEmptyRejected)
    }

    fun filterLabel(filter: InboxFilter): String = when (filter) {
        InboxFilter.Progress -> s.get(K.inboxFilterProgress)
        InboxFilter.Approved -> s.get(K.adminFilterApproved)
        InboxFilter.Rejected -> s.get(K.adminFilterRejected)
    }

    /**
     * Maps one row to a card according to kind: "leave", "swap", and anything else as a roster
     * request. Missing id or state become empty strings, which fall through to each branch's
     * default status.
     */
    internal fun card(kind: String, r: JsonObject): RequestCardView {
        val id = r.str("id").orEmpty()
        val state = r.str("state").orEmpty()
        return if (kind == "leave") {
            val status = leaveStatus(state)
            // Only RETURNED leaves are flagged, so the card can signal that the user must adjust
            // and resubmit.
            val adjust = state == "RETURNED"
            RequestCardView(
                kind, id,
                title = r.name("leave_type_name") ?: s.get(K.requestLeave),
                status = status,
                returned = adjust,
                dates = Format.dateRangeIso(r.str("date_from"), r.str("date_to"), s),
                code = null,
                lines = listOf(s.fill(K.leaveSpanDays, "count" to (r.num("total_days")?.toInt() ?: 0))),
                rejection = null, canWithdraw = false, route = "/leave/detail/$id",
            )
        } else if (kind == "swap") {
            // The requester sees the counterpart's name, the counterpart sees the requester's.
            val mine = me != null && me == r.str("requester_employee_id")
            // Date and shift code are shown only as a pair. If either shift_date or shift_code is
            // missing, both are left null.
            val swapCode = r.str("shift_code")
            RequestCardView(
                kind, id,
                title = s.get(if (r.str("swap_type") == "GIVEAWAY") K.swapGiveaway else K.swapTitle),
                status = swapStatus(state, awaitsMe(r)),
                returned = false,
                dates = r.str("shift_date")?.takeIf { swapCode != null }?.let { Format.dateIso(it, s) },
                code = swapCode?.takeIf { r.str("shift_date") != null },
                lines = listOfNotNull(
                    r.name(if (mine) "counterpart_name" else "requester_name"),
                    r.str("invalidation_reason")?.takeIf { state == "INVALIDATED" },
                ),
                rejection = null, canWithdraw = false,
                route = "/swap/status/$id",
            )
        } else {
            // A missing or non-array attachments field counts as zero photos, and then no photo
            // line is added.
            val n = (r["attachments"] as? JsonArray)?.size ?: 0
            // Known kinds get localized labels; an unknown kind is shown as its raw server text.
            val kindText = when (r.str("kind")) {
                "WORK" -> s.get(K.reqKindShift)
                "OFF" -> s.get(K.dayOffRequest)
                "AVOID" -> s.get(K.requestKindAvoid)
                else -> r.str("kind").orEmpty()
            }
            // Roster states other than ACCEPTED, REJECTED and WITHDRAWN, PENDING included, show as
            // a pending warning.
            RequestCardView(
                kind, id, title = kindText,
                status = when (state) {
                    "ACCEPTED" -> Status(s.get(K.requestStateAccepted), Tone.Good)
                    "REJECTED" -> Status(s.get(K.requestStateRejected), Tone.Bad)
                    "WITHDRAWN" -> Status(s.get(K.requestStateWithdrawn), Tone.Neutral)
                    else -> Status(s.get(K.requestStatePending), Tone.Warn)
                },
                returned = false,
                dates = Format.dateRangeIso(r.str("date_from"), r.str("date_to"), s),
                code = r.str("shift_code"),
                lines = listOfNotNull(
                    r.str("note")?.takeIf { it.isNotEmpty() },
                    if (n > 0) s.fill(K.requestPhotoCount, "count" to n) else null,
                ),
                rejection = r.str("decision_reason")?.takeIf { it.isNotEmpty() && state == "REJECTED" },
                canWithdraw = state == "PENDING", route = null,
            )
        }
    }

    /**
     * Withdrawing goes through answer, so success carries the withdrawn toast and failure carries
     * the error text.
     */
    suspend fun withdrawRoster(id: String): Answer = answer(s.get(K.requestWithdrawn)) {
        api.post("/employees/me/roster-requests/$id/withdraw")
    }

    @Throws(Failure::class, CancellationException::class)
    suspend fun leave(id: String): LeaveDetailView = leaveView(api.get("/leave-requests/$id") as JsonObject)

    /**
     * Builds the leave detail, including a fixed three-step timeline: submitted, review or
     * returned, and decision.
     */
    internal fun leaveView(r: JsonObject): LeaveDetailView {
        val state = r.str("state").orEmpty()
        val returned = state == "RETURNED"
        // For a returned leave, decided_at is the time it was sent back, so it goes on the middle
        // step and the decision step stays "not yet".
        val back = if (returned) stamp(r.str("decided_at")) else null
        // For a leave that is not returned, the same decided_at belongs on the decision step; if
        // it is missing, the step shows the not-yet text.
        val decided = stamp(r.str("decided_at").takeIf { !returned })
        val steps = listOf(
            s.get(K.leaveStepSubmitted),
            s.get(if (returned) K.leaveStepReturned else K.leaveStepReview),
            s.get(K.leaveStepDecision),
        )
        // Example: an approved leave reads submitted stamp, null, decided stamp. A returned leave
        // reads submitted stamp, return stamp, not-yet text.
        val at = listOf(stamp(r.str("submitted_at")), back, decided ?: s.get(K.leaveStepNotYet))
        // The index of the reached step. Example: UNDER_REVIEW gives 1, so steps 0 and 1 count as
        // done and step 1 is marked current. Final states give 2, so all three are done and none
        // is current, since the current flag needs an index below 2.
        val current = when (state) {
            "APPROVED" -> 2; "REJECTED" -> 2; "RETURNED" -> 1; "UNDER_REVIEW" -> 1; else -> 0
        }
        val impact = r["impact_snapshot"] as? JsonObject
        return LeaveDetailView(
            title = r.name("leave_type_name") ?: s.get(K.requestLeave),
            status = leaveStatus(state),
            dates = Format.dateRangeIso(r.str("date_from"), r.str("date_to"), s),
            days = s.fill(K.leaveSpanDays, "count" to (r.num("total_days")?.toInt() ?: 0)),
            note = r.str("reason")?.takeIf { it.isNotEmpty() },
            reasonLabel = r.str("decision_reason")?.takeIf { it.isNotEmpty() }?.let {
                s.get(if (state == "REJECTED") K.leaveRejectedReason else K.leaveRejectionReason)
            },
            reason = r.str("decision_reason")?.takeIf { it.isNotEmpty() },
            rejected = state == "REJECTED",
            files = fileRefsOf(r["files"], true, true),
            steps = List(3) { i ->
                Step(steps[i], at[i], i <= current, i == current && current < 2, false,
                    steps[i] + " · " + when {
                        // The check order lets the current marker win over "done" for the step
                        // that is both.
                        i == current && current < 2 -> s.get(K.timelineCurrent)
                        i <= current -> s.get(K.timelineDone)
                        else -> s.get(K.timelineNotStarted)
                    })
            },
            impactSummary = impact?.str(if (s.isArabic) "summary_ar" else "summary_en"),
            impactCount = impact?.let {
                // Shown only when an impact snapshot exists; a missing count reads as 0 shifts.
                s.fill(K.shiftsCount, "count" to (it.num("affected_shifts")?.toInt() ?: 0))
            },
            returned = returned,
            canCancel = state in setOf("SUBMITTED", "UNDER_REVIEW", "RETURNED"),
            editRoute = if (returned) "/leave/new?returned=${r.str("id").orEmpty()}" else null,
            returnedHint = if (returned) s.get(K.leaveReturnedHint) else null,
            review = reviewTrigger(state, "leave"),
        )
    }

    /**
     * Forbidden gets its own message; any other failure shows the generic failure text. The third
     * Answer argument is true only on success.
     */
    suspend fun cancelLeave(id: String): Answer = try {
        api.post("/leave-requests/$id/cancel"); Answer(true, s.get(K.leaveCancelled), true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Failure.Forbidden) {
        Answer(false, s.get(K.leaveForbidden))
    } catch (e: Throwable) {
        Answer(false, e.failureText(s))
    }

    /** Resolves a file id to a download URL, or to an error text. */
    suspend fun fileUrl(id: String): Pair<String?, String?> = try {
        // The server returns a relative url, which is appended to the client's base URL. The pair
        // holds either the URL or an error text.
        val file = api.get("/files/$id/url") as JsonObject
        api.baseUrl + file.str("url").orEmpty() to null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Failure.Forbidden) {
        null to s.get(K.leaveAttachmentRestricted)
    } catch (e: Throwable) {
        null to e.failureText(s)
    }

    /** Review prompt trigger for an approved leave or swap; null otherwise. */
    fun reviewTrigger(state: String?, kind: String): String? = when {
        // Only these final approved states produce a trigger, so a pending or rejected request
        // never prompts.
        kind == "leave" && state == "APPROVED" -> "leave_approved"
        kind == "swap" && (state == "MANAGER_APPROVED" || state == "COMPLETED") -> "swap_approved"
        else -> null
    }

    @Throws(Failure::class, CancellationException::class)
    suspend fun swap(id: String): SwapStatusView = swapView(api.get("/swap-requests/$id") as JsonObject)

    /**
     * Builds the swap detail from the viewer's point of view. left is always the requester's
     * side and right the counterpart's side; only the labels change depending on whether the
     * viewer is the requester.
     */
    internal fun swapView(w: JsonObject): SwapStatusView {
        val state = w.str("state").orEmpty()
        val requesterShift = w["requester_side"] as? JsonObject
        val counterpartShift = w["counterpart_side"] as? JsonObject
        val mine = me != null && me == w.str("requester_employee_id")
        val iThePeer = me != null && me == w.str("counterpart_employee_id")

        // Names come from the top-level field first, falling back to the name inside the matching
        // side object.
        val requesterName = w.name("requester_name") ?: requesterShift?.let { it.name("employee_name") }
        val counterpartName = w.name("counterpart_name") ?: counterpartShift?.let { it.name("employee_name") }

        // REQUESTED and PEER_ACCEPTED are the only open states. They drive the decide-by line, the
        // "who takes whose shift" note and whether cancelling is offered.
        val awaiting = state == "REQUESTED" || state == "PEER_ACCEPTED"
        return SwapStatusView(
            title = s.get(K.swapTitle),
            status = swapStatus(state, awaitsMe(w)),
            decideBy = w.str("decide_by")?.takeIf { awaiting }?.let {
                s.fill(K.swapDecideBy, "day" to Format.dateIso(it, s))
            },
            left = swapSide(
                name = if (mine) s.get(K.swapYourShift)
                    else requesterName ?: s.get(K.swapColleagueGeneric),
                side = requesterShift, note = null,
            ),
            right = swapSide(
                name = if (mine) counterpartName ?: s.get(K.swapColleagueGeneric)
                    else s.get(K.swapYourShift),
                side = counterpartShift,
                note = if (awaiting) s.get(if (mine) K.swapTakesYourShift else K.swapYouTakeShift) else null,
            ),
            steps = swapSteps(w, state, iThePeer),
            canRespond = iThePeer && state == "REQUESTED",
            canCancel = mine && awaiting,
            review = reviewTrigger(state, "swap"),
        )
    }

    /**
     * As in card, the shift code appears only when the side also has a date.
     */
    private fun swapSide(name: String, side: JsonObject?, note: String?) = SwapSide(
        name, side?.str("date")?.let { Format.dateIso(it, s) },
        side?.str("code")?.takeIf { side.str("date") != null },
        side?.name("shift_name"), note,
    )

    /** Four-step swap timeline: rules check, peer reply, head decision, roster update. */
    private fun swapSteps(w: JsonObject, state: String, iThePeer: Boolean): List<Step> {
        val responded = w.str("peer_responded_at") != null
        // upTo is how many steps count as reached (i < upTo), current is the highlighted index (-1
        // for none), and halt marks a flow that stopped early. Example: PEER_ACCEPTED gives (2, 2,
        // false), so the rules and peer steps are reached and the head step is current.
        val (upTo, current, halt) = when (state) {
            "REQUESTED" -> Triple(1, 1, false)
            "PEER_ACCEPTED" -> Triple(2, 2, false)
            "COMPLETED", "MANAGER_APPROVED" -> Triple(4, -1, false)
            "PEER_DECLINED" -> Triple(1, -1, true)
            "MANAGER_REJECTED" -> Triple(2, -1, true)
            "INVALIDATED", "EXPIRED" -> Triple(if (responded) 2 else 1, -1, true)
            else -> Triple(1, -1, true)
        }
        // A stopped step is flagged only when halt and ended are both true. A state that reaches
        // the else branch without being listed here is halted but shows no stopped step.
        val ended = state in setOf("PEER_DECLINED", "MANAGER_REJECTED", "CANCELLED", "INVALIDATED", "EXPIRED")
        val swapWhen = stamp(w.str("peer_responded_at"))
        val decided = stamp(w.str("decided_at"))

        // Non-Arabic readers get the English reason first; the plain column is the fallback.
        fun said(v: String?) = v?.trim()?.takeIf { it.isNotEmpty() }
        // The text explaining why the flow stopped, attached to the stopped step. A manager
        // rejection with a blank reason gets none.
        val breaks = when (state) {
            "PEER_DECLINED" -> said(w.str("peer_response_note")) ?: s.get(K.notifNoReason)
            "MANAGER_REJECTED" -> said(w.str("decision_reason"))
            "INVALIDATED" -> said(if (!s.isArabic) w.str("invalidation_reason_en") else null) ?: said(w.str("invalidation_reason"))
            "EXPIRED" -> s.get(K.swapLapsedWhy)
            else -> null
        }

        // Appends the stop reason to the note of the step at upTo. Example: MANAGER_REJECTED with
        // reason "x" gives upTo 2, so the head step's note becomes the decided stamp and "x"
        // joined by dotLine. Other steps keep their plain note.
        val sub = { at: Int, value: String? -> if (halt && ended && at == upTo) breaks?.let { Format.dotLine(listOf(value, it)) } ?: value else value }
        // The rules step always shows as passed with the request stamp. The peer step's label
        // depends on whether the viewer is the peer and whether a reply exists. The head step
        // shows a waiting text only while the flow is not halted.
        val labels = listOf(
            s.get(K.swapStepRules) to Format.dotLine(listOf(stamp(w.str("requested_at")), s.get(K.swapStepRulesPassed))),
            (when {
                iThePeer && responded -> s.get(K.swapStepYouReplied)
                iThePeer -> s.get(K.swapAwaitingYou)
                responded -> s.get(K.swapStepPeerReplied)
                else -> s.get(K.swapStepAwaitingPeer)
            }) to sub(1, swapWhen),
            s.get(K.swapStepHead) to sub(2, decided ?: if (!halt) s.get(K.swapStepHeadWait) else null),
            s.get(K.swapStepUpdate) to s.get(K.swapStepUpdateWhen),
        )
        // The fifth Step argument marks the step where the flow stopped; it repeats the same
        // condition as sub so the note and the mark always fall on one step.
        return labels.mapIndexed { i, (label, note) ->
            Step(label, note, i < upTo, i == current, halt && ended && i == upTo)
        }
    }

    /**
     * Sends the peer's reply. The server's reply state decides the toast, so an accept that finds
     * the swap invalidated reports that instead of success.
     */
    suspend fun respond(id: String, accept: Boolean, note: String?): Answer = try {
        val body = buildJsonObject {
            put("accept", accept)
            // The note goes only with a decline. It is trimmed and cut to 500 characters; a blank
            // note is sent as JSON null.
            if (!accept) put("note", note?.trim()?.take(500)?.takeIf { it.isNotEmpty() })
        }
        val wire = api.post("/swap-requests/$id/respond", body)
        // The server may answer that the swap was invalidated instead.
        val invalidated = (wire as? JsonObject)?.str("state") == "INVALIDATED"
        Answer(true, s.get(when {
            invalidated -> K.swapInvalidated
            accept -> K.swapAcceptedDone
            else -> K.swapDeclinedDone
        }))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Answer(false, e.failureText(s))
    }

    /**
     * Unlike withdrawRoster, success here also passes close = true.
     */
    suspend fun cancelSwap(id: String): Answer = answer(s.get(K.swapCancelled), close = true) {
        api.post("/swap-requests/$id/cancel")
    }

    /**
     * The else branch covers REQUESTED and any unknown state as waiting. awaitingMe decides
     * whether it reads as waiting on the viewer or on the peer.
     */
    fun swapStatus(state: String, awaitingMe: Boolean): Status = when (state) {
        "PEER_ACCEPTED" -> Status(s.get(K.swapStepHead), Tone.Warn)
        "COMPLETED", "MANAGER_APPROVED" -> Status(s.get(K.swapStateCompleted), Tone.Good)
        "PEER_DECLINED", "MANAGER_REJECTED" -> Status(s.get(K.swapStateRejected), Tone.Bad)
        "INVALIDATED" -> Status(s.get(K.swapInvalidated), Tone.Neutral)
        "EXPIRED" -> Status(s.get(K.swapStateExpired), Tone.Neutral)
        "CANCELLED" -> Status(s.get(K.swapStateCancelled), Tone.Neutral)
        else -> Status(s.get(if (awaitingMe) K.swapAwaitingYou else K.awaitingPeer), Tone.Warn)
    }

    /**
     * True only while the swap is REQUESTED and the viewer is its counterpart.
     */
    private fun awaitsMe(w: JsonObject): Boolean =
        me != null && w.str("state") == "REQUESTED" && me == w.str("counterpart_employee_id")

    @Throws(Failure::class, CancellationException::class)
    suspend fun offer(id: String): OfferView = offerView(api.get("/coverage-offers/$id") as JsonObject)

    /**
     * now can be passed in so the today/tomorrow label is computed against a fixed instant; by
     * default it is the system clock. A missing shift object becomes an empty one, so every shift
     * field falls back.
     */
    internal fun offerView(o: JsonObject, now: Instant = Clock.System.now()): OfferView {
        val shift = o["shift"] as? JsonObject ?: JsonObject(emptyMap())
        val code = shift.str("code").orEmpty()
        val dept = shift.name("department_name").orEmpty()
        val unit = shift.str("unit_name")?.takeIf { it.isNotEmpty() }
        // Hours are rounded to a whole number before filling the template. Example: 7.5 becomes 8.
        // A missing duration gives an empty string.
        val durationBase = shift.num("duration_hours")?.roundToInt()
            ?.let { s.fill(K.homeShiftDuration, "hours" to it) }.orEmpty()
        // The overtime badge appears only when is_overtime is true; counts_as_paid_overtime then
        // picks the paid or unpaid wording.
        val overtime = (o["overtime"] as? JsonObject)
            ?.takeIf { it.bool("is_overtime") == true }
            ?.let { s.get(if (it.bool("counts_as_paid_overtime") == true) K.offerPaidOvertime else K.offerUnpaidOvertime) }
        // The overtime badge joins the hours line.
        val duration = overtime?.let {
            // Example: an hours text plus paid overtime gives "<hours> · <paid overtime>". With no
            // hours text, the badge stands alone.
            if (durationBase.isEmpty()) it else "$durationBase · $it"
        } ?: durationBase

        // Null while the offer is still open.
        val close = closure(o)

        val expiresAt = o.str("expires_at")?.takeIf { it.isNotEmpty() }
        // Today and tomorrow are named before the date.
        val day = Format.parseDay(shift.str("date"))
        // If the shift date can't be parsed, the label falls back to the raw date string, or an
        // empty string.
        val dateLabel = day?.let { d ->
            val base = Format.date(d, s)
            // Today is taken from now's ISO text, which is a UTC instant. A difference of 0 or 1
            // days adds the today or tomorrow prefix; any other difference, including a null one,
            // leaves the plain date.
            Format.parseDay(now.toString())?.daysUntil(d).let {
                when (it) {
                    0 -> "${s.get(K.today)} · $base"
                    1 -> "${s.get(K.tomorrow)} · $base"
                    else -> base
                }
            }
        } ?: shift.str("date").orEmpty()
        // Unit line example: department "A" with unit "B" gives "A · B". No unit gives "A", and a
        // unit without a department gives "B".
        return OfferView(
            code = code,
            place = if (unit == null) dept else if (dept.isNotEmpty()) "$dept · $unit" else unit,
            day = dateLabel,
            time = shift.str("start_time")?.let { st -> shift.str("end_time")?.let { en ->
                Format.shiftTime(st, en, shift.bool("is_overnight") == true, s)
            } },
            hours = duration,
            reasons = (o["reasons"] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { el ->
                val r = el as? JsonObject ?: return@mapNotNull null
                // A WARNING reason is rendered as a caution; otherwise it is a reason why the user
                // fits the shift. Codes not listed here are dropped from the list.
                val warn = r.str("kind") == "WARNING"
                val text = when (r.str("code")) {
                    "QUALIFICATION" -> s.fill(K.offerWhyQualified, "department" to dept)
                    "OVERTIME" -> if (warn) {
                        r.str(if (s.isArabic) "ar" else "en")?.trim()?.takeIf { it.isNotEmpty() } ?: s.get(K.offerWhyOvertime)
                    } else s.get(K.offerWhyNoOvertime)
                    "REST_HOURS" -> s.get(K.offerWhyRest)
                    "AVAILABILITY" -> s.get(if (warn) K.offerWhyAvoidDay else K.offerWhyAvailable)
                    else -> null
                } ?: return@mapNotNull null
                OfferReason(text, warn)
            },
            disclosure = s.fill(K.offerDisclosure, "count" to (o.num("other_recipients_count")?.toInt() ?: 0)),
            then = if (close == null) s.get(if (o.bool("needs_head_approval") == true) K.offerThenApproval else K.offerThenFinal) else null,
            expires = expiresAt?.let {
                // An expiry that fails to parse is dropped rather than failing the view.
                runCatching { Instant.parse(it) }.getOrNull()
                    ?.let { at -> s.fill(K.offerExpiresAt, "when" to Format.stamp(at, s)) }
            },
            closed = close?.first,
            closedGood = close?.second == true,
            nightOff = (o.num("night_off_days")?.toInt() ?: 0).takeIf { it > 0 }
                ?.let { s.fill(K.offerNightOff, "count" to it) },
        )
    }

    /** (notice, positive): null is a live offer. */
    private fun closure(o: JsonObject): Pair<String, Boolean>? {
        // The offer's own state and the state of the open shift it covers are both checked, in the
        // order below.
        val state = o.str("state").orEmpty()
        val shift = o.str("open_shift_state").orEmpty()
        // The first match wins. awaiting_head beats any state, a decline with a reason beats a
        // plain decline, and the offer's own result beats the shift being filled by someone else.
        return when {
            // An accept that still needs head approval counts as a positive closure, so no accept
            // or decline action stays open.
            o.bool("awaiting_head") == true -> Pair(s.get(K.offerAwaitingHead), true)
            state == "CONFIRMED" -> Pair(s.get(K.offerConfirmedClosed), true)
            state == "DECLINED" && !o.str("decision_reason").isNullOrEmpty() ->
                Pair(s.fill(K.offerRejectedClosed, "reason" to o.str("decision_reason")!!), false)
            state == "ACCEPTED" -> Pair(s.get(K.offerClosedAccepted), true)
            state == "DECLINED" -> Pair(s.get(K.offerClosedDeclined), false)
            shift == "FILLED" -> Pair(s.get(K.offerClosedFilled), false)
            state == "EXPIRED" || shift == "EXPIRED" -> Pair(s.get(K.offerClosedExpired), false)
            state == "WITHDRAWN" || shift == "WITHDRAWN" -> Pair(s.get(K.offerClosedWithdrawn), false)
            // Only SENT, with no other condition above matching, leaves the offer live; any
            // unknown state falls to the withdrawn notice.
            state == "SENT" -> null
            else -> Pair(s.get(K.offerClosedWithdrawn), false)
        }
    }

    /**
     * Posts accept or decline. Forbidden and domain refusals are split out so the screen can react
     * to each.
     */
    suspend fun answerOffer(id: String, accept: Boolean): Answer = try {
        val wire = api.post("/coverage-offers/$id/" + if (accept) "accept" else "decline")
        val toast = if (!accept) {
            s.get(K.offerDeclineToast)
        } else {
            // On accept, the reply's awaiting_head flag chooses between the final toast and the
            // "waiting for head approval" toast.
            val awaiting = (wire as? JsonObject)?.bool("awaiting_head") == true
            s.get(if (awaiting) K.offerAcceptedAwaitingToast else K.offerAcceptToast)
        }
        Answer(true, toast, true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Failure.Forbidden) {
        Answer(false, null, forbidden = true)
    } catch (e: Failure.Domain) {
        // A refused accept maps two known codes to localized reasons; a refused decline just shows
        // the server message.
        if (accept) Answer(false, null, refusal = when (e.code) {
            "NOT_ELIGIBLE" -> s.get(K.offerRefusedNotEligible)
            "NO_PUBLISHED_SCHEDULE" -> s.get(K.offerRefusedNoSchedule)
            else -> e.serverMessage }) // Other codes show the server's own message.
        else Answer(false, e.serverMessage)
    } catch (e: Throwable) {
        Answer(false, e.failureText(s))
    }

    /**
     * SUBMITTED and UNDER_REVIEW share the under-review label. An unknown state also uses that
     * label but with a neutral tone instead of a warning.
     */
    private fun leaveStatus(state: String): Status = when (state) {
        "REJECTED" -> Status(s.get(K.leaveRejected), Tone.Bad)
        "RETURNED" -> Status(s.get(K.leaveReturned), Tone.Warn)
        "UNDER_REVIEW" -> Status(s.get(K.underReview), Tone.Warn)
        "SUBMITTED" -> Status(s.get(K.underReview), Tone.Warn)
        "APPROVED" -> Status(s.get(K.leaveApproved), Tone.Good)
        "CANCELLED" -> Status(s.get(K.stCancelled), Tone.Neutral)
        else -> Status(s.get(K.underReview), Tone.Neutral)
    }

    /**
     * Shared wrapper for simple actions. Cancellation is rethrown so coroutine cancellation is not
     * reported as a failed action; every other error becomes a failure Answer with its text.
     */
    private suspend fun answer(toast: String, close: Boolean = false, call: suspend () -> Unit): Answer = try {
        call(); Answer(true, toast, close)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Answer(false, e.failureText(s))
    }

    /**
     * Empty or unparseable timestamps yield null, so timelines show no time instead of throwing.
     */
    private fun stamp(iso: String?) = iso?.takeIf { it.isNotEmpty() }
        ?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { Format.stamp(it, s) }

    /** A list the user may not read comes back empty. */
    internal suspend fun kind(read: suspend () -> List<JsonObject>): List<JsonObject> = try {
        // Only Forbidden is turned into an empty list; other failures still reach the caller of
        // mine.
        read()
    } catch (e: Failure.Forbidden) {
        emptyList()
    }

    /** The objects in a page's `data` array. */
    internal fun rows(page: JsonElement?): List<JsonObject> =
        (((page as? JsonObject)?.get("data") as? JsonArray) ?: emptyList<JsonElement>())
            .filterIsInstance<JsonObject>()

    /**
     * Keeps the first ten characters, the day part of an ISO timestamp, for the sort key in mine.
     * A null becomes an empty string, which sorts after every real day.
     */
    private fun day(iso: String?): String = iso.orEmpty().let { if (it.length > 10) it.substring(0, 10) else it }

    /**
     * Passes the _en, _ar and unsuffixed variants of a field to Format.localizedName.
     */
    private fun JsonObject.name(prefix: String): String? =
        Format.localizedName(str(prefix + "_en"), str(prefix + "_ar"), str(prefix))

    /**
     * Maps each inbox filter to the server state values for that kind of request.
     */
    companion object {
        // Leave and swap values are comma-joined lists sent as one query value. Every filter has
        // an entry, which getValue relies on.
        internal val LEAVE_STATES = mapOf(
            InboxFilter.Progress to "SUBMITTED,UNDER_REVIEW,RETURNED",
            InboxFilter.Approved to "APPROVED",
            InboxFilter.Rejected to "REJECTED",
        )
        // Progress covers both open swap states, so a peer-accepted swap still counts as in
        // progress.
        internal val SWAP_STATES = mapOf(
            InboxFilter.Progress to "REQUESTED,PEER_ACCEPTED",
            InboxFilter.Approved to "MANAGER_APPROVED,COMPLETED",
            InboxFilter.Rejected to "PEER_DECLINED,MANAGER_REJECTED",
        )
        // Roster values are single states because mine and tab compare them with equality on the
        // client.
        private val ROSTER_STATES = mapOf(
            InboxFilter.Progress to "PENDING", InboxFilter.Approved to "ACCEPTED", InboxFilter.Rejected to "REJECTED"
        )
    }
}
