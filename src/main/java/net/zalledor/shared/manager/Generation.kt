/*
 * Drives one generation run through shared mutable state. prepare resolves the schedule and stores
 * its id. start needs that id, posts the run and keeps the returned job id. poll reads the job
 * using both ids and keeps a streak of failed reads. nextDelayMillis turns that streak, and the
 * last transient failure, into the wait before the next poll. jobOf maps each job body into a
 * JobView, and prepare and jobOf both use fixOf to link a problem to the screen where it can be
 * fixed.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.api.isTransient
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.messaging.Messaging

/**
 * The generation lifecycle for the schedule being authored: it finds the
 * schedule, reads the input analysis, starts the run, polls the job while it
 * waits, and classifies the finished job.
 */
class Generation(private val session: Session, private val s: Strings, private val roster: HeadRoster) {

    companion object {
        /**
         * Base interval of three seconds, handed to Messaging.pollDelay together with the drop
         * streak and any retry-after hint.
         */
        private val EVERY: Duration = 3.toDuration(DurationUnit.SECONDS)

        /** The ordered pipeline stages as the job reports them. */
        private val STAGES: List<String> = listOf(
            "preparing_workforce", "applying_rules", "optimizing_coverage",
            "checking_conflicts", "scoring_schedule",
        )
    }

    /** The ordered stage labels for display, one per [STAGES] entry. */
    val stageLabels: List<String> = listOf(
        K.stagePreparing,
        K.stageRules,
        K.stageOptimizing,
        K.stageConflicts,
        K.stageScoring,
    ).map(s::get)

    /**
     * The getter runs on every access, so each request uses whatever client the session holds at
     * that moment.
     */
    private val api: ApiClient get() = session.api

    /** The schedule being generated — from `scheduleFor`, carried into `start`. */
    var scheduleId: String? = null
        private set
    /**
     * Set by start and read by poll.
     */
    private var jobId: String? = null

    /**
     * Count of consecutive failed polls; start and every successful poll reset it to zero.
     */
    private var dropped = 0
    /**
     * Holds the last transient Failure for its retry-after hint and is cleared on success; a
     * non-Failure throwable increments dropped but leaves this as it was.
     */
    private var lastDrop: Failure? = null

    /**
     * Resolves the schedule for the department's next roster, reads its input
     * analysis (blockers, problems and warnings) and assembles the view. A
     * period overlap comes back as a banner instead.
     */
    suspend fun prepare(dept: String, setup: RosterSetup): PrepareView {
        // Both return paths copy this base, so the overlap banner view has no scheduleId and
        // canGenerate stays false.
        val base = PrepareView(
            null,
            setup.next.range,
            s.fill(K.leaveSpanDays, "count" to setup.days),
            overlap = null,
            analysis = emptyList(),
            blockers = null,
            warnings = null,
            canGenerate = false,
        )
        val id = try {
            roster.scheduleFor(dept, setup.next)
        } catch (f: Failure.Domain) {
            // Only the overlap code becomes a banner; any other domain code, and every other
            // exception, reaches the caller.
            if (f.code != "SCHEDULE_PERIOD_OVERLAP") throw f
            val d = f.details
            return base.copy(
                overlap = s.fill(
                    K.generateOverlap,
                    "state" to scheduleStateLabel(s, d.t("state")),
                    "start" to Format.dateIso(d.t("period_start"), s),
                    "end" to Format.dateIso(d.t("period_end"), s),
                ),
            )
        }
        // Stored before the inputs are fetched, so start can still use this schedule if reading
        // the inputs fails.
        scheduleId = id

        val inputs = api.get("/schedules/$id/generation-inputs") as JsonObject
        // Problems are listed under the same cannot-generate heading as blockers; for example, one
        // blocker and two problems give three lines.
        val blockers = inputs.rows("blockers") + inputs.rows("problems")
        val warnings = inputs.rows("warnings")
        // Selects the facts_ar or facts_en array of each analysis block.
        val lang = if (s.isArabic) "ar" else "en"

        val analysis = inputs.o("analysis")
        val analysisRows = (analysis?.rows("blocks") ?: emptyList()).map { block ->
            val code = block.t("key") ?: ""
            val said = block.said(s, "label") ?: ""
            val facts = (block["facts_$lang"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()
            val dots = Format.dotLine(facts)
            val target = block.o("fix")?.t("target")
            // route is null when the block has no fix target, and openable is then called with
            // null.
            val route = target?.let { HeadRoster.fixRoute(it) }
            AnalysisRow(code, said, dots, HeadRoster.openable(route))
        }

        // canGenerate comes straight from can_generate rather than from whether blockers is empty,
        // and each Notice pairs its messages with its fixes by index.
        return base.copy(
            scheduleId = id,
            analysis = analysisRows,
            blockers = if (blockers.isEmpty()) null else Notice(
                s.get(K.cannotGenerate),
                blockers.map { it.said(s) ?: s.get(K.errorGeneric) },
                blockers.map { fixOf(it) },
            ),
            warnings = if (warnings.isEmpty()) null else Notice(
                s.get(K.conflictsWarnings),
                warnings.map { it.said(s) ?: s.get(K.errorGeneric) },
                warnings.map { fixOf(it) },
            ),
            canGenerate = inputs.on("can_generate"),
        )
    }

    /** Starts the generation run; resets the transient-drop streak. */
    suspend fun start(): JobView {
        // prepare must have stored a schedule before this, otherwise the call fails with NotFound.
        val id = scheduleId ?: throw Failure.NotFound(null)
        jobId = (api.post("/schedules/$id/generate") as JsonObject).t("job_id")
        dropped = 0
        return JobView("QUEUED", 0, false, false, false, null, emptyList())
    }

    /** Polls the job once; `null` on a transient read failure (keep polling),
     *  rethrowing an irrecoverable failure. */
    suspend fun poll(): JobView? = try {
        // Needs scheduleId from prepare and jobId from start.
        val job = api.get("/schedules/$scheduleId/generation/$jobId") as JsonObject
        dropped = 0
        lastDrop = null
        jobOf(job)
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the catch-all, so a cancelled coroutine is never counted
        // as a dropped poll.
        throw e
    } catch (f: Failure) {
        if (!f.isTransient) throw f
        dropped += 1
        lastDrop = f
        null
    } catch (_: Throwable) {
        // Any other error counts as a drop but carries no retry hint, so lastDrop keeps its
        // earlier value.
        dropped += 1
        null
    }

    /** Milliseconds the loop waits before the next poll. */
    fun nextDelayMillis(): Long =
        Messaging.pollDelay(EVERY, dropped, lastDrop?.retryAfter).inWholeMilliseconds

    /** Maps a job body to the render model. */
    internal fun jobOf(j: JsonObject): JobView {
        // A missing state becomes an empty string, which is neither terminal nor completed.
        val state = j.t("state") ?: ""
        val stage = STAGES.indexOf(j.t("stage")) // -1 when the stage is missing or unknown
        val terminal = state in setOf("COMPLETED", "COMPLETED_SUBOPTIMAL", "INFEASIBLE", "FAILED")
        val failed = state == "INFEASIBLE" || state == "FAILED"
        val explanation = j.rows("infeasibility_explanation")

        val heading = s.get(if (state == "INFEASIBLE") K.generationInfeasible else K.generationFailed)
        val clash = explanation.firstOrNull { it.t("code") == "rules_clash" }
        // True for both COMPLETED and COMPLETED_SUBOPTIMAL.
        val completed = state.startsWith("COMPLETED")
        val timedOut = j.t("stop_reason") == "TIME_LIMIT"
        // Present only for a failed job that has a rules_clash entry; it is an empty list when
        // that entry has no details.rules, and a rule's name falls back to its family and then to
        // an empty string.
        val clashRules = if (failed && clash != null) {
            (clash.o("details")?.rows("rules") ?: emptyList()).map { r ->
                val target = r.t("fix_target")
                ClashRule(
                    r.name() ?: r.t("family") ?: "",
                    target?.let { Fix(HeadRoster.fixLabel(s, it), HeadRoster.openable(HeadRoster.fixRoute(it))) },
                )
            }
        } else null
        // A rules_clash entry appears only through clashRules; for example, INFEASIBLE with
        // [rules_clash, other] gives one notice plus the clash rules.
        val notices = when {
            !failed -> emptyList()
            explanation.isEmpty() -> listOf(Notice(heading, listOf(s.get(K.errorGeneric)), emptyList()))
            else -> explanation.filter { it.t("code") != "rules_clash" }.map { c ->
                Notice(
                    heading,
                    listOf(c.said(s) ?: c.t("message_ar") ?: s.get(K.errorGeneric)),
                    listOf(fixOf(c)),
                )
            }
        }

        return JobView(state, stage, completed, terminal, timedOut, clashRules, notices)
    }

    /**
     * Uses fix.target first and details.fix_target second, and returns null when neither exists or
     * the target is shifts.
     */
    private fun fixOf(c: JsonObject): Fix? {
        val target = c.o("fix")?.t("target") ?: c.o("details")?.t("fix_target") ?: return null
        if (target == "shifts") return null
        return Fix(HeadRoster.fixLabel(s, target), HeadRoster.openable(HeadRoster.fixRoute(target)))
    }
}
