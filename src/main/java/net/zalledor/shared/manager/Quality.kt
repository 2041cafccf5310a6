/*
 * Turns a schedule's score JSON into display strings for the unit manager. load fetches the object
 * through the session's API and passes it to of. of reads each metric into labelled score rows, a
 * lead-coverage line, the lead gaps built by gaps, and the reasons some nurses got no shifts. No
 * state is kept between calls beyond the session and the strings used for wording.
 */
package net.zalledor.shared.manager

import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * The quality view of a schedule (`GET /schedules/{id}/score`), rebuilt here as plain words
 * for the unit manager.
 */
class Quality(private val session: Session, private val s: Strings) {

    /**
     * The quality view of one schedule. `compact` drops the coverage, fairness and warnings
     * rows; the no-Omani line stays.
     */
    suspend fun load(scheduleId: String, compact: Boolean): QualityView =
        of(session.api.get("/schedules/$scheduleId/score") as JsonObject, compact)

    /**
     * Only the no-Omani row survives compact mode; it is tinted good at zero and warn otherwise.
     */
    internal fun of(q: JsonObject, compact: Boolean): QualityView {
        /** "—" when the backend omits a metric rather than guessing. */
        fun pct(d: Double?): String = d?.let { "${fixed(it, 1)}%" } ?: "—"

        // A missing object or count reads as 0, which shows as good.
        val noOmaniCount = q.o("shifts_without_omani")?.i("count") ?: 0
        val gaps = gaps(q)
        // leadsOk follows this count, not the length of the gap list, so the two can disagree.
        val noLeadCount = q.o("shifts_without_capable_lead")?.i("count") ?: 0
        val left = q.rows("nurses_without_shifts")
        // The backend's count wins over the row count: a count of 3 with no rows gives one summary
        // line saying 3 nurses were left out, instead of per-nurse lines.
        val leftCount = q.i("nurses_without_shifts_count") ?: left.size
        val everyoneOn = leftCount == 0
        val leftReasons = if (everyoneOn) emptyList()
            else if (left.isEmpty()) listOf(s.fill(K.qualityLeftOut, "count" to leftCount))
            else left.map { s.fill(K.noShiftsBecause, "name" to (name(it) ?: ""), "reason" to (said(it, s, "reason") ?: "")) }

        val fairness = q.o("fairness")
        return QualityView(
            rows = (if (compact) emptyList() else listOf(
                ScoreLine(s.get(K.scoreCoverage), pct(q.d("coverage")), Tint.neutral),
                ScoreLine(s.get(K.scoreFairness), pct(fairness?.d("composite")), Tint.neutral),
                ScoreLine(s.get(K.qualityFlexibleBreaks), (q.i("warnings") ?: 0).toString(), Tint.neutral),
            )) + ScoreLine(
                s.get(K.qualityNoOmani),
                noOmaniCount.toString(),
                if (noOmaniCount == 0) Tint.good else Tint.warn,
            ),
            leadsOk = noLeadCount == 0,
            leadsLine = if (noLeadCount == 0) s.get(K.qualityLeads)
                else s.fill(K.qualityLeadsMissing, "count" to noLeadCount),
            leadGaps = gaps,
            everyone = everyoneOn,
            leftOut = leftReasons,
        )
    }

    /** Name each shift lacking a capable lead — the backend's `shifts_without_capable_lead.items`. */
    internal fun gaps(q: JsonObject): List<String> =
        (q.o("shifts_without_capable_lead")?.rows("items") ?: emptyList()).map { gap ->
            Format.dotLine(listOf(shiftLabel(s, gap.t("shift_code")), Format.dateIso(gap.t("date"), s)))
        }
}
