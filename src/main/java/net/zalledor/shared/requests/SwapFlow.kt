/*
 * Builds the text and view models for a shift-swap screen from the session's API client and the
 * `Strings` table. `start` loads one assignment and decides whether a request may be sent.
 * `options` fetches exchange partners and give-away candidates, and turns each row into a
 * `SwapOption` through `option`, `leg` and `reasons`. `request` posts the chosen option and always
 * returns a `SwapSend` unless the coroutine is cancelled. Every label is a getter that reads `s`
 * on each access, so it follows the current string table.
 */
package net.zalledor.shared.requests

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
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
import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.store.Telemetry

/**
 * Shift-swap flow: loads the assignment, lists exchange partners and
 * give-away candidates, and submits the swap request.
 */
class SwapFlow(
    private val session: Session,
    private val s: Strings,
) {
    /**
     * Reads `session.api` on every access instead of holding one client.
     */
    private val api: ApiClient get() = session.api

    val exchangesNote: String get() = s[K.swapExchangesNote]

    val exchangesHeader: String get() = s[K.swapExchangesHeader]

    val noGiveaway: String get() = s[K.swapNoGiveaway]

    val noGiveawayWhy: String get() = s[K.swapNoGiveawayWhy]

    val compatNote: String get() = s[K.swapCompatNote]

    /** The colleague's name, or the anonymous label when the name is blank. */
    fun shown(o: SwapOption): String =
        o.name.ifEmpty { s[K.swapCandidateAnon] }

    val giveawaysHeader: String get() = s[K.swapGiveawaysHeader]

    val seeExchanges: String get() = s[K.swapSeeExchanges]

    val chooseColleague: String get() = s[K.swapChooseColleague]

    val chooseExchange: String get() = s[K.swapChooseExchange]

    val youTakeInReturn: String get() = s[K.swapYouTakeInReturn]

    val recommended: String get() = s[K.recommended]

    val compatTitle: String get() = s[K.swapCompatTitle]

    val send: String get() = s[K.swapSend]

    val showAlternatives: String get() = s[K.swapShowAlternatives]

    val chooseOther: String get() = s[K.nurseRosterChooseOther]

    /** The screen title, naming the colleague when one is given. */
    fun title(withName: String?): String =
        withName?.let { s.fill(K.nurseRosterSwapTitle, "name" to it) }
            ?: s[K.swapTitle]

    /** The candidates title, naming the colleague when one is given. */
    fun candidatesTitle(withName: String?): String =
        withName?.let { s.fill(K.nurseRosterSwapTitle, "name" to it) }
            ?: s[K.swapCandidates]

    /** Loads the assignment; requesting a swap needs the `swap.request` permission. */
    @Throws(Failure::class, CancellationException::class)
    suspend fun start(assignmentId: String): SwapStart {
        val a = api.get("/assignments/$assignmentId") as JsonObject
        val note = a.str("swap_note_ar")
        // Is false when there is no principal, because a null `can` result fails the `== true`
        // check.
        val canRequest = session.current.principal?.can("swap.request") == true
        val title = s[K.swapYourShift]
        val your = leg(a)
        val explainer = s[K.swapExplainer]
        val approval = s[K.swapApprovalChain]
        // The request is enabled only when the user holds the permission and the server's
        // `can_request_swap` is true; a missing flag counts as false.
        return SwapStart(
            title,
            your,
            explainer,
            note,
            approval,
            canRequest && a.bool("can_request_swap") == true,
            if (canRequest) {
                // With the permission, the server note wins and the generic unavailable text is
                // the fallback. Without it, the forbidden text is used whatever the note says.
                note ?: s[K.swapUnavailable]
            } else {
                s[K.swapForbidden]
            },
        )
    }

    val deadlineLabel: String get() = s[K.swapDeadline]

    val approvalLabel: String get() = s[K.swapApprovalNeeded]

    val showCandidates: String get() = s[K.swapShowCandidates]

    @Throws(Failure::class, CancellationException::class)
    suspend fun options(assignmentId: String, withEmployeeId: String?, withName: String?): SwapOptions = coroutineScope {
        // No query parameters are sent when no colleague is given.
        val scope = withEmployeeId?.let { mapOf("with" to it) } ?: emptyMap()
        // Both requests start before either is awaited, so they run together. A failure in one
        // cancels the other inside `coroutineScope`, and the error reaches the caller. A non-array
        // response becomes an empty list, and non-object elements are dropped.
        val counterparts = async {
            (api.get("/assignments/$assignmentId/swap-exchanges", scope) as? JsonArray).orEmpty()
                .filterIsInstance<JsonObject>()
        }
        val candidates = async {
            (api.get("/assignments/$assignmentId/swap-candidates", scope) as? JsonArray).orEmpty()
                .filterIsInstance<JsonObject>()
        }
        val e = counterparts.await().map { option(it, exchange = true) }
        val c = candidates.await().map { option(it, exchange = false) }
        // The empty-state header and its reason are set only when both lists are empty. Otherwise
        // both stay null.
        val empty = e.isEmpty() && c.isEmpty()
        SwapOptions(
            e,
            c,
            if (!empty) {
                null
            } else {
                // Names the colleague when `withName` is given, otherwise uses the generic
                // no-options text.
                withName?.let { n -> s.fill(K.nurseRosterNoSwapWith, "name" to n) }
                    ?: s[K.swapNoOptions]
            },
            if (empty) s[K.swapNoOptionsWhy] else null,
            c.takeIf { it.isNotEmpty() }?.let {
                // Counts only give-away candidates. For example, 2 exchanges and 3 candidates give
                // a count of 3, while zero candidates give null.
                s.fill(K.swapCandCount, "count" to it.size)
            },
        )
    }

    /** One listed colleague; exchange rows also carry the colleague's own shift. */
    internal fun option(o: JsonObject, exchange: Boolean): SwapOption {
        // A missing localized name becomes an empty string; `shown` later swaps in the anonymous
        // label.
        val name = Format.localizedName(o.str("display_name_en"), o.str("display_name_ar"), o.str("display_name")).orEmpty()
        val employeeId = o.str("employee_id").orEmpty()
        // An empty name gives "?" as the initial.
        val initials = name.firstOrNull()?.toString() ?: "?"
        val reasons = reasons(o["reasons"] as? JsonArray, null)
        // Give-away rows never carry a counterpart assignment or shift, even if the JSON has them.
        val counterpartAssignmentId = if (exchange) o.str("counterpart_assignment_id") else null
        val counterpart = if (exchange) (o["counterpart_shift"] as? JsonObject)?.let { sh -> leg(sh) } else null
        return SwapOption(
            employeeId,
            name,
            initials,
            reasons,
            counterpartAssignmentId,
            counterpart,
        )
    }

    /**
     * Reason lines in the UI language, falling back to Arabic. A non-null [kind]
     * replaces each row's own `kind`.
     */
    private fun reasons(a: JsonArray?, kind: String?): List<SwapReason> =
        a.orEmpty().filterIsInstance<JsonObject>().map {
            // Text comes from the UI language first, then Arabic, then an empty string.
            SwapReason(
                it.str(if (s.isArabic) "ar" else "en") ?: it.str("ar").orEmpty(),
                kind ?: it.str("kind").orEmpty(),
            )
        }

    /** A shift as a readable leg. */
    private fun leg(o: JsonObject): SwapLeg {
        val code = o.str("code").orEmpty()
        // Known shift codes map to a localized label, and unknown codes are shown as they are.
        val label = ScheduleFeed.CODE_KEYS[code]?.let { s[it] } ?: code
        val start = o.str("start_time")
        val end = o.str("end_time")
        // The time text is set only when both start and end are present.
        return SwapLeg(
            code,
            Format.dateIso(o.str("date"), s),
            if (start != null && end != null) {
                "$label ${Format.shiftTime(start, end, o.bool("is_overnight") == true, s)}"
            } else {
                null
            },
        )
    }

    val confirmSubmit: String get() = s[K.swapConfirmSubmit]

    fun confirmTitle(exchange: Boolean): String =
        s[if (exchange) K.swapExchangeConfirmTitle else K.swapConfirmTitle]

    /**
     * An empty name falls back to the "this colleague" text, the same as in `gives` and `takes`.
     */
    fun confirmBody(name: String): String =
        s.fill(K.swapConfirmBody, "name" to name.ifEmpty { s[K.swapThisColleague] })

    fun gives(name: String): String =
        s.fill(K.swapExchangeGives, "name" to name.ifEmpty { s[K.swapThisColleague] })

    fun takes(name: String): String =
        s.fill(K.swapExchangeTakes, "name" to name.ifEmpty { s[K.swapThisColleague] })

    /**
     * Errors are mapped to a `SwapSend` carrying text instead of being thrown.
     */
    suspend fun request(assignmentId: String, option: SwapOption): SwapSend = try {
        val body = buildJsonObject {
            put("assignment_id", assignmentId)
            put("counterpart_employee_id", option.employeeId)
            // Only exchange options carry a counterpart assignment, so only exchange requests send
            // this field.
            option.counterpartAssignmentId?.let { put("counterpart_assignment_id", it) }
        }
        val result = api.post("/swap-requests", body) as JsonObject
        // Recorded only after the post succeeds; nothing is recorded when `Telemetry.current` is
        // null.
        Telemetry.current?.feature("swap_requested")
        SwapSend(
            result.str("id"),
            s[K.swapSent],
            null,
            emptyList(),
            null,
        )
    } catch (c: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation is not turned into error text. This
        // catch must stay ahead of the `Throwable` catch.
        throw c
    } catch (d: Failure.Domain) {
        if (d.code == "SWAP_NOT_VALID") {
            // Every violation is tagged `BLOCKING`, whatever kind the server gave it.
            val rs = reasons(d.details["violations"] as? JsonArray, "BLOCKING")
            // With no violations, the stale text is shown along with the server's message. With
            // violations, the rules-refused text and the reason list are shown without the
            // server's message.
            SwapSend(
                null,
                null,
                s[if (rs.isEmpty()) K.swapStale else K.swapRulesRefused],
                rs,
                if (rs.isEmpty()) d.serverMessage else null,
            )
        } else {
            // Other domain errors show only the server's message.
            SwapSend(null, d.serverMessage, null, emptyList(), null)
        }
    } catch (t: Throwable) {
        // Any other failure is turned into text by `failureText`.
        SwapSend(null, failureText(t, s), null, emptyList(), null)
    }
}
