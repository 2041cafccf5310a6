/*
 * Turns a schedule's JSON, with its conflicts, versions, unmet requests and ward list, into a
 * ReviewView for a manager, and sends the review actions as API calls. load fetches the pieces in
 * parallel and hands them to of. of derives the state tint, the permission-gated flags, the
 * conflict groups and the unmet rows, using conflict for each row and scoreOf for the score card.
 * Every action method goes through act, which turns a returned message or a thrown error into an
 * Answer, so only cancellation escapes to callers. Each ConflictView keeps its raw JSON row, which
 * acceptGap and authorise read back to fill their request bodies.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/**
 * Builds the manager review of a schedule and runs its pipeline actions.
 */
class Review(internal val session: Session, internal val s: Strings) {

    /**
     * Shares this session and string table; approveBody uses it to turn the score response into a
     * list of gaps.
     */
    val quality = Quality(session, s)

    /**
     * A getter rather than a stored value, so each call reads the session's current api instead of
     * one captured at construction.
     */
    internal val api get() = session.api

    // MARK: - load

    /**
     * Loads the schedule together with its conflicts, versions, unmet requests
     * and the ward list, all concurrently.
     */
    suspend fun load(id: String): ReviewView = coroutineScope {
        // All five requests start at once inside coroutineScope, so a failure in any one cancels
        // the others and load throws rather than returning a partial view.
        val conflicts = async { loadConflicts(this@Review, id) }
        val versions = async { loadVersions(this@Review, id) }
        val unmet = async { loadUnmet(this@Review, id) }
        val schedule = async { loadSchedule(this@Review, id) }
        val ward = async { loadWard(this@Review) }
        // The schedule is awaited first because its department_id is what picks the ward out of
        // the ward list.
        val sch = schedule.await()
        val dept = t(sch, "department_id")
        // The ward name stays null when the ward list is null or when no entry's id matches the
        // schedule's department_id.
        of(
            sch = sch,
            conflicts = conflicts.await(),
            versions = versions.await(),
            unmet = unmet.await(),
            wardName = ward.await()?.firstOrNull { t(it, "id") == dept }?.name(),
        )
    }

    /**
     * Assembles the view from JSON that has already been fetched and makes no API calls, so it can
     * also be called with hand-built objects.
     */
    internal fun of(
        sch: JsonObject,
        conflicts: JsonObject,
        versions: List<JsonObject>,
        unmet: JsonObject,
        wardName: String?,
    ): ReviewView {
        // A missing state becomes the empty string, which is in none of the state sets, so every
        // state-gated flag is off and the tint is neutral.
        val st = t(sch, "state") ?: ""
        // Permissions that are absent or not an array give an empty set; entries that are not
        // primitives are dropped, and duplicates collapse in the set.
        val perms = ((sch["permissions"] as? JsonArray) ?: emptyList())
            .mapNotNull { (it as? JsonPrimitive)?.content }
            .toSet()
        // Only the first version is read, for its score and its stop reason; with an empty list
        // there is no score card and no best-effort flag.
        val version = versions.firstOrNull()
        // An empty score object is treated like no score, so score stays null rather than
        // showing a card of zeros and dashes.
        val score = version?.let { o(it, "score") }?.takeIf { it.isNotEmpty() }
        val critical = rows(conflicts, "critical")
        val warnings = rows(conflicts, "warnings")
        val prefs = rows(conflicts, "preferences")
        // Only critical conflicts whose exception is absent or JSON null count as blocking; for
        // example, three critical rows with one carrying an exception object give 2.
        val blockingCount = critical.count {
            val exc = it["exception"]
            exc == null || exc is JsonNull
        }

        // One person holding edit, approve and publish runs the pipeline as a single step.
        val singleStep = st in setOf("DRAFT", "UNDER_REVIEW", "APPROVED") &&
            perms.contains("schedule.edit") &&
            perms.contains("schedule.approve") &&
            perms.contains("schedule.publish")
        // Override needs both the permission and a state in ANSWERABLE; this flag is passed to
        // each conflict row, which can still refuse it.
        val canOverride = perms.contains("schedule.override") && st in ANSWERABLE
        val returned = o(sch, "returned")
        // The count comes from the expressed figure, not from the length of the unmet list, so it
        // can be positive while the list is shorter or empty.
        val unmetCount = i(unmet, "expressed") ?: 0
        val unmetRows = rows(unmet, "unmet")
        val stateLabel = scheduleStateLabel(s, st)
        // States outside these branches, including PLANNING and the empty string from a missing
        // state, get the neutral tint.
        val stateTint = when (st) {
            "PUBLISHED" -> Tint.good
            "CANCELLED" -> Tint.bad
            "ARCHIVED" -> Tint.bad
            "DRAFT", "UNDER_REVIEW", "APPROVED" -> Tint.warn
            else -> Tint.neutral
        }
        // The single-step flag splits the pipeline: a single-step publisher is not offered the
        // separate edit, approve or publish steps, yet canReturn stays open to them in
        // UNDER_REVIEW. canViewRoster checks only the state and the department, not any permission.
        return ReviewView(
            state = st,
            stateLabel = stateLabel,
            stateTone = stateTint,
            ward = wardName,
            range = Format.dateRangeIso(t(sch, "period_start"), t(sch, "period_end"), s),
            departmentId = t(sch, "department_id"),
            periodStart = t(sch, "period_start") ?: "",
            returned = returned?.let {
                // The byline is null when the returned object has no by_name, while a missing
                // reason becomes an empty string.
                ReturnedNote(
                    by = it.name("by_name")?.let { n -> s.fill(K.reviewReturnedBy, "name" to n) },
                    reason = t(it, "reason") ?: "",
                )
            },
            score = score?.let { scoreOf(it) },
            showQuality = st in PRE_PUBLISH && perms.contains("schedule.view"),
            showFairness = st in PRE_PUBLISH && perms.contains("schedule.view") && perms.contains("schedule.generate"),
            timeLimited = version?.let { t(it, "stop_reason") } == "TIME_LIMIT",
            blockedLine = if (blockingCount > 0) {
                // Set only when at least one critical conflict has no exception; showFairness
                // itself does not look at this count.
                s.fill(K.blockedByConflicts, "count" to blockingCount)
            } else {
                null
            },
            oneAct = singleStep,
            canSubmit = st == "DRAFT" && !singleStep && perms.contains("schedule.edit"),
            canApprove = st == "UNDER_REVIEW" && !singleStep && perms.contains("schedule.approve"),
            canReturn = st == "UNDER_REVIEW" && (singleStep ||
                perms.contains("schedule.approve")),
            canPublish = !singleStep && st == "APPROVED" && perms.contains("schedule.publish"),
            canViewRoster = st in ANSWERABLE && t(sch, "department_id") != null,
            canCancel = st in ANSWERABLE && perms.contains("schedule.edit") &&
                t(sch, "department_id") != null,
            canEditOnRoster = st in PRE_PUBLISH && perms.contains("schedule.edit"),
            noConflicts = critical.isEmpty() && warnings.isEmpty() && prefs.isEmpty(),
            groups = buildList {
                // Groups keep the fixed order critical, warnings, preferences, and an empty group
                // is left out; each row key joins its group's K key with the row index, so keys
                // differ across groups.
                listOf(
                    Triple(K.conflictsCritical, critical, Tint.bad),
                    Triple(K.conflictsWarnings, warnings, Tint.warn),
                    Triple(K.conflictsPreferences, prefs, Tint.neutral),
                ).forEach { (header, rs, color) ->
                    if (rs.isNotEmpty()) {
                        add(
                            ConflictGroup(
                                title = s.get(header),
                                tone = color,
                                items = rs.mapIndexed { i, r -> conflict(r, canOverride, "$header-$i") },
                            ),
                        )
                    }
                }
            },
            unmetHeader = if (unmetCount > 0 && unmetRows.isNotEmpty()) {
                // Reached only with a positive expressed count and at least one row; with a count
                // but no rows the note below is used instead, so at most one of the two is
                // non-null.
                s.fill(K.unmetHeader, "count" to unmetCount)
            } else {
                null
            },
            unmetNone = if (unmetCount > 0 && unmetRows.isEmpty()) {
                s.fill(K.unmetNone, "count" to unmetCount)
            } else {
                null
            },
            unmet = if (unmetCount > 0) {
                // Rows are dropped entirely when the expressed count is zero or missing, even if
                // the unmet list has entries.
                unmetRows.map {
                    UnmetRow(
                        name = it.name() ?: "",
                        shiftCode = t(it, "shift_code"),
                        date = Format.dateIso(t(it, "date"), s),
                        reason = it.said(s, "reason") ?: "",
                    )
                }
            } else {
                emptyList()
            },
        )
    }

    /**
     * An exception object marks the conflict as already handled: it rules out both override and
     * force and sets the exception label. A forceable conflict is overridable, not a gap and has
     * no assignment_id; any other overridable conflict gets overridable, so at most one of the two
     * flags is true.
     */
    private fun conflict(obj: JsonObject, canOverride: Boolean, key: String): ConflictView {
        val exc = o(obj, "exception")
        val gap = t(obj, "code") == "coverage_shortage"
        // Needs the row's override_allowed, no exception on the row, and the manager-level flag
        // passed in from of.
        val overridable = on(obj, "override_allowed") && exc == null && canOverride
        val forceable = overridable && !gap && t(obj, "assignment_id") == null
        // The message falls back to the raw code, then to an empty string.
        val message = obj.said(s, "description") ?: (t(obj, "code") ?: "")
        // The U+2068 and U+2069 marks isolate each value's text direction, so a number or code is
        // laid out correctly inside translated text.
        val comparison = Format.dotLine(
            listOf(
                "${s.get(K.actual)}: \u2068${t(obj, "actual") ?: "\u2014"}\u2069",
                "${s.get(K.required)}: \u2068${t(obj, "required") ?: "\u2014"}\u2069",
            ),
        )

        // Detail text: the message, then date and shift (or the rule), then actual against required.
        val subline = if (gap) {
            // The empty entry joined with newlines leaves a blank line between the date-and-shift
            // line and the comparison.
            listOf(
                message,
                Format.dotLine(
                    listOf(
                        Format.dateIso(t(obj, "date"), s),
                        t(obj, "shift_code")?.let { "\u2068$it\u2069" },
                    ),
                ),
                "",
                comparison,
            ).joinToString("\n")
        } else {
            // A present rule_name sits on its own line directly above the comparison, because its
            // text ends in a newline; otherwise the comparison follows the blank line alone.
            listOf(
                message,
                "",
                (obj.name("rule_name")?.let { "${s.get(K.rule)}: $it\n" } ?: "") + comparison,
            ).joinToString("\n")
        }
        // A missing actual or required shows an em dash, while date and shiftCode stay null;
        // raw keeps the whole row for acceptGap and authorise.
        return ConflictView(
            key = key,
            name = obj.name("employee_name"),
            what = message,
            actual = t(obj, "actual") ?: "\u2014",
            required = t(obj, "required") ?: "\u2014",
            date = t(obj, "date")?.let { Format.dateIso(it, s) },
            shiftCode = t(obj, "shift_code"),
            granted = exc?.let { s.get(if (gap) K.gapAccepted else K.exceptionAuthorised) },
            grantedReason = exc?.let { t(it, "reason") },
            gap = gap,
            overridable = overridable && !forceable,
            stranded = forceable,
            askBody = subline,
            raw = obj,
        )
    }

    /**
     * Builds the score card from a version's score object.
     */
    internal fun scoreOf(score: JsonObject): ScoreView {
        // Most missing figures stay null and print as a dash through formatScore, but health and
        // hard_violations default to zero, so a score lacking them shows 0% with the good tint.
        val fairness = o(score, "fairness")
        val composite = d(score, "health") ?: 0.0
        val critical = i(score, "hard_violations") ?: 0
        // Kept nullable because its tint compares against 0.0: a missing figure is not equal to
        // it, so it shows a dash with the warn tint.
        val unfilled = d(score, "unfilled_shifts")
        val hoursCap = i(score, "hours_cap")
        val overCapCount = i(score, "over_cap_count")
        // The headline rounds health to a whole percent, and the ratio scales it to 0..1 with
        // clamping; for example, a health of 120 gives 1.0 and -5 gives 0.0.
        return ScoreView(
            health = fixed(composite, 0) + "%",
            fraction = (composite / 100.0).toFloat().coerceIn(0f, 1f),
            healthTone = if (critical == 0) Tint.good else Tint.warn,
            rows = listOf(
                ScoreLine(
                    s.get(K.scoreCoverage),
                    formatScore(d(score, "coverage")) + "%",
                    Tint.neutral,
                ),
                ScoreLine(
                    s.get(K.scoreCritical),
                    "$critical",
                    if (critical == 0) Tint.good else Tint.bad,
                ),
                ScoreLine(s.get(K.scoreWarnings), formatScore(d(score, "warnings"), 0), Tint.neutral),
                ScoreLine(
                    s.get(K.scoreFairness),
                    formatScore(fairness?.let { d(it, "composite") }) + "%",
                    Tint.neutral,
                ),
                ScoreLine(
                    s.get(K.scorePreferences),
                    formatScore(d(score, "preference_satisfaction")) + "%",
                    Tint.neutral,
                ),
                ScoreLine(
                    s.get(K.scoreOvertime),
                    s.fill(K.scoreOvertimeValue, "hours" to formatScore(d(score, "overtime_hours"), 0)),
                    Tint.neutral,
                ),
                ScoreLine(
                    s.get(K.scoreUnfilled),
                    formatScore(unfilled, 0),
                    if (unfilled == 0.0) Tint.good else Tint.warn,
                ),
            ),

            /**
             * Hours against the cap and who is over; empty when the score lacks
             * the cap figures.
             */
            overCap = if (hoursCap != null && overCapCount != null) {
                // The first line states the cap and either that nobody is over it or how many are.
                // One line per over_cap entry follows with its hours and extra hours, and missing
                // values count as zero.
                listOf(
                    ScoreLine(
                        if (overCapCount == 0) {
                            s.fill(K.qualityOverCapNone, "cap" to hoursCap)
                        } else {
                            s.fill(K.qualityOverCap, "cap" to hoursCap, "count" to overCapCount)
                        },
                        "",
                        if (overCapCount == 0) Tint.neutral else Tint.warn,
                    ),
                ) + rows(score, "over_cap").map { row ->
                    val hours = d(row, "hours") ?: 0.0
                    val over = d(row, "overtime") ?: 0.0
                    ScoreLine(
                        row.name() ?: "",
                        Format.dotLine(
                            listOf(
                                hoursText(hours),
                                s.fill(K.qualityOverCapExtra, "hours" to hoursText(over)),
                            ),
                        ),
                        Tint.neutral,
                    )
                }
            } else {
                emptyList()
            },
            fairness = if (fairness != null && fairness.isNotEmpty()) {
                // Built only when the score has a non-empty fairness object; any of its three
                // figures that is missing shows as a dash.
                listOf(
                    ScoreLine(
                        s.get(K.fairnessNight),
                        formatScore(d(fairness, "night")) + "%",
                        Tint.neutral,
                    ),
                    ScoreLine(
                        s.get(K.fairnessWeekend),
                        formatScore(d(fairness, "weekend")) + "%",
                        Tint.neutral,
                    ),
                    ScoreLine(
                        s.get(K.equalFigDutyDays),
                        formatScore(d(fairness, "duty_days")) + "%",
                        Tint.neutral,
                    ),
                )
            } else {
                emptyList()
            },
        )
    }

    /**
     * Used by the over-cap rows for both the total hours and the overtime figure.
     */
    private fun hoursText(h: Double): String =
        s.fill(K.shiftHours, "hours" to figure(h))

    // MARK: - the answerable actions

    /**
     * Confirmation text for approving: the department's roster size (or the
     * generic diff note) and any coverage gaps in the score. Both lookups are
     * best-effort.
     */
    suspend fun approveBody(id: String, dept: String?): String {
        // A failed call, a response that is not a JSON object or a missing count all end up as
        // null here, so that part of the text is dropped rather than failing the dialog.
        val expected = dept?.let {
            runCatching {
                val roster = api.get(path = "/departments/$it/roster-setup") as JsonObject
                o(roster, "nurses")?.let { n -> i(n, "count") }
            }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        }
        val gaps = runCatching {
            quality.gaps(api.get(path = "/schedules/$id/score") as JsonObject)
        }.onFailure { if (it is CancellationException) throw it }.getOrElse { emptyList() }
        // At most three gaps are listed, then a +N line for the rest; for example, five gaps give
        // the warning, three gap lines and +2.
        val snapshot = gaps.takeIf { it.isNotEmpty() }?.let { list ->
            s.fill(K.approveLeadWarning, "count" to list.size) +
                "\n" + list.take(3).joinToString("\n") +
                (if (list.size > 3) "\n+${list.size - 3}" else "")
        }
        // Without a department or a roster count the generic diff text is used, so the result
        // always has a confirmation line; the two sections are separated by a blank line.
        val confirm = expected?.let { s.fill(K.approveRosterConfirm, "count" to it) }
            ?: s.get(K.publishConfirmDiff)
        return listOfNotNull(confirm, snapshot).joinToString("\n\n")
    }

    /**
     * Passes the current state on to the top-level approveAndPublish; the block yields null, so a
     * successful Answer carries no message.
     */
    suspend fun approveAndPublish(id: String, state: String): Answer = act {
        approveAndPublish(state, this, id)
        null
    }

    suspend fun submit(id: String): Answer = act {
        api.post("/schedules/$id/submit"); s.get(K.submittedForReview)
    }

    suspend fun approve(id: String): Answer = act {
        api.post("/schedules/$id/approve"); s.get(K.approved)
    }

    suspend fun publish(id: String): Answer = act {
        // A publish response that is not an object, or that lacks employees_notified, reports zero
        // notified.
        val n = ((api.post("/schedules/$id/publish") as? JsonObject)?.let { i(it, "employees_notified") } ?: 0)
        s.fill(K.published, "count" to n)
    }

    suspend fun sendBack(id: String, reason: String): Answer = act {
        api.post("/schedules/$id/return", reasonBody(reason)); s.get(K.returnedForChanges)
    }

    /** Cancels the roster with a reason. */
    suspend fun cancel(id: String, reason: String): Answer = act {
        api.post("/schedules/$id/cancel", reasonBody(reason)); s.get(K.rosterCancelled)
    }

    /**
     * The body is filled from the conflict's raw row: its date goes into on and its shift_id into
     * shift_template_id, next to the reason.
     */
    suspend fun acceptGap(id: String, c: ConflictView, reason: String): Answer = act {
        api.post(
            "/schedules/$id/coverage/accept-gap",
            buildJsonObject {
                put("on", t(c.raw, "date"))
                put("shift_template_id", t(c.raw, "shift_id"))
                put("reason", reason)
            },
        )
        null
    }

    /**
     * The path uses the raw row's assignment_id, and the body carries the row's code with the
     * reason.
     */
    suspend fun authorise(c: ConflictView, reason: String): Answer = act {
        api.post(
            "/assignments/${t(c.raw, "assignment_id")}/override",
            buildJsonObject {
                put("conflict_code", t(c.raw, "code"))
                put("reason", reason)
            },
        )
        null
    }

    /** The one envelope for the answerable actions. */
    private suspend fun act(block: suspend () -> String?): Answer =
        try {
            // Whatever block returns, including null, becomes the success message.
            Answer(ok = true, toast = block())
        } catch (ce: CancellationException) {
            throw ce // never swallow cancellation
        } catch (e: Throwable) {
            // Any other error becomes a failed Answer: a domain failure adds its code, and a
            // Forbidden failure marks the session as ended.
            Answer(
                ok = false,
                toast = e.failureMessage(s),
                refusal = (e as? Failure.Domain)?.code,
                forbidden = e is Failure.Forbidden,
            )
        }

    companion object {
        /**
         * PRE_PUBLISH gates viewing, generating and editing; ANSWERABLE drops PLANNING and adds
         * PUBLISHED, and gates override, gap acceptance and cancel.
         */
        private val PRE_PUBLISH = setOf("PLANNING", "DRAFT", "UNDER_REVIEW", "APPROVED")
        private val ANSWERABLE = setOf("DRAFT", "UNDER_REVIEW", "APPROVED", "PUBLISHED")

        /**
         * A null value prints as an em dash; otherwise it goes to fixed with one decimal unless
         * the caller asks for 0, as the count-like figures do.
         */
        private fun formatScore(d: Double?, decimals: Int = 1): String = if (d == null) "—" else fixed(d, decimals)
    }
}
