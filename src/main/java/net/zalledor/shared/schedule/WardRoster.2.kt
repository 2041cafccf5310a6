/*
 * Turns one department schedule matrix, fetched as a JSON object into WardData, into the ward
 * screen's models: a seven-day grid, a per-day table of who works which shift, a per-cell code
 * card and a colleague's remaining days. Every view method after load reads only the WardData it
 * is given, so load must run first and the rest fetch nothing. Rows are JSON objects whose "days"
 * object maps ISO dates to cells holding "key" or "code" and an "in_charge" flag, and every reader
 * tries "key" before "code". The signed-in user's row is found by matching the principal's
 * employee id against "employee_id".
 */
package net.zalledor.shared.schedule

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.LiveRoster
import net.zalledor.shared.manager.Stamp

/**
 * The ward view — presentation over the department's schedule matrix.
 * Display names are first names while they stay distinct; rows whose
 * first names collide show their full names instead.
 */
class WardRoster(private val session: Session, private val s: Strings) {
    /**
     * English strings. Most labels in the week grid, day table and legend read from these, while
     * the code card and colleague list read from the injected s.
     */
    private val en = Strings.english

    companion object {
        /**
         * Codes that count as working a shift. Only these appear in the day table and get shift
         * times on the code card.
         */
        private val WORKED = setOf("M", "E", "N", "COV")
        /** Display order of the legend's codes; codes not listed here follow after them. */
        private val LEGEND_ORDER = listOf(
            "M", "E", "N", "NO", "O", "AL", "SL", "EL", "ML", "TL", "CE", "COV", "COMP"
        )
    }

    /** Today on the device clock, in the system time zone. */
    val today: LocalDate get() = Clock.System.todayIn(TimeZone.currentSystemDefault())

    /** The signed-in user's employee id, if any. */
    private val me: String? get() = session.current.principal?.employeeId

    /** One call — the department's schedule matrix. */
    @Throws(Failure::class, CancellationException::class)
    suspend fun load(dept: String): WardData = WardData(
        dept, session.api.get("/departments/$dept/schedule") as JsonObject,
    )

    /** The department's liveness stamp. */
    suspend fun stamp(dept: String): Stamp? = LiveRoster(session, s).stamp(dept)

    /** Readable when published and the matrix has rows. */
    fun readable(d: WardData): Boolean = d.published && d.rows.isNotEmpty()
    /** The not-published sentence. */
    val notPublished: String get() = en.get(K.scheduleNotPublished)

    /** The opening week: the week holding today when today is inside the
     *  schedule's window, else the week of the window's start (window still
     *  ahead) or of its end (window already past). This and [addWeeks] are
     *  the only advance rules. */
    fun firstWeek(d: WardData): LocalDate {
        // A missing window bound falls back to today, so with no window at all the anchor is
        // today.
        val start = d.start ?: today
        val end = d.end ?: today
        // Clamps today into the window. For a window of 1–30 June, today 20 May gives 1 June and
        // today 5 July gives 30 June.
        val anchor = when {
            today < start -> start
            today > end -> end
            else -> today
        }
        return ScheduleFeed.weekStartOf(anchor)
    }
    /** "June 2026" — the week's month for the bar. */
    fun title(anchor: LocalDate): String {
        // Three days after the week start is the week's middle day. A week starting 29 June is
        // titled from 2 July, so it reads as July even though it began in June.
        val mid = anchor.plus(DatePeriod(days = 3)) // by Thursday
        return Format.monthYear(mid.year, mid.monthNumber, s)
    }
    /** Step weekly (negative = earlier) — the caller chooses the month. */
    fun addWeeks(d: LocalDate, weeks: Int): LocalDate = d.plus(DatePeriod(days = weeks * 7))

    /** The 7-day week beginning [anchor]: day heads, MY row first, then the
     *  other rows — narrowed by the search box (name substring). */
    fun week(d: WardData, anchor: LocalDate, query: String): WardWeek {
        // The seven dates from anchor onward. The anchor is not realigned here, so callers pass a
        // week start from firstWeek or addWeeks.
        val dates = (0 until 7).map { anchor.plus(DatePeriod(days = it)) }
        val rows = d.rows
        // MY row: the signed-in user's employee_id; none when nobody is signed in.
        val mine = rows.firstOrNull { me != null && text(it, "employee_id") == me }
        // Names are computed over all rows, not just the filtered ones, so collisions are judged
        // across the whole ward.
        val names = displayNames(rows)
        // A blank or whitespace-only query keeps every row. Matching is a case-insensitive
        // substring test over the Arabic, English and plain names joined with spaces.
        val q = query.trim().lowercase()
        // Identity comparison drops exactly the pinned row object, so the own row is never
        // filtered by the query.
        val others = rows.filter { it !== mine }.filter { r ->
            q.isEmpty() || listOf(
                text(r, "name_ar") ?: "", text(r, "name_en") ?: "", text(r, "name") ?: "",
            ).joinToString(" ").lowercase().contains(q)
        }
        val start = d.start
        val end = d.end
        // Set only when a query was typed and no colleague row survives it; the pinned own row
        // doesn't count.
        val noMatch = q.isNotEmpty() && others.isEmpty()
        val freshness = Format.dotLine(listOf(
            // Whether the loaded window is upcoming or in force, then the schedule's state.
            when {
                // No window phrase when either bound is missing or the window has ended. Before
                // the start it reads as upcoming, and from start through end inclusive as current.
                start == null || end == null -> null
                today < start -> en.get(K.swapRosterUpcoming)
                today <= end -> en.get(K.swapRosterCurrent)
                else -> null
            },
            stateLabel(text(d.raw, "state")),
        ))
        val range = Format.dateRange(dates.first(), dates.last(), en)
        val heads = dates.map { date ->
            val hasToday = date == today
            WardHead(date.toString(), Format.weekdayShort(date.dayOfWeek, en),
                date.dayOfMonth.toString(), hasToday,
                Format.date(date, en))
        }
        // Builds one grid row. Pin marks the signed-in user's row, which shows the "you" string
        // instead of its display name.
        fun row(row: JsonObject, pin: Boolean): WardRow {
            val cells = dates.map { date ->
                val cell = ((row["days"] as? JsonObject)?.get(date.toString()) as? JsonObject)
                // A date absent from days, or a cell without key or code, yields a null key. The
                // in_charge flag is read only when a cell object exists.
                val key = cell?.let { text(it, "key") ?: text(it, "code") }
                WardCell(date.toString(), key, key?.let { ScheduleFeed.shownCode(it) }, cell != null && flag(cell, "in_charge"))
            }
            val eid = text(row, "employee_id") ?: ""
            // A row without employee_id gets an empty id.
            return WardRow(eid, if (pin) en.get(K.rosterYou) else names[row] ?: "", fullName(row), pin, cells)
        }
        // The two booleans say whether earlier and later weeks exist: the window start's week lies
        // before the anchor, or the window end's week lies after it. The flag after the no-match
        // text is set only when a search failed but the own row is still shown. The legend covers
        // the own row plus the filtered rows.
        return WardWeek(
            freshness, range,
            start != null && ScheduleFeed.weekStartOf(start) < anchor,
            end != null && ScheduleFeed.weekStartOf(end) > anchor,
            heads, mine?.let { row(it, true) }, others.map { row(it, false) },
            if (noMatch) en.get(K.rosterNoMatch) else null,
            noMatch && mine != null,
            legend(d, if (mine != null) listOf(mine) + others else others),
        )
    }
    /** Search placeholder + the day-cell tap hint. */
    val searchHint: String get() = en.get(K.rosterSearchHint)
    val tapHint: String get() = en.get(K.nurseRosterTapHint)
    /** A colleague cell's accessibility label. */
    fun openPersonLabel(name: String) = en.fill(K.nurseRosterOpenPerson, "name" to name)

    /** The day table — local, nothing fetched. Rows with a worked code that
     *  day (mornings, evenings, nights, COV), codes sorted by start time. */
    fun daySheet(d: WardData, iso: String): DaySheet {
        // An unparsable iso falls back to today for the heading, but cells are still looked up by
        // the raw iso string.
        val day = Format.parseDay(iso) ?: today
        // Shift definitions keyed by code. Entries without a code share the empty key, and the
        // last one wins.
        val known = d.shifts.associateBy { text(it, "code") ?: "" }
        // Keeps codes in first-seen order, each with its rows paired with their in_charge flag.
        val byCode = LinkedHashMap<String, MutableList<Pair<JsonObject, Boolean>>>()
        for (row in d.rows) {
            val cell = ((row["days"] as? JsonObject)?.get(iso)
                as? JsonObject) ?: continue
            // Cells with neither key nor code are skipped, like dates missing from a row.
            val key = text(cell, "key") ?: text(cell, "code") ?: continue
            if (key !in WORKED) continue       // off and leave aren't on the table
            byCode.getOrPut(key) { mutableListOf() } += row to flag(cell, "in_charge")
        }
        // Orders codes by their shift's start text, compared as strings, and then by code. A code
        // without a known shift or start sorts as "99". So M starting at "07:00" precedes N at
        // "19:00", and COV with no definition follows both.
        val codes = byCode.keys.sortedWith(compareBy({ known[it]?.let { s -> text(s, "start") ?: text(s, "start_time") } ?: "99" }, { it }))
        // The today prefix appears only when the parsed day equals today. The empty message
        // appears only when no worked code was found.
        return DaySheet(
            if (day == today) Format.dotLine(listOf(en.get(K.today), Format.date(day, en))) else Format.date(day, en),
            if (codes.isEmpty()) en.get(K.nurseRosterDayEmpty) else null,
            codes.map { code ->
                val shift = known[code]
                // In-charge people come first, because false sorts before true and the key is the
                // negated flag. Ties are broken by full name.
                val people = byCode.getValue(code).sortedWith(compareBy({ !it.second }, { fullName(it.first) }))
                DayGroup(
                    code,
                    shift?.let { Format.localizedName(text(it, "name_en"), text(it, "name_ar")) } ?: codeLabel(en, code, d),
                    shift?.let { shiftTime(it, en) },
                    en.fill(K.nurseRosterDayPeople, "count" to people.size),
                    people.map { (row, lead) ->
                        val eid = text(row, "employee_id")
                        val mine = eid != null && eid == me
                        // Own row: no id and "you" instead of the name.
                        DayPerson(if (mine) null else eid, if (mine) en.get(K.rosterYou) else fullName(row), lead)
                    },
                )
            },
        )
    }

    /** The shift card for a row's code on the tapped date, strictly from this
     *  matrix payload: reason, code in both languages, and shift times for
     *  worked codes only. */
    fun codeSheet(d: WardData, employeeId: String?, iso: String): CodeSheet? {
        // Returns null when no row matches, when the row has no cell for iso, or when the cell has
        // neither key nor code.
        val row = d.rows.firstOrNull { text(it, "employee_id") == employeeId } ?: return null
        val cell = ((row["days"] as? JsonObject)?.get(iso)
            as? JsonObject) ?: return null
        val code = (text(cell, "key") ?: text(cell, "code") ?: return null)
            .let { k -> if (k == "O" && text(cell, "reason") == "after_nights") "NO" else k }  // off after nights reads as NO
        // The second label comes from whichever of English and Arabic is not the current language.
        // It is dropped when it reads the same as the current label, as with a code that falls
        // back to itself in both.
        val otherLang = if (s.isArabic) Strings.english else Strings.arabic
        val shownOther = codeLabel(otherLang, code, d).let { o ->
            if (o == codeLabel(s, code, d)) null else o
        }
        val shift = d.shifts.firstOrNull { text(it, "code") == code }
        val isMine = text(row, "employee_id") == me
        val lead = flag(cell, "in_charge")
        // Times are shown only for worked codes that also have a shift definition, which is what
        // makes the later shift!! hold.
        val worked = code in WORKED && shift != null
        // In the reason choice, any code not listed, including leave codes and unknown payload
        // codes, gets the leave reason.
        return CodeSheet(
            code, codeLabel(s, code, d), shownOther,
            // Own row: no name. Colleague: the shown name.
            (if (isMine) null else displayNames(d.rows)[row]).let { who -> Format.dotLine(listOf(who, Format.parseDay(iso)?.let { Format.date(it, s) })) },
            if (worked) s.get(K.rosterSheetTime) else null,
            if (worked) shiftTime(shift!!) else null,
            s.get(K.rosterSheetReason),
            when (code) {
                "E", "M", "N" -> s.get(K.rosterReasonWork)
                "O" -> s.get(K.rosterReasonO)
                "COMP" -> s.get(K.rosterReasonCOMP)
                "COV" -> s.get(K.rosterReasonCOV)
                "NO" -> s.get(K.rosterReasonNO)
                else -> s.get(K.rosterReasonLeave)
            },
            if (lead) s.get(K.rosterLeadMark) else null,
        )
    }

    /** A colleague's remaining days — rendered from the matrix already
     *  loaded, from today up to the window's end. Null when the colleague
     *  has no row. */
    fun colleague(d: WardData, employeeId: String): List<ColleagueDay>? {
        // Null only when the colleague has no row. A row without a days object gives an empty
        // list.
        val row = d.rows.firstOrNull { text(it, "employee_id") == employeeId } ?: return null
        val days = row["days"] as? JsonObject ?: return emptyList()
        val end = d.end
        // Keys that don't parse as dates are dropped. The rest are kept from today through the
        // window's end, with no upper limit when end is missing, and are sorted by date rather
        // than by key text.
        return days.keys.mapNotNull { iso -> Format.parseDay(iso)?.let { it to iso } }
            .filter { (day) -> day >= today && (end == null || day <= end) }
            .sortedBy { it.first }
            .mapNotNull { (day, iso) ->
                val cell = days[iso] as? JsonObject ?: return@mapNotNull null
                // A cell with neither key nor code still yields a day, with an empty code.
                val code = text(cell, "key") ?: text(cell, "code") ?: ""
                val shift = d.shifts.firstOrNull { text(it, "code") == code }
                ColleagueDay(
                    iso,
                    Format.date(day, s).let { date ->
                        if (day == today) Format.dotLine(listOf(s.get(K.today), date)) else date
                    },
                    code,
                    shift?.let { shiftTime(it) },
                    if (flag(cell, "in_charge")) s.get(K.rosterLeadMark) else null,
                )
            }
    }

    /** Why a colleague's list may be empty: unpublished month, or a month the
     *  colleague is not part of. Null when the colleague has a row. */
    fun colleagueEmpty(d: WardData, employeeId: String): String? = when {
        // The unpublished check runs first, so an unpublished month never says the colleague is
        // missing from the roster.
        !d.published -> s.get(K.scheduleNotPublished)
        d.rows.none { text(it, "employee_id") == employeeId } -> s.get(K.nurseRosterNotInRoster)
        else -> null
    }
    val nothingLeft: String get() = s.get(K.nurseRosterNothingLeft)

    /** Whether [employeeId] is the signed-in user. */
    fun isMe(employeeId: String): Boolean = employeeId == me

    /** Canvas rows: first names, or the full name for rows whose first
     *  word is shared with another row. A row holding mornings-in-charge
     *  wears a ward-in-charge tag. */
    private fun displayNames(rows: List<JsonObject>): Map<JsonObject, String> {
        // Takes the first word after trimming and splitting on whitespace runs. An empty name
        // gives an empty first word, so all nameless rows collide with each other.
        fun first(name: String) = name.trim().split(Regex("\\s+")).first()
        // Counts rows per first word. Two rows named Sara Ali and Sara Omar both show full names,
        // while a lone Mona Hassan shows Mona.
        val counts = rows.groupBy { first(fullName(it)) }.mapValues { it.value.size }
        // The official_mornings tag is appended whether the row shows its first name or its full
        // name.
        return rows.associateWith { r ->
            val n = fullName(r)
            (if ((counts[first(n)] ?: 0) > 1) n else first(n)) +
                (if (flag(r, "official_mornings")) " (${en.get(K.rosterWardInCharge)})" else "")
        }
    }
    /**
     * Falls back to an empty string when no name field gives a value, and displayNames and the
     * sorts then see that empty string.
     */
    fun fullName(r: JsonObject) = Format.localizedName(text(r, "name_en"), text(r, "name_ar"), text(r, "name")) ?: ""

    /** The legend: the shift codes plus the codes in the given rows, one line
     *  each; M/E/N carry their hours. A ★ line follows when any of those
     *  cells is a lead shift. */
    private fun legend(d: WardData, rows: List<JsonObject>): List<String> {
        // "7" for a whole hour, "7:30" otherwise.
        fun hh(t: String?): String = (t ?: "").split(":").let { p -> if (p.size > 1 && p[1] != "00" && p[1] != "0") "${p[0]}:${p[1]}" else p[0] }
        // Every cell object from the given rows across the whole loaded window, not just the shown
        // week.
        val cells = rows.flatMap { (it["days"] as? JsonObject)?.values ?: emptyList() }.mapNotNull { it as? JsonObject }
        // Codes from the shift definitions and from these cells, with duplicates removed by the
        // set.
        val visible = (d.shifts.mapNotNull { text(it, "code") } + cells.mapNotNull {
            text(it, "key") ?: text(it, "code")
        }).toSet()
        // Codes listed in LEGEND_ORDER come first, in that order, followed by the rest in the
        // set's iteration order. Cells holding M, AL and X give M, AL, X.
        return LEGEND_ORDER.filter { it in visible }.plus((visible - LEGEND_ORDER.toSet())).map { code ->
            val name = when (code) { "E" -> en.get(K.legendEvening); "M" -> en.get(K.legendMorning); "N" -> en.get(K.legendNight); else -> codeLabel(en, code, d) }
            val shift = d.shifts.firstOrNull { text(it, "code") == code }
            // Hours appear only for M, E and N with a shift definition. hh drops whole-hour
            // minutes, so 07:00 to 15:30 becomes 7–15:30, wrapped in Unicode left-to-right isolate
            // marks.
            val hours = if (code in listOf("M", "E", "N") && shift != null) {
                " \u2066${hh(text(shift, "start") ?: text(shift, "start_time"))}\u2013${hh(text(shift, "end") ?: text(shift, "end_time"))}\u2069"
            } else ""
            "${ScheduleFeed.shownCode(code)} $name$hours"
        }.let { if (cells.any { flag(it, "in_charge") }) it + "\u2605 ${en.get(K.rosterLeadMark)}" else it }
    }
    /**
     * Defaults to the injected language; the day table passes the English strings instead.
     */
    private fun shiftTime(shift: JsonObject, s: Strings = this.s) =
        Format.shiftTime(
            text(shift, "start") ?: text(shift, "start_time"), text(shift, "end") ?: text(shift, "end_time"), flag(shift, "is_overnight"), s,
        )
    /** Label for a code: the shipped string for known codes, else the
     *  payload's leave type name, else the code itself. */
    private fun codeLabel(s: Strings, code: String, d: WardData): String {
        // Rebuilt on every call from the payload's leave_types array. A missing or non-array value
        // yields no payload names.
        val leaveTypes = ((d.raw["leave_types"] as? JsonArray) ?: emptyList()).filterIsInstance<JsonObject>()
        // Each leave type maps its code to name_en, else name_ar, else the code itself.
        val fromPayload = leaveTypes.associate { (text(it, "code") ?: "") to (text(it, "name_en") ?: text(it, "name_ar") ?: text(it, "code") ?: "") }
        // Shipped strings win over payload names, so the label follows the
        // language of [s].
        return ScheduleFeed.CODE_KEYS[code]?.let(s::get)
            ?: fromPayload[code]
            ?: code
    }

    /**
     * An unknown state passes through as its raw text, and a null state gives null.
     */
    private fun stateLabel(state: String?): String? = when (state) {
        "DRAFT" -> en.get(K.stDraft)
        "PLANNING" -> en.get(K.stPlanning)
        "PUBLISHED" -> en.get(K.stPublished)
        "UNDER_REVIEW" -> en.get(K.stUnderReview)
        "APPROVED" -> en.get(K.stApproved)
        "CLOSED" -> en.get(K.stClosed)
        "ARCHIVED" -> en.get(K.stArchived)
        "SUPERSEDED" -> en.get(K.stSuperseded)
        "CANCELLED" -> en.get(K.stCancelled)
        else -> state
    }
}
