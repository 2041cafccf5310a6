/*
 * Turns the server's pilot-statistics responses into display models for a dashboard, a CSV
 * download and a paginated board PDF, and saves or clears per-hospital baseline entries. A
 * PilotFilter is built with start and the with-functions, then turned into query parameters. load
 * fetches the report and maps its sections, metrics, monthly trends and baseline comparisons into
 * a PilotView that keeps the raw JSON. The CSV request, the file stem and the PDF plan all read
 * the resolved period from that raw JSON, so they need a view returned by load. pdfPlan builds a
 * report-language PilotPdfPlan, and layout places it on A4 pages using a caller-supplied text
 * measure.
 */
package net.zalledor.shared.admin

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.d
import net.zalledor.shared.manager.failureMessage
import net.zalledor.shared.manager.name
import net.zalledor.shared.manager.o
import net.zalledor.shared.manager.objects
import net.zalledor.shared.manager.rows
import net.zalledor.shared.manager.t
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.schedule.PdfAlign
import net.zalledor.shared.schedule.PdfInk
import net.zalledor.shared.schedule.PdfLine
import net.zalledor.shared.schedule.PdfOp
import net.zalledor.shared.schedule.PdfPage
import net.zalledor.shared.schedule.PdfText
import net.zalledor.shared.schedule.RosterPdfDoc

/**
 * The pilot metrics as the server reports them, for the dashboard, the CSV export and the board PDF.
 *
 * A figure the server did not measure is shown as "not measurable" together with its reason, never as zero.
 *
 * The baseline comparisons and the editable baseline entries arrive with each load.
 */
class PilotStats(private val session: Session, private val strings: Strings) {

    /**
     * A getter, so every call reads whatever client the session holds at that moment.
     */
    private val api: ApiClient get() = session.api

    /**
     * Keeps the PRESETS order and pairs each code with its localized label, so a picker can show
     * the label and store the code.
     */
    val presets: List<Pair<String, String>> get() = PRESETS.map { it to presetLabel(it) }

    /**
     * Any code outside the four named presets, including "custom" and unknown codes, gets the
     * custom label.
     */
    fun presetLabel(p: String): String = strings.get(
        when (p) {
            "this_month" -> K.pilotPresetMonth
            "last_90" -> K.pilotPreset90
            "since_go_live" -> K.pilotPresetGoLive
            "last_30" -> K.pilotPreset30
            else -> K.pilotPresetCustom
        },
    )

    /**
     * The default filter is the last 30 days with no custom ends. The empty hospital and ward mean
     * all of them, because query then sends no scope parameter.
     */
    fun start(): PilotFilter = PilotFilter("last_30", null, null, "", "")
    fun withPreset(f: PilotFilter, p: String) = f.copy(preset = p)
    /**
     * Setting a range forces the custom preset. withPreset leaves from and to in place, but query
     * only sends them while the preset is custom.
     */
    fun withRange(f: PilotFilter, from: String, to: String) = f.copy(preset = "custom", from = from, to = to)
    /**
     * The ward is reset to all, because scopeLine only looks the ward up among the chosen
     * hospital's wards.
     */
    fun withHospital(f: PilotFilter, h: String) = f.copy(hospital = h, ward = "")
    fun withWard(f: PilotFilter, w: String) = f.copy(ward = w)

    /**
     * The chosen dates of a custom period. Null for a named preset, or while one end of the custom period is
     * missing.
     */
    fun rangeLine(f: PilotFilter): String? {
        if (f.preset != "custom") return null
        // If either end is missing or fails to parse, dayRange returns null.
        return dayRange(Format.parseDay(f.from), Format.parseDay(f.to))
    }

    private fun dayRange(a: LocalDate?, b: LocalDate?): String? =
        if (a == null || b == null) null else Format.date(a, strings, false) + " – " + Format.date(b, strings, false)

    /** A single ISO day as a display date, or null when it is missing or does not parse. */
    fun dayLabel(iso: String?): String? =
        Format.parseDay(iso)?.let { Format.date(it, strings, false) }

    /**
     * A custom period must have both ends before the server is asked; a named preset always asks.
     */
    fun ready(f: PilotFilter): Boolean = f.preset != "custom" || (f.from != null && f.to != null)

    /**
     * A hospital or ward with a missing id or name is kept, with empty strings in its place.
     */
    suspend fun scopes(): List<PilotHospital> {
        return objects(api.get("/admin/pilot-stats/scopes")).map { h ->
            PilotHospital(
                id = h.t("id").orEmpty(),
                name = name(h).orEmpty(),
                wards = rows(h, "wards").map { w -> PilotWard(w.t("id").orEmpty(), name(w).orEmpty()) },
            )
        }
    }

    /**
     * A custom filter that lacks one end sends only preset=custom, with no dates. Empty hospital
     * or ward strings add no parameter, so the server reports across all of them.
     */
    private fun query(f: PilotFilter): Map<String, String> = buildMap {
        put("preset", f.preset)
        if (f.preset == "custom" && f.from != null && f.to != null) {
            put("date_from", f.from)
            put("date_to", f.to)
        }
        if (f.hospital.isNotEmpty()) put("hospital_id", f.hospital)
        if (f.ward.isNotEmpty()) put("department_id", f.ward)
    }

    /** The displayed figure, or null when the server did not measure it. */
    private fun value(kind: String?, v: Double?, ops: Ops): String? {
        // Returning null instead of a number lets callers show the not-measurable reason rather
        // than a zero.
        if (v == null) return null
        // Minutes are formatted through Ops.duration and percent gets a suffix. Any other kind,
        // including null, is a plain number, so 12.5 with kind percent shows as number(12.5)
        // followed by "%".
        return when (kind) {
            "minutes" -> ops.duration(v)
            "percent" -> "${number(v)}%"
            else -> number(v)
        }
    }

    /**
     * Only the no_data code has its own sentence. Every other or missing reason falls back to the
     * generic not-measurable text.
     */
    private fun reason(code: String?): String = strings.get(
        if (code == "no_data") K.pilotReasonNoData else K.pilotNotMeasurable,
    )

    /**
     * Takes a Strings so the PDF can use the report language. An unknown or missing unit gives an
     * empty string, which side later trims away.
     */
    private fun unit(u: String?, l: Strings = strings): String = when (u) {
        "days" -> l.get(K.pilotUnitDays)
        "per_month" -> l.get(K.pilotUnitPerMonth)
        else -> ""
    }

    private fun month(key: String?): String {
        // A two-part key is printed with its parts swapped.
        val p = (key ?: "").split(*charArrayOf())
        return if (p.size == 2) "${p[1]}/${p[0]}" else (key ?: "")
    }

    /** The field's language variant when the server sends one, else the plain field. */
    private fun text(o: JsonObject, field: String, ar: Boolean = strings.isArabic): String =
        o.t("${field}_${if (ar) "" else ""}") ?: o.t(field).orEmpty()

    /**
     * Only positive changes get an explicit plus. Zero gets no sign, and negatives rely on number
     * for theirs.
     */
    private fun signed(n: Double): String = "${if (n > 0) "+" else ""}${number(n)}%"

    suspend fun load(f: PilotFilter): PilotView {
        // The response must be a JSON object. Anything else throws here, and the exception
        // propagates to the caller.
        val raw = api.get("/admin/pilot-stats", query(f)) as JsonObject
        // One Ops per load, bound to the UI strings, formats every minute figure in the dashboard.
        val ops = Ops(session, strings)

        val period = raw.o("period")
        val from = Format.parseDay(period?.t("date_from"))
        val to = Format.parseDay(period?.t("date_to"))

        // A missing baseline block becomes an empty object, so both baseline lists come out empty.
        val cmp = raw.o("baseline") ?: JsonObject(emptyMap())
        val baseline = rows(cmp, "comparisons").map { c ->
            val u = unit(c.t("unit"))
            val change = c.d("change_percent")
            BaselineLine(
                label = text(c, "label"),
                before = "${strings.get(K.pilotBaselineBefore)}: ${side(strings, c.d("baseline"), u)}",
                now = "${strings.get(K.pilotBaselineNow)}: ${side(strings, c.d("current"), u)}",
                // No change is shown without a change figure from the server.
                change = change?.let { strings.fill(K.pilotBaselineChange, "percent" to signed(it)) },
            )
        }
        // Each entry's number is formatted for display, while day keeps the raw ISO string so the
        // editor can parse it. has marks entries that already hold either kind of value.
        val entries = rows(cmp, "entries").map { e ->
            val number = e.d("value_number")
            val day = e.t("value_date")
            BaselineEntry(
                key = e.t("key").orEmpty(),
                label = text(e, "label"),
                date = e.t("type") == "date",
                unit = unit(e.t("unit")),
                number = number?.let { number(it) }.orEmpty(),
                day = day,
                note = e.t("note").orEmpty(),
                has = number != null || day != null,
            )
        }

        val sections = rows(raw, "sections").map { s ->
            val title = text(s, "label")
            val metrics = rows(s, "metrics").map { m ->
                val kind = m.t("kind")
                val trend = rows(m, "trend")
                // The largest measured month scales the bars. For example, values 40, 80 and null
                // give fractions 0.5, 1 and 0. With no measured month, or no positive value, max
                // stays at most zero and every fraction is 0.
                val max = trend.mapNotNull { it.d("value") }.maxOrNull() ?: 0.0
                val from = Format.parseDay(m.t("data_from"))
                val asOfDay = Format.parseDay(m.t(""))
                // The note prefers the data-from date and falls back to the as-of date when the
                // first is absent.
                PilotMetric(
                    key = m.t("key").orEmpty(),
                    label = text(m, "label"),
                    value = value(kind, m.d("value"), ops),
                    ltr = kind != "minutes",
                    why = if (value(kind, m.d("value"), ops) == null) reason(m.t("reason")) else null,
                    note = from?.let { strings.fill(K.pilotDataFrom, "date" to Format.date(it, strings, false)) }
                        ?: asOfDay?.let { strings.fill(K.pilotAsOf, "date" to Format.date(it, strings, false)) },
                    months = trend.map { row ->
                        val v = row.d("value")
                        // Only a field reading exactly "true" counts as partial. Partial months
                        // get an asterisk in the label, while the spoken text in said uses the
                        // plain month.
                        val partial = row.t("partial") == "true"
                        val mk = month(row.t("month"))
                        PilotMonth(
                            month = if (partial) "$mk*" else mk,
                            value = value(kind, v, ops),
                            fraction = if (v == null || max <= 0) 0f else (v / max).toFloat().coerceIn(0f, 1f),
                            partial = partial,
                            said = "$mk: ${value(kind, v, ops) ?: strings.get(K.pilotNotMeasurable)}",
                        )
                    },
                    measured = trend.any { it.d("value") != null },
                    anyPartial = trend.any { it.t("partial") == "true" },
                    definition = text(m, "definition"),
                    parts = rows(m, "breakdown").map { b ->
                        PilotPart(
                            label = text(b, "label"),
                            value = value(b.t("kind"), b.d("value"), ops)
                                ?: strings.get(K.pilotNotMeasurable),
                            ltr = b.t("kind") != "minutes",
                        )
                    },
                )
            }
            PilotSection(title, metrics)
        }

        // The range comes from the server's resolved period, not the filter, so named presets also
        // show concrete dates.
        return PilotView(
            range = dayRange(from, to),
            hospitalId = cmp.t("hospital_id"),
            baseline = baseline,
            entries = entries,
            sections = sections,
            raw = raw,
        )
    }

    /**
     * A missing side shows "not entered". trim removes the trailing space left when the unit is
     * empty.
     */
    private fun side(strings: Strings, d: Double?, unit: String): String =
        if (d == null) strings.get(K.pilotBaselineNotEntered) else "${number(d)} $unit".trim()

    // ----- refusals -------------------------------------------------------------------------------

    /** A readable sentence for a refused period or a missing go-live date; null for any other failure. */
    fun refusal(e: Throwable): String? {
        // Only Failure.Domain errors are inspected. The five period codes share one message.
        val c = (e as? Failure.Domain)?.code ?: return null
        return when (c) {
            "GO_LIVE_NOT_SET" -> strings.get(K.pilotGoLiveNeeded)
            "PERIOD_REVERSED",
            "PERIOD_IN_FUTURE",
            "PERIOD_UNKNOWN",
            "PERIOD_TOO_LONG",
            "PERIOD_REQUIRED",
            -> strings.get(K.pilotErrPeriod)
            else -> null
        }
    }

    // ----- the one readable line ------------------------------------------------------------------

    fun scopeLine(f: PilotFilter, scopes: List<PilotHospital>, l: Strings = strings): String {
        // When no scope matches the filter's hospital, the line reads "all hospitals" and the ward
        // part is null. Within a matched hospital, an unmatched ward reads "all wards".
        val hospital = scopes.firstOrNull { it.id == f.hospital }
        val ward = if (hospital == null) null
            else hospital.wards.firstOrNull { it.id == f.ward }?.name ?: l.get(K.pilotAllWards)
        return Format.dotLine(listOf(hospital?.name ?: l.get(K.pilotAllHospitals), ward))
    }

    /** The export file name stem, `zalledor-pilot-{from}-{to}`, taken from the loaded period. */
    fun stem(v: PilotView): String {
        // Built from the period stored in the raw response, so a named preset still yields
        // concrete dates in the name.
        val from = v.raw.o("period")?.t("date_from")
        val to = v.raw.o("period")?.t("date_to")
        return "zalledor-pilot-$from-$to"
    }

    suspend fun csv(f: PilotFilter, v: PilotView): ByteArray {
        val period = v.raw.o("period")
        // Always asks for a custom period with the view's resolved dates, so the CSV covers the
        // period on screen even if the preset would now resolve differently. The hospital and ward
        // still come from the current filter.
        val query = buildList {
            add("preset=custom")
            add("date_from=${period?.t("date_from")}")
            add("date_to=${period?.t("date_to")}")
            if (f.hospital.isNotEmpty()) add("hospital_id=${f.hospital}")
            if (f.ward.isNotEmpty()) add("department_id=${f.ward}")
        }.joinToString("&")
        return api.getBytes("/admin/pilot-stats/export.csv?$query")
    }

    // ----- the board PDF --------------------------------------------------------------------------

    /**
     * The plan of the board PDF for a loaded view, with its strings taken from the report language.
     */
    fun pdfPlan(f: PilotFilter, v: PilotView, scopes: List<PilotHospital>): PilotPdfPlan {
        // The generated stamp uses today's date in the device's default time zone.
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        val lang = if (strings.isArabic) "" else ""
        // The PDF gets its own Strings and Ops, separate from the UI instance, so labels and
        // durations follow the report language.
        val s = Strings.of(lang)
        val o = Ops(session, s)
        val raw = v.raw
        val period = raw.o("period")
        val from = Format.parseDay(period?.t("date_from"))
        val to = Format.parseDay(period?.t("date_to"))
        val ar = lang == ""

        val title = s.get(K.pilotTitle)
        val periodText = if (from != null && to != null) plain(from) + "" + plain(to) else ""
        val scope = scopeLine(f, scopes, s)

        val sections = rows(raw, "sections").map { sec ->
            val heading = text(sec, "label", ar)
            val rows = rows(sec, "metrics").map { m ->
                val kind = m.t("kind")
                // Formatted with the report-language Ops, so minute figures match the PDF
                // language.
                val v2 = value(kind, m.d("value"), o)
                val label = text(m, "label", ar)
                // "Not measurable" is printed together with its reason.
                val figure = v2 ?: "${s.get(K.pilotNotMeasurable)} (${s.get(
                    if (m.t("reason") == "no_data") K.pilotReasonNoData else K.pilotNotMeasurable,
                )})"
                // Only measured months are listed, so unmeasured months are absent from the PDF.
                // Partial months get no asterisk here.
                val trend = rows(m, "trend")
                    .filter { it.d("value") != null }
                    .joinToString("   ") { "${month(it.t("month"))}: ${value(kind, it.d("value"), o)}" }
                PilotPdfRow(label, figure, trend)
            }
            PilotPdfSection(heading, rows)
        }

        val baseTitle = s.get(K.pilotBaselineTitle)
        // With no baseline block this list is empty, and layout then skips the baseline title and
        // table.
        val comparisons = raw.o("baseline")?.let { rows(it, "comparisons") }.orEmpty()
        val baseline = comparisons.map { c ->
            val u = unit(c.t("unit"), s)
            val label = text(c, "label", ar)
            val before = "${s.get(K.pilotBaselineBefore)} ${side(s, c.d("baseline"), u)}"
            val now = "${s.get(K.pilotBaselineNow)} ${side(s, c.d("current"), u)}"
            val change = c.d("change_percent")?.let { "   ${s.fill(K.pilotBaselineChange, "percent" to signed(it))}" }.orEmpty()
            // Baseline rows reuse the three-column row: the before figure goes in the value
            // column, and "now" plus any change goes in the trend column.
            PilotPdfRow(label, before, "$now$change")
        }

        return PilotPdfPlan(
            rtl = ar,
            title = title,
            period = periodText,
            scope = scope,
            sections = sections,
            baselineTitle = baseTitle,
            baseline = baseline,
            note = s.get(K.pilotPrivacyNote),
            generated = s.fill(K.pilotGenerated, "date" to plain(today)),
            name = "${stem(v)}.pdf",
        )
    }

    /**
     * Gives day/month/year with a two-digit day and month and a zero-padded four-digit year,
     * independent of locale. The month's zero-based ordinal plus one gives 1–12, so day 5 with
     * ordinal 2 prints 05/03.
     */
    private fun plain(d: LocalDate): String = "${Format.two(d.dayOfMonth)}/${Format.two(d.month.ordinal + 1)}/${d.year.toString().padStart(4, '0')}"

    /**
     * Lays the plan out on A4 pages. Text widths come from [measure]; every page ends with the privacy note
     * and the generated stamp at its foot.
     */
    fun layout(plan: PilotPdfPlan, measure: (String, Float) -> Float): RosterPdfDoc {
        // A4 in PDF points with a 32-point margin, which leaves a content width cw of 531.
        val W = 595f
        val H = 842f
        val m = 32f
        val cw = W - 2 * m
        // RTL only changes the side each line is anchored to.
        val align = if (plan.rtl) PdfAlign.Right else PdfAlign.Left

        val pages = mutableListOf<PdfPage>()
        var ops = mutableListOf<PdfOp>()
        var y = m
        // In RTL the offset is counted from the right margin and the result is the left edge of
        // the box. For a full-width box, 595 − 32 − 0 − 531 = 32, the same as in LTR.
        fun x(offset: Float, wd: Float) = if (plan.rtl) W - m - offset - wd else m + offset
        // Words are packed greedily: a word joins the current line if the joined text measures at
        // most wd − 2, otherwise it starts a new line. A word wider than wd is kept whole on its
        // own line.
        fun wrap(text: String, wd: Float, size: Float): List<String> {
            val out = mutableListOf<String>()
            for (word in text.split(*charArrayOf())) {
                val current = out.lastOrNull()
                if (current != null && measure("$current $word", size) <= wd - 2f) out[out.lastIndex] = "$current $word"
                else out.add(word)
            }
            // An empty result becomes one empty line, so callers still reserve a line of height.
            return out.ifEmpty { listOf("") }
        }

        /** Puts the footer on the current page, closes it and starts the next one. */
        fun finish() {
            // The footer sits at 842 − 32 − 10 = 800 on every page.
            val footerY = H - m - 10f
            // The note takes 72% of the content width and the stamp the remaining 28% beside it.
            // The stamp is aligned to the opposite side.
            val noteW = cw * 0.72f
            ops.add(PdfText(x(0f, noteW), footerY, noteW, 7f, PdfInk.Quiet, plan.note, align))
            val stampW = 0.28f * cw
            ops.add(
                PdfText(
                    x(noteW, stampW), footerY, stampW, 7f,
                    PdfInk.Quiet, plan.generated, if (plan.rtl) PdfAlign.Left else PdfAlign.Right,
                ),
            )
            // Pages are only created here, so layout must end with one last finish. Because of
            // this, even an empty plan yields one page.
            pages.add(PdfPage(W, H, ops))
            ops = mutableListOf()
            y = m
        }
        fun room(h: Float) {
            // The limit of 794 stops body content 6 points short of the footer position at 800.
            if (y + h > 794f) finish()
        }
        fun line(text: String, size: Float, ink: PdfInk) {
            for (l in wrap(text, cw, size)) {
                // Each wrapped line checks for room separately, so a long text can continue on the
                // next page. The line height is 1.25 times the font size.
                room(size * 1.25f)
                ops.add(PdfText(x(0f, cw), y, cw, size, ink, l, align))
                y += size * 1.25f
            }
        }

        // The title block, the baseline table, then one table per section. Values print in the accent
        // colour, the labels in ink and the trend quiet.
        line(plan.title, 18f, PdfInk.Ink)
        y += 4f
        line(plan.period, 10f, PdfInk.Quiet)
        line(plan.scope, 10f, PdfInk.Quiet)
        y += 12f

        fun table(rows: List<PilotPdfRow>) {
            // Columns split the content width 5:3:5, about 204.2, 122.5 and 204.2 points.
            val w = listOf(5f / 13f * cw, 3f / 13f * cw, 5f / 13f * cw)
            for (row in rows) {
                val cells = listOf(
                    wrap(row.label, w[0], 9f) to 9f,
                    wrap(row.value, w[1], 9f) to 9f,
                    wrap(row.months, w[2], 7.5f) to 7.5f,
                )
                // The row height is the tallest cell plus 8 points of padding. A two-line label at
                // 9 points (22.5) beside a three-line trend at 7.5 points (28.125) gives 36.125.
                // The row is checked as a whole, so it is never split across pages.
                val height = cells.maxOf { (l, size) -> l.size * size * 1.25f } + 8f
                room(height)
                var cx = 0f
                cells.forEachIndexed { i, (cell, size) ->
                    val ink = when (i) {
                        1 -> PdfInk.Accent
                        2 -> PdfInk.Quiet
                        else -> PdfInk.Ink
                    }
                    // Each cell's text box is 4 points narrower than its column, leaving a gap
                    // before the next column.
                    cell.forEachIndexed { j, l ->
                        ops.add(PdfText(x(cx, w[i]), y + 4f + j * size * 1.25f, w[i] - 4f, size, ink, l, align))
                    }
                    cx += w[i]
                }
                y += height
                // A thin rule is drawn under each row across the content width.
                ops.add(PdfLine(m, y, W - m, y, PdfInk.Line, 0.5f))
            }
        }

        // When there are no comparisons, the baseline title is skipped along with the table.
        if (plan.baseline.isNotEmpty()) {
            line(plan.baselineTitle, 12f, PdfInk.Ink)
            y += 4f
            table(plan.baseline)
            y += 12f
        }

        for (section in plan.sections) {
            // Asks for 40 points before the heading, so a heading is not left at the foot of a
            // page with no row after it.
            room(40f)
            line(section.title, 12f, PdfInk.Ink)
            y += 4f
            table(section.rows)
            y += 12f
        }

        // Closes the last page and adds its footer.
        finish()

        return RosterPdfDoc(plan.name, plan.title, pages)
    }

    // ----- baseline -------------------------------------------------------------------------------

    private fun path(hospital: String, key: String) = "/admin/pilot-stats/baseline/$key?hospital_id=$hospital"

    /**
     * A save is allowed only once the field holds a valid value: the date row needs a chosen date, the
     * number row a number (a decimal comma is accepted).
     */
    fun canSave(e: BaselineEntry, number: String, day: String?): Boolean =
        if (e.date) day != null else number.trim().replace(',', '.').toDoubleOrNull() != null

    /**
     * The number is normalized the same way canSave checks it. A number that does not parse is
     * sent as null, and a date row without a day sends a null date, so callers should check
     * canSave first.
     */
    suspend fun saveBaseline(hospital: String, e: BaselineEntry, number: String, day: String?, note: String): Answer = run {
        val body = buildJsonObject {
            // A date row sends only the date, a number row only the number.
            if (e.date) put("value_date", day) else put("value", number.trim().replace(',', '.').toDoubleOrNull())
            // A blank note is sent as null.
            val n = note.trim()
            if (n.isEmpty()) put("note", JsonNull) else put("note", n)
        }
        // The hospital travels as a query parameter on the key's path.
        api.put(path(hospital, e.key), body)
    }

    /**
     * Deletes the stored entry for that hospital and key. The result is reported through run in
     * the same way as a save.
     */
    suspend fun clearBaseline(hospital: String, e: BaselineEntry): Answer = run { api.delete(path(hospital, e.key)) }

    /**
     * Cancellation is rethrown so that a cancelled coroutine is not reported as a failed save.
     * Every other throwable becomes a negative Answer carrying failureMessage text.
     */
    private suspend fun run(call: suspend () -> Any?): Answer =
        try {
            // The response body is not read.
            call()
            Answer(true, strings.get(K.pilotBaselineSaved))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Answer(false, null, refusal = failureMessage(e, strings))
        }

    /**
     * Shares failureMessage with run, so load and export errors read the same as baseline errors.
     */
    fun failure(e: Throwable): String = failureMessage(e, strings)

    val exportFailed: String get() = strings.get(K.pilotExportFailed)

    companion object {
        // This order drives the order of presets. The default in start, last_30, is the second
        // entry.
        val PRESETS = listOf("this_month", "last_30", "last_90", "since_go_live", "custom")
    }
}
