/*
 * Turns a department's coverage data from the API into view models and runs the manager's coverage
 * actions against the same client. Reads (load, periods, candidates) return parsed rows and let
 * Failure escape to the caller. Actions (offer, acceptGap, decideCover) never throw except on
 * cancellation: they fold success or failure into an Answer, through send or inline. Gap carries
 * the raw iso date, shift id and accepted offer ids, which the actions later send back to the
 * server. Every call reads the API client from the session at the moment it runs.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/**
 * Coverage logic for one department.
 *
 * Reads the two coverage reports (uncovered gaps and at-risk gaps) for a
 * department plus the period rail, and carries out every coverage action:
 * query the candidate ladder and send offers, resolve a gap by accepting partial
 * coverage, and approve or reject an employee's self-arranged cover.
 *
 * All user-facing text comes from [Strings]; dates format through [Format].
 */
class Coverage(private val session: Session, private val s: Strings) {

    /**
     * Re-read from the session on every access, so each call uses whatever client the session
     * holds at that moment.
     */
    private val api: ApiClient get() = session.api

    // ── Reads ──────────────────────────────────────────────────────────

    /** Load the coverage picture for one department and one (optional) period. */
    @Throws(Failure::class)
    suspend fun load(dept: String, period: String?): CoverageView {
        // With no period the query is empty, and the server's own default period decides what
        // comes back.
        val query = period?.let { mapOf("period" to it) } ?: emptyMap()
        // The response must be a JSON object; other JSON shapes fail the cast instead of being
        // parsed.
        val d = api.get("/departments/$dept/coverage", query) as JsonObject
        return viewOf(dept = dept, d = d)
    }

    /**
     * Pure mapping with no network call, so a decoded payload can be turned into a view directly.
     */
    internal fun viewOf(dept: String, d: JsonObject): CoverageView {
        val published = d.on("published")
        val periodStart = d.t("period_start")

        // Both reports share the same gap shape, so one mapper serves both lists and their order
        // is kept as sent.
        val uncovered = d.rows("uncovered").map { gap(it) }
        val atRisk = d.rows("at_risk").map { gap(it) }

        // Self-arranged cover can be approved only in the department the
        // principal manages coverage for.
        val canApprove = session.current.principal
            ?.departmentFor("coverage.manage") == dept

        // range exists only when period_start does; period_end is passed through even if
        // absent.
        return CoverageView(
            published = published,
            periodStart = periodStart,
            uncovered = uncovered,
            atRisk = atRisk,
            canManage = canApprove,
            range = periodStart?.let {
                // The range label is built from the raw start and end strings.
                Format.dateRangeIso(it, d.t("period_end"), s)
            },
        )
    }

    /**
     * The id joins date and shift id with a slash, e.g. date D and shift 7 give "D/7", so one
     * shift on one day maps to one gap.
     */
    private fun gap(g: JsonObject) = Gap(
        key = "${g.t("date")}/${g.t("shift_id")}",
        date = Format.dateIso(g.t("date"), s),
        code = g.t("shift_code"),
        sentence = gapSentence(s, g),
        chain = g.o("chain")?.let { chain ->
            chain.rows("offers")
                .filter { it.t("state") != "CONFIRMED" }
                .mapNotNull { o ->
                    val name = o.name("display_name") ?: ""
                    // CONFIRMED offers were filtered out above, and any state not matched here
                    // yields null and is dropped by mapNotNull. Only ACCEPTED lines carry an offer
                    // id, which is what decideCover later needs; every other state shows text
                    // only.
                    when (o.t("state")) {
                        "SENT" -> ChainLine(
                            Format.dotLine(listOf(
                                s.fill(K.coverChainOffered, "name" to name),
                                Format.ago(o.t("sent_at"), s),
                            )),
                            null,
                        )
                        "ACCEPTED" -> ChainLine(
                            s.fill(K.coverChainAccepted, "name" to name),
                            o.t("offer_id"),
                        )
                        "DECLINED" -> {
                            // A non-empty decision_reason turns the line into the rejected text
                            // quoting that reason; a missing or empty one falls back to the plain
                            // declined text.
                            val msg = o.t("decision_reason")?.takeIf { it.isNotEmpty() }?.let { rawReason ->
                                s.fill(K.coverChainRejected, "name" to name, "reason" to rawReason)
                            } ?: s.fill(
                                K.coverChainDeclined,
                                "name" to name,
                            )
                            // Declined or rejected lines carry no offer id, so no decision can be
                            // made on them.
                            ChainLine(msg, null)
                        }
                        "EXPIRED" -> ChainLine(
                            s.fill(K.coverChainExpired, "name" to name),
                            null,
                        )
                        "WITHDRAWN" -> ChainLine(
                            s.fill(K.coverChainWithdrawn, "name" to name),
                            null,
                        )
                        else -> null
                    }
                }
        } ?: emptyList(),
        nobody = g.o("chain")?.on("nobody") == true,
        closest = g.o("chain")?.said(s, "closest"),
        iso = g.t("date") ?: "",
        shiftId = g.t("shift_id") ?: "",
    )

    /** The period rail: published and closed schedules, in reverse server order. */
    @Throws(Failure::class)
    suspend fun periods(dept: String): List<PeriodRow> {
        // Both states go in one comma-separated parameter, and at most 100 schedules are asked for
        // in a single page.
        val d = api.get(
            "/schedules",
            mapOf(
                "department_id" to dept,
                "state" to "PUBLISHED,CLOSED",
                "page_size" to "100",
            ),
        )
        // The list is reversed before mapping, so the rail shows the server's last row first.
        return d.listRows().reversed().map { schedule ->
            PeriodRow(
                start = schedule.t("period_start") ?: "",
                range = Format.dateRangeIso(schedule.t("period_start"), schedule.t("period_end"), s),
                state = scheduleStateLabel(s, schedule.t("state")),
                published = schedule.t("state") == "PUBLISHED",
            )
        }
    }

    /** Candidate ladder for one gap, emergency candidates included. */
    @Throws(Failure::class)
    suspend fun candidates(dept: String, gap: Gap): List<CoverCandidate> {
        // emergency=true asks the server to include emergency candidates in the ladder.
        val data = api.get(
            "/departments/$dept/coverage/candidates",
            mapOf(
                "on" to gap.iso,
                "shift_template_id" to gap.shiftId,
                "emergency" to "true",
            ),
        )
        // The display name falls back to the employee id, and to an empty string if both are
        // missing.
        return data.objects().map { c ->
            CoverCandidate(
                employeeId = c.t("employee_id") ?: "",
                name = c.name("display_name") ?: c.t("employee_id") ?: "",
                recommended = c.on("recommended"),
                reasons = c.rows("reasons").map { r ->
                    val text = r.t(if (s.isArabic) "ar" else "en")
                        ?: r.t("ar")
                        ?: r.t("en")
                        ?: ""
                    // A reason with no kind is treated as POSITIVE.
                    val kind = r.t("kind") ?: "POSITIVE"
                    ExplainReason(text, kind)
                },
                photoUrl = c.t("photo_url"),
            )
        }
    }

    // ── Actions ────────────────────────────────────────────────────────

    /** Sends one cover offer to the employee the manager picked. */
    suspend fun offer(dept: String, gap: Gap, employeeId: String): OfferOutcome =
        try {
            // The gap's date and shift id are interpolated into the path as-is; they are not
            // passed through a query map like the reads.
            api.post(
                "/departments/$dept/coverage/offer?on=${gap.iso}&shift_template_id=${gap.shiftId}",
                buildJsonObject {
                    // The body always names exactly one employee, wrapped in an array.
                    putJsonArray("employee_ids") { add(JsonPrimitive(employeeId)) }
                },
            )
            // Success always reports a count of one, matching the single id sent.
            OfferOutcome(
                Answer(ok = true, toast = s.fill(K.offerSent, "count" to "1")),
                waiting = true,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates instead of
            // becoming a failed answer.
            throw e
        } catch (e: Throwable) {
            // An existing offer counts as not ok but carries no text, and still asks for a refresh
            // so the screen picks up the offer already made.
            if (e is Failure.Domain && e.code == "COVERAGE_ALREADY_OFFERED") {
                // Already offered: nothing to report, just refresh.
                OfferOutcome(Answer(ok = false, toast = null), waiting = true)
            } else {
                // Other failures leave the view as it is and flag Forbidden separately so the
                // caller can react to it.
                OfferOutcome(
                    Answer(ok = false, toast = failureText(e, s), forbidden = e is Failure.Forbidden),
                    waiting = false,
                )
            }
        }

    /** Resolves a gap by accepting its partial coverage as-is, with a reason. */
    suspend fun acceptGap(dept: String, gap: Gap, reason: String): Answer =
        send {
            // The response body is ignored; only a thrown failure changes the outcome, and send
            // converts it.
            api.post(
                "/departments/$dept/coverage/accept-gap",
                buildJsonObject {
                    put("on", gap.iso)
                    put("shift_template_id", gap.shiftId)
                    put("reason", reason)
                },
            )
            // This text is returned only if the post above did not throw.
            s.get(K.decisionSaved)
        }

    /**
     * Confirms or rejects an employee's accepted self-arranged cover.
     * [reason] is sent only when given.
     */
    suspend fun decideCover(offerId: String, approve: Boolean, reason: String?): Answer =
        send {
            // The approve flag picks the confirm or reject endpoint, and a null reason means no
            // body is sent at all.
            api.post(
                "/coverage-offers/$offerId/${if (approve) "confirm" else "reject"}",
                reason?.let { buildJsonObject { put("reason", it) } },
            )
            // The toast matches the endpoint that was called.
            s.get(
                if (approve) K.coverApprovedToast else K.coverRejectedToast
            )
        }

    // ── Photos ─────────────────────────────────────────────────────────

    /**
     * Turn a candidate's `photo_url` into something the loader can fetch: an
     * absolute URL passes through untouched, a relative path is joined onto
     * the API's base URL.
     */
    fun photoAddress(url: String): String =
        if (url.startsWith("http")) url else "${session.api.baseUrl}$url"

    // ── private ────────────────────────────────────────────────────────

    /** Runs [block] and turns its text or its failure into an [Answer]. */
    private suspend fun send(block: suspend () -> String): Answer =
        try {
            // The block runs inside the try, so its returned string becomes the success text only
            // after every call in it has completed.
            Answer(ok = true, toast = block())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Any other throwable becomes a failed Answer with localized text, with Forbidden
            // flagged as in offer.
            Answer(ok = false, toast = failureText(e, s), forbidden = e is Failure.Forbidden)
        }
}
