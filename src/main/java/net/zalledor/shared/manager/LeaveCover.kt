/*
 * Loads the replacement data for one leave from the server, turns each freed shift into a
 * localized card, and sends assignments or offers. load reads the leave's replacements and, when
 * filling is allowed, the department's open shifts, then passes both to viewOf to build the view.
 * assign and offer run their request through act, which turns success or failure into an Answer.
 * The waiting set is shared state: offer adds a shift key when the server reports an offer already
 * exists, and every later load merges those keys into the offered ones.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/**
 * Finding cover for the shifts freed by an approved leave.
 *
 * The shortage and the candidate list are computed on the server. This class formats them for the
 * current locale, tracks which shifts already have an offer waiting, and sends assignments and offers.
 */
class LeaveCover(private val session: Session, private val s: Strings) {

    /**
     * A getter, so session.api is read again on every request instead of being captured once.
     */
    private val api get() = session.api

    /** Shifts whose offer the server refused as already offered, so the card can show them as waiting. */
    private val waiting = mutableSetOf<String>()

    /**
     * One round-trip always; two only when the replacement window can be filled.
     */
    suspend fun load(leaveId: String): LeaveCoverView {
        val replacements = api.get("/leave-requests/$leaveId/replacements") as JsonObject
        // When filling is not allowed, the open-shift read is skipped and only keys from waiting
        // mark shifts as offered; the plus builds a new set, so the view never holds the mutable
        // one.
        if (!replacements.on("can_fill")) return viewOf(replacements, emptySet<String>() + waiting)

        val offered = try {
            val open = api.get(
                "/open-shifts?department_id=${replacements.t("department_id")}"
            ) as? JsonArray ?: emptyList<JsonElement>()
            // Keys take the form "date|template id", which must match the key viewOf builds;
            // shift_date "d" with template "t" gives "d|t".
            open.mapNotNull { it as? JsonObject }
                .filter { it.t("state") == "OFFERED" }
                .map { "${it.t("shift_date")}|${it.t("shift_template_id")}" }
                .toSet()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch-all below does not swallow coroutine
            // cancellation.
            throw e
        } catch (e: Throwable) {
            emptySet()   // a sub-read the rest of the screen does not depend on
        }

        return viewOf(replacements, offered + waiting)
    }

    internal fun viewOf(d: JsonObject, offered: Set<String> = emptySet()): LeaveCoverView {
        val dept = d.t("department_id") ?: ""
        val shifts = d.rows("shifts").map { sh ->
            val missing = sh.i("missing") ?: 0
            val replaced = sh.on("replaced")
            val key = "${sh.t("date")}|${sh.t("shift_template_id")}"
            FreedShift(
                key = key,
                code = sh.t("shift_code").orEmpty(),
                date = Format.dateIso(sh.t("date"), s),
                time = Format.shiftTime(
                    sh.t("start_time"), sh.t("end_time"),
                    sh.on("is_overnight"), s,
                ),
                status = when {
                    // Replaced is checked first, so a replaced shift never shows a shortage even
                    // when missing is above 0.
                    replaced -> s.get(K.leaveCoverReplaced)
                    missing > 0 -> s.fill(K.leaveShortBy, "count" to missing)
                    else -> s.get(K.leaveCoverStaysCovered)
                },
                replaced = replaced,
                candidates = sh.rows("candidates").map { c ->
                    CoverPick(
                        employeeId = c.t("employee_id").orEmpty(),
                        name = c.name("display_name").orEmpty(),
                        line = Format.dotLine(
                            listOfNotNull(
                                if (c.on("recommended"))
                                    s.get(K.onDutyRecommended) else null,
                            ) + c.rows("reasons").mapNotNull {
                                // Reasons are picked in the current language, entries without it
                                // are dropped, and at most two follow the recommended label.
                                it.t(if (s.isArabic) "ar" else "en")
                            }.take(2)
                        ),
                    )
                },
                offered = key in offered,
                // Date and template as sent to the coverage endpoints.
                iso = sh.t("date").orEmpty(),
                shiftId = sh.t("shift_template_id").orEmpty(),
            )
        }
        // Why nothing can be assigned, or null when the server allows filling.
        val blocked = when {
            // Checked in this order, so an unapproved leave explains approval first, even if the
            // roster is not published.
            d.on("can_fill") -> null
            d.t("leave_state") != "APPROVED" -> s.get(K.leaveCoverAfterApproval)
            // An approved leave on a published roster that still cannot be filled gets the generic
            // forbidden message.
            d.t("roster_state") == "PUBLISHED" -> s.get(K.actionForbidden)
            else -> s.get(K.leaveCoverNotPublished)
        }
        return LeaveCoverView(dept, shifts, blocked)
    }

    /** Why a card looks the way it does; a refused offer is shown as waiting. */
    fun hint(v: LeaveCoverView, shift: FreedShift): String = v.blocked
        ?: s.get(
            if (shift.offered) K.offerAlreadyWaiting
            else K.leaveCoverPickHint
        )

    /** A shift that already has an offer waiting cannot be offered again. */
    fun canOffer(shift: FreedShift): Boolean = !shift.offered

    val title get() = s.get(K.leaveCoverTitle)
    val none get() = s.get(K.leaveCoverNone)
    val nobody get() = s.get(K.onDutyNoCandidates)
    val assignLabel get() = s.get(K.leaveCoverAssign)
    val offerLabel get() = s.get(K.leaveCoverOffer)

    suspend fun assign(v: LeaveCoverView, shift: FreedShift, employeeId: String): Answer =
        act(s.get(K.leaveCoverAssigned)) {
            api.post(
                "/departments/${v.dept}/coverage/assign",
                buildJsonObject {
                    put("on", shift.iso)
                    put("shift_template_id", shift.shiftId)
                    put("employee_id", employeeId)
                },
            )
        }

    suspend fun offer(v: LeaveCoverView, shift: FreedShift, employeeId: String): Answer =
        act(s.fill(K.onDutySent, "count" to 1)) {
            try {
                // Date and template go in the query string, and the single employee is sent as a
                // one-element array.
                api.post(
                    "/departments/${v.dept}/coverage/offer?on=${shift.iso}&shift_template_id=${shift.shiftId}",
                    buildJsonObject { putJsonArray("employee_ids") { add(JsonPrimitive(employeeId)) } },
                )
            } catch (d: Failure.Domain) {
                // Remembering the key makes the next load mark this card offered, so canOffer
                // turns false; the rethrow lets act build the answer.
                if (d.code == ALREADY_OFFERED) waiting += shift.key   // remember it
                throw d
            }
        }

    /**
     * Succeeds only if block returns without throwing; the done text is built before the request
     * runs.
     */
    private suspend fun act(done: String, block: suspend () -> Unit): Answer = try {
        block(); Answer(true, done)
    } catch (e: CancellationException) {
        throw e
    } catch (d: Failure.Domain) {
        // An offer already waiting is an ordinary conflict: say so in the user's language
        // instead of showing the server's code.
        if (d.code == ALREADY_OFFERED)
            // The raw code is still passed along as refusal for callers that branch on it.
            Answer(false, s.get(K.offerAlreadyWaiting), refusal = d.code)
        else Answer(false, d.failureMessage(s))
    } catch (e: Throwable) {
        // Any other failure, including network errors, gets a generic message, and forbidden is
        // set only for Failure.Forbidden.
        Answer(false, e.failureMessage(s), forbidden = e is Failure.Forbidden)
    }

    private companion object {
        const val ALREADY_OFFERED = "COVERAGE_ALREADY_OFFERED"
    }
}
