/*
 * Builds the schedule screens' view data (week rows, month grids, agenda rows and shift detail)
 * from the session's API responses and the caller's permissions. Network reads come first; the
 * view builders then take the decoded `MySchedule`, `MonthSchedule` and `Assignment` values and
 * never fetch anything themselves. `mine` keeps an offline copy in the optional store and
 * remembers its last decoded result for `upcoming`. Two one-shot requests (a week to focus on and
 * whether to open the swap picker) pass between screens through fields that the `take` methods
 * read once and clear.
 */
package net.zalledor.shared.schedule

import java.util.concurrent.CancellationException
import kotlin.math.round
import kotlin.time.Clock
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.DayOfWeek
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.home.ScheduleChanges
import net.zalledor.shared.home.homeJson
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.store.SecureStore

/**
 * The schedule feature's behaviour -- weeks, months, shift detail, the list --
 * as data the screens render.
 *
 * The GETs keep distinct failure modes: [mine] falls back to the cache on a
 * dead network and throws any other failure, while [month] throws outright.
 */
class ScheduleFeed(
    private val session: Session,
    private val s: Strings,
    // Where [mine] keeps the schedule for offline reading; null means no
    // offline copy to fall back to.
    private val cache: SecureStore? = null,
) {
    // The last schedule read from the network, for [upcoming].
    private var lastMine: MySchedule? = null

    // One-shot requests from another screen, each consumed once.
    private var focus: LocalDate? = null
    /**
     * Set by `askPickSwap` and cleared by the first `takePickSwap`, so only the next schedule
     * visit sees it.
     */
    private var pickSwap: Boolean = false

    /** Today, in the device's time zone. */
    val today: LocalDate get() = Clock.System.todayIn(TimeZone.currentSystemDefault())

    /** The department whose schedule the caller may see. */
    val ward: String? get() = session.current.principal?.departmentFor("schedule.view")

    /**
     * False when there is no principal, because the null-safe call yields null and `null == true`
     * is false.
     */
    fun can(permission: String): Boolean = session.current.principal?.can(permission) == true

    /**
     * The published schedule.
     *
     * A dead network falls back to what was last cached, marked stale. Any other
     * failure is thrown rather than served from the cache.
     */
    suspend fun mine(): MySchedule {
        // Only `Failure.Network` is caught here; every other failure from the GET propagates
        // unchanged.
        val json = try {
            session.api.get("/employees/me/schedule")
        } catch (e: Failure.Network) {
            // Reads the cache through `homeJson` directly rather than `decode`, so a corrupt entry
            // becomes null instead of `Failure.Unexpected`. A missing store, a missing entry or an
            // unreadable entry all end in rethrowing the original network failure. A cached copy
            // does not update `lastMine`.
            return cache?.read(CACHE_KEY)
                ?.let { runCatching { homeJson.decodeFromJsonElement<MySchedule>(homeJson.parseToJsonElement(it)) }.getOrNull() }
                ?.copy(stale = true)
                ?: throw e
        }
        // The raw response is written to the store only once it has decoded. `lastMine` is set only
        // after decoding succeeds, so `upcoming` sees only a schedule that came from the network.
        val decoded = decode<MySchedule>(json)
        cache?.write(CACHE_KEY, json.toString())
        return decoded.also { lastMine = it }
    }

    /**
     * The days whose roster changed -- `GET /employees/me/schedule-changes`.
     *
     * Best-effort: any failure is an empty set rather than an error.
     */
    suspend fun changedDays(): Set<String> = try {
        // Entries without a date are dropped, and repeated dates collapse into one set element.
        decode<ScheduleChanges>(session.api.get("/employees/me/schedule-changes").jsonObject)
            .changes.mapNotNull { it.date }.toSet()
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, instead of the cancellation being
        // swallowed into an empty set.
        throw e
    } catch (e: Throwable) {
        // Any other failure, including a decode failure, reads as "nothing changed".
        emptySet()
    }

    /** One month of the grid -- `GET /employees/me/schedule/month`. */
    suspend fun month(year: Int, month: Int): MonthSchedule =
        decode(session.api.get("/employees/me/schedule/month", mapOf("year" to year.toString(), "month" to month.toString())))

    /**
     * The one or two months a week spans, read in parallel. A month that fails
     * to load is left out.
     */
    suspend fun monthsFor(weekStart: LocalDate): List<MonthSchedule> = coroutineScope {
        // A week is seven days, so its span touches at most two months. For example, a week
        // starting on the 28th of a 31-day month ends on the 3rd of the next, giving two distinct
        // (year, month) pairs and two parallel fetches. A week inside one month collapses to a
        // single pair after `distinct`. `ordinal + 1` turns the month enum into 1..12 for the
        // query.
        val weekEnd = weekStart.plus(DatePeriod(days = 6))
        // Awaited in the week's order, whichever request finishes first.
        listOf(weekStart, weekEnd).map { it.year to it.month.ordinal + 1 }.distinct()
            .map { (y, m) -> async { runCatching { month(y, m) }.getOrNull() } }
            .mapNotNull { it.await() }
    }

    // ------------------------------------------------------------ Requests --

    /** Open the swap picker on the next schedule visit. */
    fun askPickSwap() { pickSwap = true }

    /** Whether the picker was asked for -- and consumed doing so. */
    fun takePickSwap(): Boolean = pickSwap.also { pickSwap = false }

    /** Land on the week that holds [iso]. */
    fun focusOn(iso: String) { focus = Format.parseDay(iso) }

    /**
     * The week [focusOn] asked for, consumed doing so -- and `null` when there is
     * none, or when the date did not parse.
     */
    fun takeFocus(): LocalDate? = focus?.let { weekStartOf(it) }.also { focus = null }

    // -------------------------------------------------- Weeks and months ---

    /** [d] moved by [days], the handler for the week navigator's chevrons. */
    fun addDays(d: LocalDate, days: Int): LocalDate = d.plus(DatePeriod(days = days))

    /** [d] moved by [months], the handler for the month navigator's chevrons. */
    fun addMonths(d: LocalDate, months: Int): LocalDate = d.plus(DatePeriod(months = months))

    /** The first of the current month, to open the month view on. */
    fun firstOfThisMonth(): LocalDate = LocalDate(today.year, today.month, 1)

    /** [first]'s month, for the navigator's title. */
    fun monthLabelOf(first: LocalDate): String = monthLabel(first.year, first.month.ordinal + 1)

    /** The month grid for the month starting at [first], one fetch. */
    suspend fun monthGridOf(first: LocalDate): MonthGridView =
        monthGrid(first.year, first.month.ordinal + 1, month(first.year, first.month.ordinal + 1))

    /**
     * Null when the period string does not parse. Every caller treats that null as an unknown
     * bound.
     */
    fun periodStart(d: MySchedule) = Format.parseDay(d.periodStart)
    fun periodEnd(d: MySchedule) = Format.parseDay(d.periodEnd)

    /**
     * The week showing on first load: today's, unless the loaded period starts
     * later -- then the week of the period's first day.
     */
    fun firstWeek(d: MySchedule): LocalDate {
        // With no parseable period start, the first week is always today's week.
        val start = periodStart(d)
        // Example: when the period starts on a later Tuesday, that Tuesday's Sunday-started week
        // is shown instead of the current one.
        return weekStartOf(if (start != null && today < start) start else today)
    }

    /**
     * The label runs from the Sunday start to the Saturday six days later.
     */
    fun weekLabel(start: LocalDate): String =
        Format.dateRange(start, start.plus(DatePeriod(days = 6)), s)

    fun monthLabel(year: Int, month: Int): String = Format.monthYear(year, month, s)

    fun listLabel(d: MySchedule): String {
        val start = periodStart(d)
        val end = periodEnd(d)
        // Either bound failing to parse gives an empty label rather than a half range.
        return if (start == null || end == null) "" else Format.dateRange(start, end, s)
    }

    /** Whether the week starting at [weekStart] reaches past the published period. */
    fun pastPeriodWeek(d: MySchedule, weekStart: LocalDate): Boolean {
        // An unknown period end never marks a week as past the period.
        val end = periodEnd(d) ?: return false
        // Example: if the period ends on a Wednesday, the week containing it ends on the Saturday
        // after, so the check is true. The whole week must fall inside the period for it to be
        // false.
        return weekStart.plus(DatePeriod(days = 6)) > end
    }

    fun pastPeriodMonth(d: MySchedule, year: Int, month: Int): Boolean {
        val end = periodEnd(d) ?: return false
        // True when the month's last day is after the period end, that is, when any part of the
        // month lies beyond it.
        return lastDay(year, month) > end
    }

    /** One shift's time and ward. */
    fun line(shift: MyShift) = ShiftLineView(
        time = if (shift.startTime != null && shift.endTime != null)
            Format.shiftTime(shift.startTime, shift.endTime, shift.isOvernight, s) else null,
        department = Format.localizedName(shift.departmentNameEn, shift.departmentNameAr),
    )

    /** A week's seven rows, by the date each one shows. */
    fun week(d: MySchedule, start: LocalDate, months: List<MonthSchedule>, changed: Set<String>): List<DayRowView> {
        // All days of the one or two months fetched by `monthsFor`, flattened so a week crossing a
        // month boundary finds both halves.
        val monthDays = months.flatMap { it.days }
        // Keys are re-rendered through `parseDay`/`toString` so they match `LocalDate.toString()`
        // below. Days without a shown code or with an unparseable date are dropped. On a repeated
        // date the later entry wins, as in `toMap`.
        val shownByDate = monthDays.mapNotNull { day ->
            day.shown?.let { shown -> Format.parseDay(day.date)?.toString()?.let { it to shown } }
        }.toMap()
        // Leave names from every fetched month.
        val leaveNames = months.fold(emptyMap<String, String>()) { acc, m -> acc + m.leaveNames }
        val periodStart = periodStart(d)
        val periodEnd = periodEnd(d)
        return (0 until 7).map { offset ->
            val date = start.plus(DatePeriod(days = offset))
            // ISO `yyyy-MM-dd` text, used both to look up month codes and to match shift dates.
            val key = date.toString()
            // Matched by date, never by row order.
            val shift = d.shifts.firstOrNull { it.date.startsWith(key) }
            // Month codes only count inside the published period.
            val inPeriod = periodStart != null && periodEnd != null && date in periodStart..periodEnd
            // A month code outside the published period is ignored, so such a day shows either its
            // shift or the outside-period label.
            val shown = if (inPeriod) shownByDate[key] else null
            // The shift's code, else the month's, else a dash.
            val cell = shift?.code ?: shown ?: "—"
            // The order matters: a real shift always wins, then the outside-period label, then the
            // rest-day code "O". After that comes no code at all, and only then a named code such
            // as a leave type.
            val label = when {
                shift != null -> Format.localizedName(shift.nameEn, shift.nameAr) ?: ""
                !inPeriod -> s.get(K.outsidePublishedPeriod)
                shown == "O" -> s.get(K.restDay)
                shown == null -> s.get(K.noShiftThatDay)
                else -> codeLabel(shown, leaveNames[shown])
            }
            // `off` is true only when there is neither a shift nor a month code.
            DayRowView(
                iso = key,
                dayShort = Format.weekdayShort(date.dayOfWeek, s),
                dayNumber = date.dayOfMonth.toString(),
                chip = cell,
                chipIsPlaceholder = shift == null && shown == null,
                title = label,
                // Only a real shift has a line; a day with only a month code
                // gets the note instead.
                line = shift?.let(::line),
                subline = if (shift == null && shown != null) s.get(K.noShiftThatDay) else null,
                isToday = date == today,
                changed = key in changed,
                inCharge = shift?.isShiftInCharge == true,
                assignmentId = shift?.assignmentId,
            )
        }
    }

    /** Whether shift [assignmentId] of the last loaded schedule is today or later. */
    fun upcoming(assignmentId: String): Boolean {
        // False before `mine` has succeeded against the network, and false when the id is not in
        // that schedule.
        val a = lastMine?.shifts?.firstOrNull { it.assignmentId == assignmentId } ?: return false
        val date = Format.parseDay(a.date) ?: return false
        // A shift dated today still counts as upcoming.
        return date >= today
    }

    /** The agenda rows, one per shift, labelled by date. */
    fun list(d: MySchedule): List<ListRowView> = d.shifts.map { shift ->
        ListRowView(
            title = Format.parseDay(shift.date)
                ?.let { d -> if (d == today) "${s.get(K.today)} · ${Format.date(d, s)}" else Format.date(d, s) }
                ?: shift.date,
            line = line(shift),
            code = shift.code,
            assignmentId = shift.assignmentId,
        )
    }

    /** The month view's grid, the codes already in the endpoint's own words. */
    fun monthGrid(year: Int, month: Int, data: MonthSchedule): MonthGridView {
        // Keyed by normalised ISO date like `shownByDate` in `week`. Unparseable days are dropped,
        // and a repeated date keeps the last one.
        val byDate = data.days.mapNotNull { d -> Format.parseDay(d.date)?.let { it.toString() to d } }.toMap()
        val leaveNames = data.leaveNames
        val first = LocalDate(year, month, 1)
        // Day number of the month's last day, e.g. 28, 29, 30 or 31.
        val last = lastDay(year, month).dayOfMonth
        // Blank cells before the first, weeks starting on Sunday.
        val lead = first.dayOfWeek.isoDayNumber % 7
        // Whole weeks only.
        val cellCount = ((lead + last + 6) / 7) * 7
        // `isoDayNumber` runs Monday 1 to Sunday 7, so `% 7` makes Sunday 0 and matches
        // `SUNDAY_FIRST`. Example: a 31-day month starting on a Wednesday has lead 3, and (3 + 31
        // + 6) / 7 = 5 weeks, so 35 cells. Indices 0–2 are blank and index 3 is day 1.
        val cells = (0 until cellCount).map { i ->
            val day = i - lead + 1
            if (day !in 1..last) {
                // Padding cell: day 0, no code, empty label, so it carries nothing to render or
                // tap.
                MonthCellView(0, null, null, "", false, null)
            } else {
                val date = LocalDate(year, month, day)
                val cell = byDate[date.toString()]
                val shown = cell?.shown
                // A day that came back without a shown code reads as unpublished. A day that is
                // absent entirely reads the same way.
                val label = when {
                    // No code on file for the day.
                    shown == null || cell == null -> s.get(K.monthUnpublished)
                    // A bare code with no name of its own.
                    cell.nameAr == null && cell.nameEn == null -> codeLabel(shown, leaveNames[shown])
                    else -> Format.localizedName(cell.nameEn, cell.nameAr) ?: ""
                }
                // The grid shows "NO" as "O", while the label still comes from the original code.
                MonthCellView(
                    number = day,
                    code = shown?.let(::shownCode),
                    label = label,
                    spoken = "${Format.date(date, s)} · $label",
                    isToday = date == today,
                    assignmentId = cell?.assignmentId,
                )
            }
        }
        // Partial when nothing came back or any day is unpublished.
        val partial = byDate.isEmpty() || byDate.values.any { !it.published }
        // The legend is fixed to four codes whatever the month actually contains.
        return MonthGridView(
            heads = SUNDAY_FIRST.map { Format.weekdayShort(it, s) },
            cells = cells,
            legend = listOf(
                Field("M", s.get(K.legendMorning)),
                Field("E", s.get(K.legendEvening)),
                Field("N", s.get(K.legendNight)),
                Field("O", s.get(K.restDay)),
            ),
            unpublishedNote = if (partial) s.get(K.monthUnpublishedNote) else null,
        )
    }

    /**
     * What a shift code means to a person: the localized label for a known
     * code, else [name], else the code itself.
     */
    fun codeLabel(code: String, name: String? = null): String =
        CODE_KEYS[code]?.let(s::get) ?: name ?: code


    /**
     * The shift detail from `GET /assignments/{id}`, with its colleagues read in
     * parallel.
     *
     * Read as raw JSON first, so whether the emergency leave flag was sent at
     * all can be told apart from its value.
     */
    suspend fun shift(assignmentId: String): ShiftDetailView = coroutineScope {
        // Started before the detail request so both GETs run at once. If the detail request fails,
        // `coroutineScope` cancels this child too.
        val colleagues = async {
            // Best-effort: a failed roster reads as an empty one rather than an error.
            try {
                decode<List<Colleague>>(session.api.get("/assignments/$assignmentId/colleagues"))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                emptyList()
            }
        }
        // Kept as a raw object so `shiftDetail` can tell a missing `can_request_emergency_leave`
        // key from one that is present.
        val json = session.api.get("/assignments/$assignmentId").jsonObject
        val a = decode<Assignment>(json)
        shiftDetail(assignmentId, a, json.containsKey("can_request_emergency_leave"), colleagues.await())
    }

    /**
     * The detail view decided from the shift and what the session can do about it.
     */
    internal fun shiftDetail(id: String, a: Assignment, emergencyKnown: Boolean, colleagues: List<Colleague>): ShiftDetailView {
        // Missing times become empty strings, which parse as 0 minutes, so the difference is 0 and
        // reads as 1440 minutes (24 hours). For example, "22:00" to "06:00" gives 360 − 1320 =
        // −960, plus 1440 = 480 minutes.
        val minutes = shiftDurationMinutes(a.startTime.orEmpty(), a.endTime.orEmpty())
        // Offered only with the permission and when the backend sent the flag;
        // a block code carries its reason.
        val emergency = if (can("leave.request") && emergencyKnown) when (a.emergencyLeaveBlock) {
            // No block code means the action is offered without a reason. An unrecognised block
            // code hides the action entirely.
            null -> EmergencyAction(null)
            "NOT_CURRENT" -> EmergencyAction(s.get(K.shiftEmergencyLeaveNotCurrent))
            "NO_EMERGENCY_TYPE" -> EmergencyAction(s.get(K.shiftEmergencyLeaveUnavailable))
            "STARTED" -> EmergencyAction(s.get(K.shiftEmergencyLeaveStarted))
            else -> null
        } else null
        // Only 0 and 1 get a word; any other value, including null, leaves `away` null.
        val away = a.daysAway

        return ShiftDetailView(
            assignmentId = id,
            code = a.code,
            codeLine = "${a.code} · ${codeLabel(a.code)}",
            relative = when (away) {
                0 -> s.get(K.today)
                1 -> s.get(K.tomorrow)
                else -> null
            },
            inCharge = a.isShiftInCharge,
            time = if (a.startTime != null && a.endTime != null)
                Format.shiftTime(a.startTime, a.endTime, a.isOvernight, s) else null,
            fields = listOf(
                Field(s.get(K.shiftDate), Format.dateIso(a.date, s)),
                Field(s.get(K.shiftDepartment), Format.localizedName(a.departmentNameEn, a.departmentNameAr) ?: "—"),
                Field(
                    s.get(K.shiftDuration),
                    if (minutes % 60 == 0) s.fill(K.homeShiftDuration, "hours" to minutes / 60)
                    else s.fill(K.shiftHours, "hours" to oneDecimal(minutes / 60.0)),
                ),
                Field(s.get(K.shiftRole), s.get(if (a.isShiftInCharge) K.shiftInCharge else K.shiftRoleMember)),
            ),
            // Shown regardless of the acting session's role.
            colleagues = colleagues.map { c ->
                val name = Format.localizedName(c.nameEn, c.nameAr, c.name) ?: ""
                // An empty name shows "?" as its initial.
                ColleagueView(
                    initial = name.firstOrNull()?.toString() ?: "?",
                    name = name,
                    role = when {
                        c.inCharge -> s.get(K.shiftInCharge)
                        c.secondInCharge -> s.get(K.secondInCharge)
                        else -> null
                    },
                    inCharge = c.inCharge,
                )
            },
            swap = when {
                // Without the permission there is no swap action at all, whatever the assignment
                // says.
                !can("swap.request") -> null
                // Both null marks the swap as available. Otherwise the reason and any pending
                // request id come through for the blocked state.
                a.canRequestSwap -> SwapAction(null, null)
                else -> SwapAction(swapBlockedReason(a), a.pendingSwapId)
            },
            emergency = emergency,
            date = a.date,
        )
    }

    // Why a swap cannot be requested: the backend's English note outside Arabic,
    // else the specific reason, with the Arabic note where one was sent.
    internal fun swapBlockedReason(a: Assignment): String {
        // The English note is suppressed in Arabic so that an English sentence never reaches an
        // Arabic reader.
        val english = if (s.isArabic) null else a.swapNoteEn
        val arabic = a.swapNoteAr

        // The first matching case wins: the English note, a pending request, an unpublished
        // schedule, a past shift, a notice that only exists in Arabic, the Arabic note itself, and
        // finally a generic "unavailable".
        return when {
            english != null -> english
            // A request already in hand is the thing to say.
            a.pendingSwapId != null -> s.get(K.swapAlreadyPending)
            a.scheduleState != null && a.scheduleState != "PUBLISHED" -> s.get(K.scheduleNotPublished)
            a.daysAway != null && a.daysAway < 0 -> s.get(K.swapBlockedPast)
            // Reached only outside Arabic when just an Arabic note was sent, so the reader gets a
            // localized notice in its place.
            a.daysAway != null && arabic != null && !s.isArabic -> s.get(K.swapBlockedNotice)
            arabic != null && s.isArabic -> arabic
            else -> s.get(K.swapUnavailable)
        }
    }

    // Decodes with the shared JSON setup; anything unreadable is an unexpected failure.
    private inline fun <reified T> decode(json: JsonElement): T = try {
        // Uses the same JSON setup as the cache read in `mine`.
        homeJson.decodeFromJsonElement<T>(json)
    } catch (e: CancellationException) {
        // Cancellation keeps its identity so structured concurrency still works. Every other error
        // is replaced by the bare unexpected failure.
        throw e
    } catch (e: Throwable) {
        throw Failure.Unexpected(null, null, false, null)
    }

    companion object {
        /** Where [mine] keeps its last good copy. */
        private const val CACHE_KEY = "cache.schedule"

        /**
         * Column order for the month grid. It must agree with the `% 7` lead, which puts Sunday at
         * index 0.
         */
        private val SUNDAY_FIRST = listOf(
            DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY,
        )

        /**
         * Codes with a localized label. `codeLabel` falls back to the sent name, then to the raw
         * code, for anything else.
         */
        val CODE_KEYS: Map<String, K> = mapOf(
            "M" to K.codeM, "E" to K.codeE, "N" to K.codeN, "O" to K.codeO, "NO" to K.codeNO,
            "AL" to K.codeAL, "SL" to K.codeSL, "ML" to K.codeML, "CE" to K.codeCE, "COV" to K.codeCOV,
            "EL" to K.codeEL, "TL" to K.codeTL, "COMP" to K.codeCOMP,
        )

        /** The Sunday that starts [day]'s week. */
        fun weekStartOf(day: LocalDate): LocalDate =
            day.minus(DatePeriod(days = day.dayOfWeek.isoDayNumber % 7))

        /**
         * Steps to the next month's first day and back one day. For February in a leap year this
         * gives the 29th.
         */
        fun lastDay(year: Int, month: Int): LocalDate =
            LocalDate(year, month, 1).plus(DatePeriod(months = 1)).minus(DatePeriod(days = 1))

        /** Minutes from [start] to [end], both "HH:mm"; an end at or before the start runs past midnight. */
        fun shiftDurationMinutes(start: String, end: String): Int {
            // A part that is missing or not a number counts as 0, so "9" reads as 540 minutes.
            fun minutes(s: String): Int {
                val parts = s.split(":")
                return (parts.first().toIntOrNull() ?: 0) * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0)
            }
            val diff = minutes(end) - minutes(start)
            // A zero or negative difference means the shift crosses midnight, so a whole day is
            // added. Equal times therefore give 24 hours, not 0.
            return if (diff > 0) diff else diff + 1440
        }

        /** The code the grid shows; "NO" reads as a rest day. */
        fun shownCode(code: String): String = if (code == "NO") "O" else code

        /**
         * Half-hour values print exactly: 7.5 → 75 → "7.5".
         */
        private fun oneDecimal(x: Double): String {
            // `kotlin.math.round` rounds ties to even. A non-tie such as 500 minutes gives 8.333 →
            // 83 → "8.3".
            val tenths = round(x * 10).toLong()
            return "${tenths / 10}.${tenths % 10}"
        }
    }

}
