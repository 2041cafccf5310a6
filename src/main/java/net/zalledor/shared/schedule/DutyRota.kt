/*
 * The head nurse's duty rota: the official print of one schedule, a landscape A4 form with the
 * ministry, institution, department and period at the head, one row per staff member (serial,
 * staff number, name, designation, a code for every day, days and hours worked) and the rules,
 * official hours, designations and leave codes at the foot. `GET /schedules/{id}/duty-rota` gives
 * the figures; the rota is first planned as plain text (DutyRotaPlan), then laid out on pages with
 * the caller's text measure. Drawing the pages is the renderer's job.
 */
package net.zalledor.shared.schedule

import java.util.concurrent.CancellationException
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Turns one schedule's duty-rota JSON into a PdfOutcome. make fetches the JSON, plan builds every
 * cell and label as text, and layout places that plan on pages using the caller's measure.
 */
class DutyRota(private val session: Session, private val s: Strings) {
    /** The button's label, and the share sheet's subject. */
    val action: String get() = s.get(K.dutyRotaAction)

    /**
     * The title and detail to show when the platform cannot draw or hand on the file.
     */
    val platformFailed: Pair<String, String> get() = s.get(K.errGenericTitle) to s.get(K.pdfFailed)

    suspend fun make(scheduleId: String, measure: (String, Float) -> Float): PdfOutcome {
        // Cancellation is rethrown so the coroutine stops. Any other failure, including a response
        // that is not a JSON object and so fails the cast, becomes an outcome with no document,
        // the failure text and the error flag set.
        val json = try {
            session.api.get("/schedules/$scheduleId/duty-rota") as JsonObject
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return PdfOutcome(null, s.get(K.pdfFailed), failureText(e, s), true)
        }
        val plan = plan(json)
        // A rota with no staff rows gives no document, only the no-rows message.
        if (plan.rows.isEmpty()) return PdfOutcome(null, s.get(K.pdfNoRows), null, true)
        return PdfOutcome(layout(plan, measure), s.get(K.pdfReady), plan.title, false)
    }

    internal fun plan(json: JsonObject): DutyRotaPlan {
        val from = Format.parseDay(text(json, "period_start"))
        val to = Format.parseDay(text(json, "period_end"))
        // One column per day from period_start to period_end inclusive, each kept as (ISO date,
        // short weekday, day of month). A period from the 1st to the 3rd gives three columns. A
        // missing or unparseable date, or an end before the start, gives no day columns.
        val days = if (from == null || to == null) emptyList() else generateSequence(from) { it.plus(DatePeriod(days = 1)) }
            .takeWhile { it <= to }.map { Triple(it.toString(), Format.weekdayShort(it.dayOfWeek, s), it.dayOfMonth.toString()) }.toList()
        // Maps each shift code to its hours. A missing code becomes "" and unparseable hours
        // become 0.0. If a code appears twice, the later entry wins.
        val hours = objects(json, "shifts").associate { (text(it, "code") ?: "") to (text(it, "hours")?.toDoubleOrNull() ?: 0.0) }
        val staff = objects(json, "staff")
        val rows = staff.mapIndexed { i, p ->
            val codes = days.map { (iso) -> ((p["days"] as? JsonObject)?.get(iso) as? JsonPrimitive)?.content ?: "" }
            // Only codes listed in shifts count as worked, so leave codes and blanks add nothing.
            // With D = 8 hours, the codes D, D, AL give 2 days and "16".
            val worked = codes.filter { it in hours }
            // Cell order is serial, staff number, name, designation, then one cell per day, then
            // days and hours worked. Both layout and the leave legend rely on day cells starting
            // at index 4.
            listOf((i + 1).toString(), text(p, "employee_number") ?: "", text(p, "name") ?: "", text(p, "designation") ?: "") +
                codes + listOf(worked.size.toString(), number(worked.sumOf { hours.getValue(it) }))
        }
        // Row indices are split into pages of ROWS. For example, 50 staff give pages of 22, 22 and
        // 6.
        val pages = rows.indices.chunked(ROWS)
        // groups counts staff per designation. leaves lists every distinct non-empty day code,
        // shift codes included, sorted and paired with its label from CODE_KEYS, or with the code
        // itself when there is no label.
        return DutyRotaPlan(
            ministry = s.get(K.dutyRotaMinistry),
            title = s.get(K.dutyRotaTitle),
            labels = listOf(K.dutyRotaSn, K.dutyRotaStNo, K.dutyRotaName, K.dutyRotaDes).map(s::get) +
                listOf(s.get(K.dutyRotaWorkedD), s.get(K.dutyRotaHrs)),
            institution = "${s.get(K.dutyRotaInstitution)}: ${text(json, "institution") ?: ""}",
            department = "${s.get(K.dutyRotaDepartment)}: ${text(json, "department") ?: ""}",
            governorate = "${s.get(K.dutyRotaGovernorate)}: ${text(json, "governorate") ?: ""}",
            from = "${s.get(K.dutyRotaFrom)}: ${Format.date(from, s, weekday = false)}",
            to = "${s.get(K.dutyRotaTo)}: ${Format.date(to, s, weekday = false)}",
            left = listOf(K.dutyRotaRuleA, K.dutyRotaRuleB, K.dutyRotaRuleC).map(s::get),
            days = days,
            officialLabel = s.get(K.dutyRotaOfficialHours),
            officialTotal = text(json, "official_hours") ?: "",
            workedHrs = s.get(K.dutyRotaWorkedHrs),
            groups = staff.groupingBy { text(it, "designation") ?: "" }.eachCount().toList(),
            leaves = rows.flatMap { it.subList(4, 4 + days.size) }.filter { it.isNotEmpty() }.distinct().sorted()
                .map { "$it ${ScheduleFeed.CODE_KEYS[it]?.let(s::get) ?: it}" },
            rows = rows,
            pages = pages,
            pageLabels = pages.indices.map { "${s.get(K.dutyRotaPage)} ${it + 1} ${s.get(K.dutyRotaPo)} ${pages.size}" },
            fileName = "duty-rota-$from.pdf",
        )
    }

    internal fun layout(plan: DutyRotaPlan, measure: (String, Float) -> Float): RosterPdfDoc {
        val fixed = listOf(22f, 44f, 120f, 70f)
        // Day columns share what remains after the margins, the four fixed columns and the two
        // 40-point totals: 842 − 48 − 256 − 80 = 458 points, so 30 days give about 15.3 points
        // each. coerceAtLeast(1) keeps an empty period from dividing by zero.
        val dayW = (W - 2 * M - fixed.sum() - 2 * 40f) / plan.days.size.coerceAtLeast(1)
        val widths = fixed + List(plan.days.size) { dayW } + listOf(40f, 40f)
        // Each day head holds two lines, weekday and day number; rowOf splits them on the newline.
        val heads = plan.labels.take(4) + plan.days.map { "${it.second}\n${it.third}" } + plan.labels.drop(4)
        val pages = plan.pages.mapIndexed { p, indices ->
            val ops = mutableListOf<PdfOp>()
            ops += PdfText(M, M, 300f, 10f, PdfInk.Quiet, plan.ministry)
            ops += PdfText(M, M + 14f, 300f, 16f, PdfInk.Ink, plan.title)
            listOf(plan.institution, plan.department, plan.governorate).forEachIndexed { i, t ->
                ops += PdfText(W - M - 300f, M + i * 12f, 300f, 8f, PdfInk.Ink, t, PdfAlign.Right)
            }
            ops += PdfText(M, M + 38f, 400f, 9f, PdfInk.Quiet, "${plan.from}   ${plan.to}")
            var y = M + 56f
            // Draws one row at the current y, then moves y down by ROW_H and rules a line under
            // it.
            fun rowOf(cells: List<String>, ink: PdfInk, size: Float) {
                var x = M
                cells.forEachIndexed { i, c ->
                    val code = c.takeIf { i in 4 until 4 + plan.days.size && it.isNotEmpty() }
                    if (code != null) ops += PdfRect(x + 0.5f, y + 1f, widths[i] - 1f, ROW_H - 2f, PdfInk.Line, code)
                    // Stacked lines sit size points apart; only the head cells have more than one.
                    c.split("\n").forEachIndexed { j, part ->
                        ops += PdfText(x + 2f, y + 3f + j * size, widths[i] - 4f, size, ink, fit(part, widths[i] - 4f, size, measure), code = code)
                    }
                    x += widths[i]
                }
                y += ROW_H
                ops += PdfLine(M, y, W - M, y, PdfInk.Line, 0.5f)
            }
            rowOf(heads, PdfInk.Quiet, 6f)
            indices.forEach { rowOf(plan.rows[it], PdfInk.Ink, 7f) }
            // The footer lines follow 10 points apart: the three rules, the official hours, the
            // designation counts and the leave legend.
            y += 10f
            (plan.left + "${plan.officialLabel}: ${plan.officialTotal}" +
                plan.groups.joinToString("   ") { "${it.first}: ${it.second}" } + plan.leaves.joinToString("   ")).forEach {
                ops += PdfText(M, y, W - 2 * M, 7f, PdfInk.Quiet, it)
                y += 10f
            }
            ops += PdfText(W - M - 120f, H - M, 120f, 7f, PdfInk.Quiet, plan.pageLabels[p], PdfAlign.Right)
            PdfPage(W, H, ops)
        }
        return RosterPdfDoc(plan.fileName, plan.title, pages)
    }

    private fun objects(json: JsonObject, key: String) = (json[key] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()

    /**
     * Whole numbers print without a decimal point: 16.0 becomes "16", while 7.5 stays "7.5".
     */
    private fun number(x: Double): String = if (x % 1.0 == 0.0) x.toLong().toString() else x.toString()

    private fun fit(text: String, width: Float, size: Float, measure: (String, Float) -> Float): String {
        var cut = text
        // Drops characters from the end until the text fits, without adding an ellipsis; if not
        // even one character fits, the result is empty.
        while (cut.isNotEmpty() && measure(cut, size) > width) cut = cut.dropLast(1)
        return cut
    }

    private companion object {
        // Landscape A4 in points, its margin, a row's height and the rows a page holds.
        const val W = 842f
        const val H = 595f
        const val M = 24f
        const val ROW_H = 16f
        /**
         * A full page's table runs from y = 80 through the head and 22 rows to 448. The six footer
         * lines then end near 518, above the page label at 571.
         */
        const val ROWS = 22
    }
}
