/*
 * Turns a department's temporary-constraints feed into one screen view and drives the add-or-edit
 * sheet for a single entry. load fetches the feed, viewOf splits its rows into pending nurse
 * requests and per-nurse groups and also builds the leave, nurse, shift and leave-type lists, and
 * itemOf formats each row. The sheet is an immutable ItemDraft: every setter returns a copy, and
 * the calendar helpers work on ISO date strings compared as text, which sorts them by date because
 * they have a fixed width. The mutations save, delete, accept and reject share act, which turns
 * any failure other than cancellation into an Answer.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.serialization.json.JsonNull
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
import net.zalledor.shared.requests.Requests
import net.zalledor.shared.requests.fileRefsOf
import net.zalledor.shared.schedule.ScheduleFeed

/**
 * Temporary schedule constraints: the nurses' requests, the manager's own
 * entries and the leave of the period on one screen.
 */
class Temporary(private val session: Session, private val s: Strings) {

    /**
     * OTHER is the chip value that stands for "pick a leave type" among the shift chips;
     * shiftChoices offers it, shiftValue shows it while a reason is set, and setShift ignores it.
     */
    companion object {
        const val OTHER = "OTHER"
        /** The kinds the sheet offers first, in fixed order - a draft with
         *  another kind keeps it after them. */
        val HEAD_KINDS = listOf("WORK", "AVOID")
    }

    /**
     * Read from the session on every access, so each call uses whichever api the session holds at
     * that moment.
     */
    private val api get() = session.api

    /** The department the session may generate schedules for. */
    val dept get() = session.current.principal?.departmentFor("schedule.generate")

    /**
     * Failure and cancellation from the request reach the caller unchanged; only the mutations
     * wrap errors in an Answer.
     */
    @Throws(Failure::class, CancellationException::class)
    suspend fun load(dept: String): TemporaryView =
        viewOf(api.get("/departments/$dept/temporary-constraints") as JsonObject)

    internal fun viewOf(d: JsonObject): TemporaryView {
        // A missing period becomes an empty object, so periodStart and today fall back to empty
        // strings and the period text gets whatever Format gives for null dates.
        val period = d.o("period") ?: JsonObject(emptyMap())
        // Every row is formatted, pending ones included; the pending set below then splits them by
        // id, so a pending row without an id lands among the groups.
        val items = d.rows("items").map(::itemOf)
        // Pending rows are the nurses' open requests; the rest form the groups.
        val pending = d.rows("items").filter { it.t("state") == "PENDING" }
            .mapNotNull { it.t("id") }.toSet()
        // Example: rows A PENDING and B ACCEPTED give requests [A] and groups built from [B];
        // groupBy keeps the nurses in first-appearance order, and each group takes its name from
        // its first row.
        val list = items.filter { it.id !in pending }

        // Kept groups, nurses in order of appearance, entries in the feed's order.
        val groups = list.groupBy { it.employeeId }.map { (id, rows) ->
            TempGroup(id, rows.first().name, rows)
        }

        // Any state other than APPROVED, a missing one included, shows as waiting.
        val leave = d.rows("leave").map { line ->
            val approved = line.t("state") == "APPROVED"
            LeaveBullet(
                id = line.t("id") ?: "",
                title = Format.dotLine(listOf(line.name("employee_name"), line.name())),
                range = Format.dateRangeIso(
                    line.t("date_from"), line.t("date_to"), s,
                ),
                approved = approved,
                chip = s.get(
                    if (approved) K.temporaryLeaveApproved
                        else K.temporaryLeaveWaiting,
                ),
            )
        }

        // The period caption fills both ends from the feed's start and end dates.
        val periodText = s.fill(
            K.periodFromTo,
            "from" to Format.dateIso(period.t("start"), s),
            "to" to Format.dateIso(period.t("end"), s),
        )

        // empty counts pending requests too, so the screen is empty only when there are no rows at
        // all and no leave.
        return TemporaryView(
            periodLine = periodText,
            periodStart = period.t("start") ?: "",
            today = period.t("today") ?: "",
            pending = items.filter { it.id in pending },
            groups = groups,
            leave = leave,
            empty = items.isEmpty() && leave.isEmpty(),
            nurses = d.rows("nurses").map {
                // A nurse row without an id or name still yields a choice, with empty strings.
                TempNurse(id = it.t("id") ?: "", name = it.name() ?: "")
            },
            shifts = d.rows("shifts").mapNotNull { it.t("code") },
            reasons = d.rows("off_ward").map {
                // Each leave type is labelled through shiftLabel with its localized name, and its
                // code falls back to an empty string.
                OffWardReason(
                    it.t("code") ?: "",
                    shiftLabel(s, it.t("code"), it.said(s, "name")),
                )
            },
        )
    }

    /** A matching row — `source` splits nurse requests from the manager's own
     *  entries, the kind captions come from the catalog and the date line
     *  from the period format. */
    internal fun itemOf(i: JsonObject): TempItem {
        // Only source NURSE marks a nurse request; any other or missing source makes the row the
        // manager's own entry.
        val fromNurse = i.t("source") == "NURSE"
        val kind = i.t("kind") ?: ""
        val id = i.t("id") ?: ""
        val employeeId = i.t("employee_id") ?: ""
        val name = i.name("employee_name") ?: ""
        // The date line joins the date range with a "from nurse" marker for requests; an empty
        // note becomes null, and the row counts as overridden whenever it carries an override
        // reason.
        return TempItem(
            id = id,
            employeeId = employeeId,
            name = name,
            kind = kind,
            kindText = kindText(kind, fromNurse, i.i("max_count")),
            tone = tone(kind),
            shiftCode = i.t("shift_code"),
            line = Format.dotLine(
                listOf(
                    Format.dateRangeIso(
                        i.t("date_from"), i.t("date_to"), s,
                    ),
                    if (fromNurse) s.get(K.temporaryFromNurse) else null,
                ),
            ),
            note = i.t("note")?.ifEmpty { null },
            overridden = i.t("override_reason") != null,
            editable = !fromNurse,
            dateFrom = i.t("date_from") ?: "",
            dateTo = i.t("date_to") ?: "",
            maxCount = i.i("max_count"),
            // Document links only for those allowed to view leave documents.
            files = fileRefsOf(i["attachments"], false, session.current.principal?.can("leave.document.view") ?: false),
        )
    }

    /** The row's caption: the request phrase for a nurse's request, the kind's label otherwise. */
    fun kindText(kind: String, fromNurse: Boolean, count: Int? = null): String =
        if (fromNurse) {
            // Any kind other than OFF and WORK, MAX included, reads as an avoid request; for the
            // manager's entries kindLabel shows MAX with its count (0 when missing) and falls back
            // to the "only" label for unknown kinds.
            s.get(
                when (kind) {
                    "OFF" -> K.temporaryReqOff
                    "WORK" -> K.temporaryReqWork
                    else -> K.temporaryReqAvoid
                },
            )
        } else kindLabel(kind, count)

    /** The kind's label; MAX carries the count. */
    fun kindLabel(kind: String, count: Int? = null): String = when (kind) {
        "MAX" -> s.fill(K.temporaryKindMaxCount, "count" to (count ?: 0))
        "OFF" -> s.get(K.temporaryReqOff)
        "WORK" -> s.get(K.temporaryKindWork)
        "AVOID" -> s.get(K.temporaryKindAvoid)
        else -> s.get(K.temporaryKindOnly)
    }

    /**
     * Read from the catalog on each access, so it follows the current strings.
     */
    val overriddenLabel: String get() = s.get(K.temporaryOverridden)

    /** Opens an attachment of a matching row. */
    suspend fun fileUrl(id: String): Pair<String?, String?> = Requests(session, s).fileUrl(id)

    /**
     * OFF and unknown kinds are neutral; MAX shares the warning tint with AVOID.
     */
    fun tone(kind: String): Tint = when (kind) {
        "WORK" -> Tint.good
        "AVOID", "MAX" -> Tint.warn
        else -> Tint.neutral
    }

    /** A fresh sheet: a WORK entry with the period's first day picked. */
    fun newDraft(v: TemporaryView): ItemDraft = ItemDraft(
        editing = null,
        nurse = null,
        nurseName = null,
        kind = "WORK",
        shift = null,
        reason = null,
        days = listOf(v.periodStart).filter { it.isNotEmpty() },
        from = null,
        to = null,
        picking = false,
        note = "",
        maxCount = null,
    )

    /** The sheet for editing an existing entry. */
    fun editDraft(i: TempItem) =
        ItemDraft(editing = i.id, nurse = i.employeeId, nurseName = i.name, kind = i.kind, shift = i.shiftCode, reason = null, days = emptyList(), from = i.dateFrom, to = i.dateTo, picking = false, note = i.note ?: "", maxCount = i.maxCount)

    /** The sheet title. */
    fun title(d: ItemDraft): String =
        s.get(if (d.editing != null) K.temporaryEditTitle else K.temporaryAddTitle)

    /** The kind chips: the head kinds, then the draft's own kind if it is another. */
    fun kindChoices(d: ItemDraft) = (HEAD_KINDS + listOf(d.kind).filter { it !in HEAD_KINDS }).map {
        // The MAX chip is captioned with the draft's own maxCount; a draft of kind WORK gives only
        // WORK and AVOID, while a draft of kind MAX gives WORK, AVOID, MAX.
        TempChoice(it, kindLabel(it, d.maxCount))
    }

    /** Switching the kind keeps the leave type only for WORK and picks a default shift. */
    fun setKind(v: TemporaryView, d: ItemDraft, kind: String): ItemDraft {
        // A leave type only makes sense on a work day, so any other kind drops it.
        val reason = if (kind == "WORK") d.reason else null
        // OFF clears the shift; otherwise an existing shift stays, a set leave type keeps it
        // empty, and else N is preferred over the first shift. Example: shifts [D, N], no shift,
        // kind AVOID gives N; with no shifts it stays null.
        val shift = if (kind == "OFF") null
            else d.shift ?: if (reason != null) null
            else if ("N" in v.shifts) "N" else v.shifts.firstOrNull()
        return d.copy(kind = kind, shift = shift, reason = reason)
    }

    /** Whether the sheet of this kind needs a shift (an off day has none). */
    fun showsShift(d: ItemDraft): Boolean = d.kind != "OFF"

    /** Shifts and the leave-type choice for a work day. */
    fun shiftChoices(v: TemporaryView, d: ItemDraft): List<TempChoice> =
        v.shifts.map { TempChoice(it, shiftLabel(s, it)) } +
            if (d.kind == "WORK" && d.editing == null && v.reasons.isNotEmpty())
                /**
                 * The leave-type chip appears only on a new WORK entry and only when the feed
                 * lists at least one leave type, matching editDraft, which always starts with no
                 * reason.
                 */
                listOf(TempChoice(OTHER, s.get(K.temporaryShiftOther)))
            else emptyList()

    /** The selected chip: the leave-type sentinel when a leave type is picked. */
    fun shiftValue(d: ItemDraft): String = if (d.reason != null) OTHER else d.shift ?: ""

    /** Picking a shift drops the leave-type choice; the sentinel changes nothing. */
    fun setShift(d: ItemDraft, code: String): ItemDraft =
        if (code == OTHER) d else d.copy(shift = code, reason = null)

    /** Picking a leave type backs the shift out. */
    fun setReason(d: ItemDraft, reason: OffWardReason): ItemDraft =
        d.copy(shift = null, reason = reason)

    /** Who the sheet is for — the name line follows the choice. */
    fun setNurse(d: ItemDraft, n: TempNurse): ItemDraft =
        d.copy(nurse = n.id, nurseName = n.name)

    /** An optional free-text note, cut to 300 characters. */
    fun setNote(d: ItemDraft, note: String): ItemDraft =
        d.copy(note = note.take(300))

    /** A date tap: toggles a day of a new entry, steps the range of a request. */
    fun onDay(d: ItemDraft, iso: String): ItemDraft {
        // For a new entry a tap toggles the day and keeps the list sorted: days [d3, d7] plus d5
        // gives [d3, d5, d7], and tapping d5 again removes it.
        if (d.editing == null) {
            val days = if (iso in d.days) d.days - iso else (d.days + iso).sorted()
            return d.copy(days = days)
        }
        // For an edit the first tap, or any tap before the current start, opens a range at that
        // day with picking on; the next tap at or after the start closes it.
        return if (!d.picking || d.from == null || iso < d.from) {
            d.copy(from = iso, to = iso, picking = true)
        } else {
            d.copy(to = iso, picking = false)
        }
    }

    /** The save is allowed. */
    fun ready(d: ItemDraft): Boolean {
        // An edit needs a range start, while a new entry needs at least one picked day.
        val dates = if (d.editing != null) d.from != null else d.days.isNotEmpty()
        // A new WORK entry needs a shift or a leave type; an edited WORK entry may keep none.
        val resolved = d.kind == "OFF" ||
            d.shift != null ||
            d.reason != null ||
            (d.editing != null && d.kind == "WORK")
        // A nurse is always required, whatever the kind or dates.
        return d.nurse != null && dates && resolved
    }

    /** The counter under the calendar — the number of picked days for a new entry, the chosen range of an edited one. */
    fun daysLine(d: ItemDraft): String = if (d.editing != null) {
        // With no end picked yet, the line shows the single start day.
        Format.dateRangeIso(d.from, d.to ?: d.from, s)
    } else {
        s.fill(K.temporaryDaysChosen, "count" to d.days.size)
    }

    /** The instruction under the calendar. */
    fun daysHint(d: ItemDraft): String? = if (d.editing == null) {
        // A new entry always shows the pick-days hint, an edit shows the pick-end hint only while
        // a range is open, and otherwise there is no hint.
        s.get(K.temporaryPickDays)
    } else if (d.picking) {
        s.get(K.reqPickEnd)
    } else {
        null
    }

    /** The month the sheet opens on — the first picked day or the start of the range, else today. */
    fun openingMonth(v: TemporaryView, d: ItemDraft): String = monthOf(
        (if (d.editing != null) d.from else d.days.firstOrNull()) ?: v.today,
    )

    /** The first day of the day's month, ISO; the input itself when it does not parse. */
    fun monthOf(iso: String): String {
        // An unparseable input comes back unchanged, so the callers compare or display it as it
        // is.
        val day = Format.parseDay(iso) ?: return iso
        return LocalDate(day.year, day.month, 1).toString()
    }

    /** The period title: `"Месяц ГГГГ"` from the catalog. */
    fun monthTitle(month: String): String {
        // The month enum's ordinal is zero-based, hence the +1; an unparseable month gives an
        // empty title.
        val day = Format.parseDay(month)
        return day?.let { Format.monthYear(it.year, it.month.ordinal + 1, s) } ?: ""
    }

    /** A month back or forward, calendar-aware. */
    fun shiftMonth(month: String, by: Int): String =
        Format.parseDay(month)?.plus(DatePeriod(months = by))?.toString() ?: month

    /** Whether the arrows may step the view. */
    fun canPrevious(v: TemporaryView, month: String): Boolean = month > monthOf(v.today)
    /**
     * Back is allowed only while the shown month is after today's month; forward only if the next
     * month does not pass the month of the last bookable day. Both compare ISO strings as text.
     */
    fun canNext(v: TemporaryView, month: String): Boolean = shiftMonth(month, 1) <= monthOf(last(v))

    /** The last bookable day — 365 days after today. */
    private fun last(v: TemporaryView): String =
        Format.parseDay(v.today)?.plus(DatePeriod(days = 365))?.toString() ?: v.today

    /** A month's cells, Sunday-first, blanks before the first day. */
    fun cells(month: String): List<String?> {
        // An unparseable month gives no cells at all.
        val start = Format.parseDay(month) ?: return emptyList()
        // isoDayNumber runs from Monday 1 to Sunday 7, and % 7 turns Sunday into 0, so a month
        // starting on a Wednesday gets three blank cells.
        val offset = start.dayOfWeek.isoDayNumber % 7
        // The month's length comes from its last day, with the month passed one-based.
        val days = ScheduleFeed.lastDay(start.year, start.month.ordinal + 1).dayOfMonth
        return List(offset) { null } + (1..days).map { LocalDate(start.year, start.month, it).toString() }
    }

    /** The number of the day. */
    fun dayNumber(iso: String): String = Format.parseDay(iso)?.dayOfMonth?.toString() ?: ""

    /** Whether the day may be punched - not before today, not far ahead. */
    fun isOpen(v: TemporaryView, iso: String): Boolean = iso >= v.today && iso <= last(v)

    /** Whether the day is inside the chosen set. */
    fun isPicked(d: ItemDraft, iso: String): Boolean = if (d.editing == null) {
        iso in d.days
    } else {
        // The range is inclusive at both ends, and a missing end means only the start day is
        // picked.
        d.from != null && iso >= d.from && iso <= (d.to ?: d.from)
    }

    /** The arrows. */
    val previousLabel: String get() = s.get(K.periodPrevious)
    /**
     * Like the other captions, read from the catalog on each access.
     */
    val nextLabel: String get() = s.get(K.periodNext)

    /** The weekday row's heads. */
    val weekHeads: List<String> get() = Format.weekHeads(s)

    // Mutations

    /** Saves the sheet: patches the edited entry, or creates a new entry over the picked days. */
    suspend fun save(dept: String, d: ItemDraft): Answer {
        // The success text is chosen before the call, from whether the draft edits an entry.
        val done = s.get(if (d.editing != null) K.saved else K.temporaryAdded)
        return act(done) {
            // The note is trimmed once; a blank note is sent as null in the patch and left out of
            // the create body.
            val note = d.note.trim()
            val e = d.editing
            if (e != null) {
                // The patch carries kind, shift, dates, count and note only; the nurse and the
                // leave type are not sent, and the end date falls back to the start.
                api.patch(
                    "/temporary-constraints/$e",
                    buildJsonObject {
                        put("kind", d.kind)
                        put("shift_code", d.shift)
                        // The count is kept only for MAX; every other kind clears it explicitly
                        // with null.
                        if (d.kind == "MAX") put("max_count", d.maxCount) else put("max_count", JsonNull)
                        put("date_from", d.from)
                        put("date_to", d.to ?: d.from)
                        if (note.isEmpty()) put("note", JsonNull) else put("note", note)
                    },
                )
            } else {
                // A new entry is posted once for all picked days, with the body built by body.
                api.post("/departments/$dept/temporary-constraints", body(d))
            }
        }
    }

    /** The create body: a new entry. */
    internal fun body(d: ItemDraft): JsonObject = buildJsonObject {
        // A missing nurse is written as JSON null; ready keeps such a draft from being saved.
        put("employee_id", d.nurse)
        put("kind", d.kind)
        d.shift?.let { put("shift_code", it) }
        d.reason?.let { put("leave_code", it.code) }
        // Dates go out sorted and deduplication is left to onDay, which never adds a day twice.
        putJsonArray("dates") { d.days.sorted().forEach { add(JsonPrimitive(it)) } }
        d.note.trim().takeIf { it.isNotEmpty() }?.let { put("note", it) }
    }

    /** Deletes a manager's own entry outright. */
    suspend fun delete(id: String): Answer = act(s.get(K.temporaryDeleted)) {
        // Only the entry's id is sent; no body goes with the delete.
        api.delete("/temporary-constraints/$id")
    }

    suspend fun accept(id: String): Answer = act(s.get(K.temporaryAccepted)) {
        // Accept posts with no body; the request id alone decides what is accepted.
        api.post("/temporary-constraints/$id/accept")
    }

    /** Rejects the request with a reason (may be blank). */
    suspend fun reject(id: String, reason: String): Answer = act(s.get(K.temporaryRejected)) {
        // The reason is sent exactly as given, so a blank reason is still posted as an empty
        // string.
        api.post("/temporary-constraints/$id/reject", buildJsonObject { put("reason", reason) })
    }

    /**
     * Cancellation is rethrown so coroutine cancellation still propagates; any other error becomes
     * a failed Answer with a localized message, flagged forbidden for Failure.Forbidden, while
     * success returns the given done text.
     */
    private suspend fun act(done: String, block: suspend () -> Unit): Answer =
        try { block(); Answer(true, done, true) }
        catch (e: CancellationException) { throw e }
        catch (e: Throwable) { Answer(false, failureMessage(e, s), forbidden = e is Failure.Forbidden) }
}
