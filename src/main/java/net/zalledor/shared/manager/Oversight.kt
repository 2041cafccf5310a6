/*
 * Builds the view models for a manager's oversight screens from JSON returned by the session's API
 * client: the ward directory, executive metrics, wards needing attention, a filterable audit log,
 * and pending leave and swap queues. Suspend methods fetch data, sometimes with two requests
 * running in parallel inside a coroutineScope. They then pass the raw objects to builders such as
 * executiveOf, attentionOf and card, which format the numbers and pick localized labels through
 * Strings. The only mutable state is active, the chosen ward id, which resolve checks against each
 * new ward list. Audit paging depends on the caller's order: fetch pages with auditPage, join them
 * with merge, then group them with auditCards.
 */
package net.zalledor.shared.manager

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject
import kotlin.math.floor
import kotlin.math.round
import kotlin.time.Instant
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Status
import net.zalledor.shared.requests.Tone

/** Manager oversight: wards, executive summary, ward attention, audit trail and request queues. */
class Oversight(private val session: Session, private val s: Strings) {
    /**
     * This is a getter, so it runs on every access and each call uses whatever client the session
     * holds at that moment.
     */
    private val api: ApiClient get() = session.api
    /**
     * Callers set this to remember the chosen ward. If a fresh list no longer contains this id,
     * resolve falls back to the first ward, and it returns null when the list is empty.
     */
    var active: String? = null

    /** Department directory (GET /departments). */
    suspend fun wards(): List<Ward> =
        listRows(api.get("/departments", mapOf("page_size" to "50")))
            .map { Ward(t(it, "id").orEmpty(), name(it).orEmpty()) }

    /** Active ward id: remembered if still listed, else the first; null when empty. */
    fun resolve(list: List<Ward>): String? =
        active?.takeIf { id -> list.any { it.id == id } } ?: list.firstOrNull()?.id

    /** Executive overview; the summary and coverage rows are fetched concurrently. */
    suspend fun executive(): ExecutiveView = coroutineScope {
        // Both requests start before either is awaited, so the two round trips overlap. If one of
        // them throws, coroutineScope cancels the other and rethrows the error.
        val summaryJob = async { api.get("/analytics/executive-summary") as JsonObject }
        val byDeptJob = async { api.get("/analytics/coverage-by-department") }
        val summary = summaryJob.await()
        val byDept = objects(byDeptJob.await())
        executiveOf(summary, byDept)
    }

    internal fun executiveOf(m: JsonObject, depts: List<JsonObject>): ExecutiveView {
        // count shows the value from d rounded to a whole number, with ties going to even (2.5
        // becomes 2 and 41.6 becomes 42). When d yields null it shows an em dash.
        fun count(key: String): String = d(m, key)?.let { round(it).toLong().toString() } ?: "\u2014"
        val northStar = d(m, "north_star_percent")?.let { fixed(it, 0) + "%" } ?: "\u2014"
        // This uses floor rather than round, so 99.6 shows as 99%. The hospital figure therefore
        // never reads 100% before it actually reaches 100.
        val coverage = d(m, "hospital_coverage")?.let { "${floor(it).toLong()}%" } ?: "\u2014"
        val metrics = listOf(
            Metric(s.get(K.totalWorkforce), count("nursing_workforce")),
            Metric(s.get(K.scoreCoverage), coverage),
            Metric(s.get(K.unresolvedShortages), count("unresolved_shortages")),
            Metric(s.get(K.gapsAccepted), count("gaps_accepted_as_gaps")),
            Metric(s.get(K.overridesRecorded), count("overrides_recorded")),
        )
        // Produces one entry per coverage row, in response order. A row with no coverage value
        // gets the missing flag set, null text and a neutral tint.
        val wards = depts.map { row ->
            val coverageValue = d(row, "coverage")
            WardCoverage(
                name(row).orEmpty(),
                coverageValue == null,
                coverageValue?.let { fixed(it, 0) + "%" },
                when {
                    coverageValue == null -> Tint.neutral
                    // Thresholds: 100 or more is good, 95 up to just under 100 is warn, and
                    // anything lower is bad. For example, 96.4 is warn and 94.99 is bad.
                    coverageValue >= 100 -> Tint.good
                    coverageValue >= 95 -> Tint.warn
                    else -> Tint.bad
                },
            )
        }
        return ExecutiveView(northStar, metrics, wards)
    }

    /** Wards needing attention (GET /analytics/departments-needing-attention). */
    suspend fun attention(): WardAttentionView {
        // The fetch stays separate from the mapping, and attentionOf does all of the mapping.
        val d = api.get("/analytics/departments-needing-attention") as JsonObject
        return attentionOf(d)
    }

    /**
     * n gives display text, with an em dash when a value is missing. i gives an Int with 0 when
     * missing, and is used only to fill reason messages, so a missing count there reads 0 rather
     * than a dash.
     */
    internal fun attentionOf(d: JsonObject): WardAttentionView {
        fun n(m: JsonObject, key: String): String = d(m, key)?.let { round(it).toLong().toString() } ?: "\u2014"
        fun i(m: JsonObject, key: String): Int = d(m, key)?.let { round(it).toInt() } ?: 0
        val rows = rows(d, "departments").map { e ->
            val level = t(e, "level")
            // Status tile: value = label, tone by level.
            val status = when (level) {
                "CRITICAL" -> Status(s.get(K.wardLevelCritical), Tone.Bad)
                "HIGH" -> Status(s.get(K.wardLevelHigh), Tone.Warn)
                "MEDIUM" -> Status(s.get(K.wardLevelMedium), Tone.Info)
                else -> Status(s.get(K.wardLevelOk), Tone.Good)
            }
            // Mirrors the status tone as a style name. Unknown or missing levels fall to ok, the
            // same way status falls to the OK label.
            val levelCss = when (level) {
                "CRITICAL" -> "bad"
                "HIGH" -> "warn"
                "MEDIUM" -> "info"
                else -> "ok"
            }
            // Picks the message by reason_code, and each message fills in its own field. For
            // example, UNDERSTAFFED with headcount_deficit 2.6 reads a count of 3. Unrecognized or
            // missing codes get the generic no-reason text.
            val reason = when (t(e, "reason_code")) {
                "COVERAGE_GAPS" -> s.fill(K.wardReasonGaps, "count" to i(e, "coverage_gaps"))
                "OVERDUE_REQUESTS" -> s.fill(K.wardReasonOverdue, "count" to i(e, "overdue_requests"))
                "UNDERSTAFFED" -> s.fill(K.wardReasonUnderstaffed, "count" to i(e, "headcount_deficit"))
                "CERTIFICATIONS_EXPIRING" -> s.fill(
                    K.wardReasonCertifications,
                    "count" to i(e, "certifications_expiring"),
                    "days" to i(e, "certification_horizon_days"),
                )
                "OVERTIME_CONCENTRATED" -> s.fill(
                    K.wardReasonOvertime,
                    "name" to (t(e, "overtime_top_name") ?: "\u2014"),
                )
                "NIGHTS_UNEVEN" -> s.fill(K.wardReasonNights, "count" to i(e, "night_spread"))
                "NO_SHIFT_IN_CHARGE" -> s.fill(K.wardReasonInCharge, "count" to i(e, "shifts_without_in_charge"))
                else -> s.get(K.wardReasonNone)
            }
            // The period range is shown only when the row reports a published roster. Otherwise
            // weekLine is null and no period line appears.
            val weekLine = if (on(e, "has_published_roster")) {
                Format.dateRangeIso(t(e, "period_start"), t(e, "period_end"), s)
            } else {
                null
            }
            // Seven numbers appear in a fixed order. Staffing joins two fields, for example "18 /
            // 20", and is the only entry marked mono.
            val bottom = listOf(
                WardNumber(s.get(K.wardMetricGaps), n(e, "coverage_gaps"), ltr = false),
                WardNumber(s.get(K.wardMetricOverdue), n(e, "overdue_requests"), ltr = false),
                WardNumber(s.get(K.wardMetricStaffing), "${n(e, "staffed_headcount")} / ${n(e, "required_headcount")}", ltr = true),
                WardNumber(s.get(K.wardMetricNightSpread), n(e, "night_spread"), ltr = false),
                WardNumber(s.get(K.wardMetricOvertime), n(e, "overtime_over_cap_nurses"), ltr = false),
                WardNumber(s.get(K.wardMetricCertifications), n(e, "certifications_expiring"), ltr = false),
                WardNumber(s.get(K.wardMetricInCharge), n(e, "shifts_without_in_charge"), ltr = false),
            )
            // The display name prefers name_en, then falls back to name, then to an empty string.
            WardAttentionRow(t(e, "department_id").orEmpty(), t(e, "name_en") ?: t(e, "name").orEmpty(), status, levelCss, reason, weekLine, bottom)
        }
        return WardAttentionView(s.fill(K.wardAttentionAsOf, "date" to Format.dateIso(t(d, "as_of"), s)), rows)
    }

    /** Audit actions (GET /audit-events/actions). */
    suspend fun auditActions(): List<AuditAction> =
        objects(api.get("/audit-events/actions")).map {
            // Uses the label from said when present, otherwise the raw code.
            AuditAction(t(it, "code").orEmpty(), said(it, s, "label") ?: t(it, "code").orEmpty())
        }

    /** One audit page (GET /audit-events), 50 rows per page. */
    suspend fun auditPage(filters: AuditFilters, page: Int): AuditPage {
        // Filter parameters come first, and Map plus lets the right-hand side win. So the page and
        // page_size given here override any keys with the same names in filters.query.
        val d = api.get("/audit-events", filters.query + mapOf("page" to page.toString(), "page_size" to "50")) as JsonObject
        // hasNext is false unless a pagination object exists and on reports has_next for it.
        val hasNext = o(d, "pagination")?.let { on(it, "has_next") } == true
        return AuditPage(objects(d["data"]), hasNext)
    }

    /** Appends rows from [more] whose id is not already present. */
    fun merge(rows: List<JsonObject>, more: List<JsonObject>): List<JsonObject> {
        // add returns false for an id already in the set. This drops rows from more whose id is
        // already loaded, and also later copies of an id repeated within more.
        val seen = rows.map { t(it, "id") }.toMutableSet()
        return rows + more.filter { seen.add(t(it, "id")) }
    }

    /** Group rows into cards (correlation_id first, then id). */
    fun auditCards(rows: List<JsonObject>, filters: AuditFilters): List<AuditCard> {
        // A LinkedHashMap keeps groups in the order they first appear, so cards follow row order.
        // Within a group the rows also keep their order, so the first row leads its card.
        val groups = linkedMapOf<String, MutableList<JsonObject>>()
        rows.forEach { e ->
            val key = t(e, "correlation_id")?.takeIf { it.isNotEmpty() } ?: t(e, "id").orEmpty()
            // Rows that share a non-empty correlation_id fall into one group. A row without one is
            // grouped by its own id.
            groups.getOrPut(key) { mutableListOf() }.add(e)
        }
        return groups.values.map { card(it, filters) }
    }

    /**
     * Every card field comes from the group's first row. The other rows contribute only their
     * action labels, joined into correlation, and only when the group has more than one row.
     */
    private fun card(group: List<JsonObject>, f: AuditFilters): AuditCard {
        val first = group.first()
        val subject = o(first, "subject")
        val subjectName = subject?.let { name(it) }
        // SYSTEM actors show a localized label instead of a name, and they never get an actor
        // filter.
        val system = t(first, "actor_type") == "SYSTEM"
        val actorName = if (system) s.get(K.auditSystemActor) else name(first, "actor_name")
        val actorUserId = t(first, "actor_user_id")
        // The timestamp's first space is replaced with T so Instant.parse can accept the form with
        // a space. If parsing fails, the raw text is shown instead. The subject filter needs both
        // a subject name and an entity_id.
        return AuditCard(
            id = t(first, "id").orEmpty(),
            action = cardAction(first),
            stamp = t(first, "occurred_at")?.let { raw ->
                runCatching { Instant.parse(raw.replaceFirst(' ', 'T')) }.getOrNull()?.let { Format.stamp(it, s) } ?: raw
            }.orEmpty(),
            subject = subjectName,
            shiftCode = subject?.let { t(it, "shift_code") },
            facts = Format.dotLine(listOf(
                subject?.let { name(it, "role") },
                subject?.let { t(it, "weekday")?.let { raw -> optionLabel(s, raw) } },
            )),
            dates = subject?.let { sub -> t(sub, "date_from")?.let { from -> Format.dateRangeIso(from, t(sub, "date_to"), s) } },
            actor = actorName,
            reason = t(first, "reason"),
            rest = group.takeIf { it.size > 1 }?.let { Format.dotLine(it.drop(1).map { e -> cardAction(e) }) },
            onlyAction = f.withAction(t(first, "action")),
            onlyActor = if (actorUserId != null && !system) f.withActor(actorUserId, actorName) else null,
            onlySubject = if (subjectName != null && t(first, "entity_id") != null) f.withSubject(t(first, "entity_type"), t(first, "entity_id"), subjectName) else null,
        )
    }

    /**
     * Uses the label from said when present, otherwise the raw action code.
     */
    private fun cardAction(row: JsonObject): String =
        said(row, s, "action") ?: t(row, "action").orEmpty()

    /** Active-chip label: the loaded action's label, else the raw code. */
    fun actionLabel(actions: List<AuditAction>, code: String?): String? =
        code?.let { c -> actions.firstOrNull { it.code == c }?.label ?: c }

    /** Active-chip label for an absolute date range. */
    fun dateChip(f: AuditFilters): String? = if (f.from != null && f.to != null) Format.dateRange(f.from, f.to, s) else null

    /** Pending leave (urgent first) and peer-accepted swaps for [dept]. */
    suspend fun queues(dept: String): ManagerQueues = coroutineScope {
        // This HeadRequests instance turns raw rows into leave and swap views. Rows whose view has
        // no leave or swap are dropped by mapNotNull.
        val heads = HeadRequests(session, s)
        val leaveJob = async {
            listRows(api.get("/leave-requests", mapOf("department_id" to dept, "state" to "SUBMITTED,UNDER_REVIEW", "page_size" to "100")))
        }
        val swapJob = async {
            // Only Forbidden is caught here, so swapList becomes null and the swaps are marked
            // unavailable. Any other failure propagates and cancels the leave fetch as well.
            try {
                listRows(api.get("/swap-requests", mapOf("department_id" to dept, "state" to "PEER_ACCEPTED", "page_size" to "100")))
                    as List<JsonObject>?
            } catch (_: Failure.Forbidden) {
                // Forbidden: swaps are reported as unavailable.
                null
            }
        }
        val leaveList = leaveJob.await()
        val swapList = swapJob.await()
        // This is a stable split: urgent rows come first, and each half keeps server order. For
        // example, [A, B urgent, C] becomes [B, A, C].
        val urgentFirst = leaveList.filter { on(it, "urgent") } + leaveList.filterNot { on(it, "urgent") }
        ManagerQueues(
            leave = urgentFirst.mapNotNull { heads.leaveView(it).leave },
            swaps = (swapList ?: emptyList()).mapNotNull { heads.swapOf(it).swap },
            swapsForbidden = swapList == null,
        )
    }

}
