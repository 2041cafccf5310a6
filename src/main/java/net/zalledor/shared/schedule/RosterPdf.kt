/*
 * Lays a ward roster out as PDF pages: one landscape A4 page per week of the published period
 * (more when the rows do not fit), a name column and seven day columns, each cell a box in its
 * shift's colour with the code, a star for the one in charge, and the legend at the foot. Only the
 * signed-in user's row, or every row for the whole ward. The roster comes from WardRoster; text
 * widths come from the caller's measure, so names are cut to fit the column. Drawing the pages is
 * the renderer's job.
 */
package net.zalledor.shared.schedule

import java.util.concurrent.CancellationException
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

class RosterPdf(session: Session, private val s: Strings) {
    private val ward = WardRoster(session, s)

    val pill: String get() = s.get(K.rosterPdf)
    val wholeLabel: String get() = s.get(K.pdfWhole)
    val mineLabel: String get() = s.get(K.pdfMine)

    /** Title and detail when the phone could not draw or hand on the file. */
    val platformFailed: Pair<String, String> get() = s.get(K.errGenericTitle) to s.get(K.pdfFailed)

    /** The share sheet's subject line. */
    fun subject(whole: Boolean): String = Format.dotLine(listOf(s.get(K.pdfRosterTitle), if (whole) wholeLabel else mineLabel))

    /** The roster of [department] as a document, or why there is none. */
    suspend fun make(department: String, whole: Boolean, measure: (String, Float) -> Float): PdfOutcome {
        val d = try {
            ward.load(department)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return PdfOutcome(null, s.get(K.pdfFailed), failureText(e, s), true)
        }
        val start = d.start
        val end = d.end
        if (!ward.readable(d) || start == null || end == null) return PdfOutcome(null, s.get(K.pdfNoRows), ward.notPublished, true)
        val weeks = generateSequence(ScheduleFeed.weekStartOf(start)) { ward.addWeeks(it, 1) }.takeWhile { it <= end }
            .map { ward.week(d, it, "") }
        // Own row only, or own row first and then the others.
        val pages = weeks.flatMap { w -> (listOfNotNull(w.mine) + if (whole) w.rows else emptyList()).chunked(ROWS).map { page(w, it, measure) } }.toList()
        if (pages.isEmpty()) return PdfOutcome(null, s.get(K.pdfNoRows), null, true)
        val doc = RosterPdfDoc("roster-$department-$start.pdf", s.get(K.pdfRosterTitle), pages)
        return PdfOutcome(doc, s.get(K.pdfReady), subject(whole), false)
    }

    private fun page(w: WardWeek, rows: List<WardRow>, measure: (String, Float) -> Float): PdfPage {
        val ops = mutableListOf<PdfOp>()
        val nameW = 170f
        val dayW = (W - 2 * M - nameW) / 7
        ops += PdfText(M, M, W - 2 * M, 16f, PdfInk.Ink, "${s.get(K.pdfRosterTitle)} · ${w.label}")
        ops += PdfText(M, M + 22f, W - 2 * M, 9f, PdfInk.Quiet, w.caption)
        var y = M + 44f
        w.heads.forEachIndexed { i, h ->
            ops += PdfText(M + nameW + i * dayW, y, dayW - 4f, 9f, if (h.today) PdfInk.Accent else PdfInk.Quiet, "${h.weekday} ${h.day}")
        }
        y += 16f
        ops += PdfLine(M, y, W - M, y, PdfInk.Line, 0.5f)
        for (row in rows) {
            ops += PdfText(M, y + 7f, nameW - 6f, 10f, PdfInk.Ink, fit(row.fullName, nameW - 6f, 10f, measure))
            row.cells.forEachIndexed { i, c ->
                val x = M + nameW + i * dayW
                if (c.code != null) ops += PdfRect(x + 2f, y + 3f, dayW - 4f, ROW_H - 6f, PdfInk.Line, c.code, 3f)
                ops += PdfText(x + 6f, y + 7f, dayW - 8f, 10f, PdfInk.Ink, (c.shown ?: "") + if (c.lead) " \u2605" else "", code = c.code)
            }
            y += ROW_H
            ops += PdfLine(M, y, W - M, y, PdfInk.Line, 0.5f)
        }
        ops += PdfText(M, H - M - 12f, W - 2 * M, 8f, PdfInk.Quiet, w.legend.joinToString("   "))
        return PdfPage(W, H, ops)
    }

    // The text, cut with an ellipsis until it fits [width].
    private fun fit(text: String, width: Float, size: Float, measure: (String, Float) -> Float): String {
        if (measure(text, size) <= width) return text
        var cut = text
        while (cut.isNotEmpty() && measure("$cut\u2026", size) > width) cut = cut.dropLast(1)
        return "$cut\u2026"
    }

    private companion object {
        // Landscape A4 in points, its margin, a row's height and the rows a page holds.
        const val W = 842f
        const val H = 595f
        const val M = 32f
        const val ROW_H = 24f
        const val ROWS = 18
    }
}
