/*
 * Builds the data and text behind a request form that files leave requests and roster requests
 * (day off, duty, avoid). `load` fetches leave types, the comp balance and the roster window in
 * parallel and packs them into a `FormContext`. The pure helpers (`onDay`, `monthCaption`,
 * `documentRule`, `inRoster`, `sendHold`) read that context to steer the calendar and the send
 * button. `preview`, `submitLeave`, `sendRoster` and `inRosterImpact` post to the API and turn
 * failures into text through `say`. A document is uploaded only after its request exists, because
 * the upload needs the new id; `retryUpload` can repeat that step alone.
 */
package net.zalledor.shared.requests

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.schedule.Field
import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.store.Telemetry

class RequestForm(private val session: Session, private val s: Strings) {

    /**
     * Read from the session on every access, so calls always use whatever api the session holds at
     * that moment.
     */
    internal val api: ApiClient
        get() = session.api

    /**
     * Returns false when nobody is signed in; `sheetSwap` depends on this to hide the swap option.
     */
    fun can(permission: String): Boolean {
        val current = session.current
        val user = current.principal
        return user != null && user.can(permission)
    }

    /** Loads leave types, the comp balance and the roster window concurrently. */
    suspend fun load(): FormContext = coroutineScope {
        // `coroutineScope` waits for all three fetches. If one fails, the others are cancelled and
        // the failure leaves `load`.
        val types = async { leaveTypes() }
        val comp = async { remainingCompOff() }
        val roster = async { rosterWindow() }
        // A comp balance above zero keeps the COMP row. For example, a balance of 0.0 drops it
        // from both the choices and the maps below.
        val rows = ordered(types.await(), comp.await() > 0.0)
        // The label falls back from the localized name to the code. The document hint appears only
        // when `requires_document` is true. The last map links each code to its id.
        FormContext(
            rows.map { row ->
                Choice(
                    str(row, "id").orEmpty(),
                    name(row, "name") ?: str(row, "code").orEmpty(),
                    if (bool(row, "requires_document") == true) s.get(K.documentRequired)
                    else null,
                )
            },
            rows.associate { row ->
                str(row, "id").orEmpty() to Pair(
                    bool(row, "requires_document") == true,
                    num(row, "document_required_after_days")?.toInt(),
                )
            },
            roster.await(),
            rows.associate { row ->
                str(row, "code").orEmpty() to str(row, "id").orEmpty()
            },
        )
    }

    /** Known codes first in fixed order, unknown ones after, COMP last; COMP is hidden unless compOff. */
    internal fun ordered(rows: List<JsonObject>, compOff: Boolean): List<JsonObject> {
        val rank = listOf("AL", "SL", "EL", "ML", "TL", "CE")
        // For example, AL ranks 0 and CE ranks 5. An unlisted code such as XL ranks 6, after every
        // listed code. COMP ranks 1000, so it always sorts last.
        fun rankOf(row: JsonObject): Int {
            val code = str(row, "code")
            if (code == "COMP") return 1000
            val pos = rank.indexOf(code)
            return if (pos >= 0) pos else rank.size
        }
        // The original index breaks ties, so rows with equal rank keep server order. For example,
        // [COMP, XL, SL] with `compOff` true becomes [SL, XL, COMP].
        return rows.withIndex()
            .filter { str(it.value, "code") != "COMP" || compOff }
            .sortedWith(
                compareBy(
                    { rankOf(it.value) },
                    { it.index },
                ),
            )
            .map { it.value }
    }

    /**
     * `today`, `first_open_day` and `last_open_day` must parse, or `!!` throws. `published_until`
     * may be null. The shifts array is read twice: once for the choices, and once for a
     * code-to-time-text map.
     */
    internal fun window(row: JsonObject): RosterWindow = RosterWindow(
        Format.parseDay(str(row, "today"))!!,
        Format.parseDay(str(row, "first_open_day"))!!,
        Format.parseDay(str(row, "last_open_day"))!!,
        Format.parseDay(str(row, "published_until")),
        ((row["shifts"] as? JsonArray)?.mapNotNull { it as? JsonObject }).orEmpty().map { shift ->
            Choice(
                str(shift, "code").orEmpty(),
                name(shift, "name") ?: str(shift, "code").orEmpty(),
                null,
            )
        },
        ((row["shifts"] as? JsonArray)?.mapNotNull { it as? JsonObject }).orEmpty().mapNotNull { shift ->
            val start = str(shift, "start") ?: str(shift, "start_time") ?: return@mapNotNull null
            // Shifts with neither start field are skipped. The end may be null and is passed on as
            // null. With duplicate codes, `toMap` keeps the last entry.
            str(shift, "code").orEmpty() to Format.shiftTime(
                start,
                str(shift, "end") ?: str(shift, "end_time"),
                bool(shift, "is_overnight") == true,
                s,
            )
        }.toMap(),
        num(row, "off_days_max")?.toInt(),
        num(row, "off_days_left")?.toInt(),
    )

    /**
     * Without a roster window only leave can be requested.
     */
    fun kinds(ctx: FormContext): List<RequestKind> =
        if (ctx.window == null) listOf(RequestKind.Leave) else RequestKind.entries

    /**
     * Returns (start, end, still picking). Duty is always a single day. Off allows a range only on
     * unpublished days. Leave and Avoid always allow a range.
     */
    fun onDay(kind: RequestKind, ctx: FormContext, day: LocalDate, from: LocalDate?, picking: Boolean): Triple<LocalDate, LocalDate, Boolean> {
        val range = when (kind) {
            RequestKind.Duty -> false
            RequestKind.Off -> ctx.window?.isPublished(day) != true
            else -> true
        }
        // A tap starts a new selection unless a range is allowed, the user is picking an end, and
        // the day is not before the start. For example, with the start on the 3rd, tapping the 7th
        // gives (3rd, 7th, false), while tapping the 1st gives (1st, 1st, true).
        return if (!range || !picking || from == null || day < from) {
            Triple(day, day, range)
        } else {
            Triple(from, day, false)
        }
    }

    /**
     * Returns null without a window, or when the whole month lies before today.
     */
    fun monthCaption(ctx: FormContext, year: Int, month: Int): String? {
        val window = ctx.window ?: return null
        val monthEnd = ScheduleFeed.lastDay(year, month)
        if (monthEnd < window.today) return null
        // Checks the first day that still matters (the 1st of the month, or today if later) and
        // the month end. Both published gives the current caption, neither gives the not-created
        // caption, and a mix gives no caption.
        val startPublished = window.isPublished(
            maxOf(LocalDate(year, month, 1), window.today),
        )
        val endPublished = window.isPublished(monthEnd)
        val key = when {
            startPublished && endPublished -> K.reqRosterCurrent
            startPublished || endPublished -> return null
            else -> K.reqRosterNotCreated
        }
        return s.get(key)
    }

    /**
     * Counts both ends: the 3rd to the 7th gives 5, and the same day gives 1. A missing date gives
     * null.
     */
    fun days(from: LocalDate?, to: LocalDate?): Int? {
        if (from == null || to == null) return null
        return from.daysUntil(to) + 1
    }

    /**
     * Always returns the day count. The shift count from the schedule is added only when that
     * lookup succeeds.
     */
    suspend fun spanLine(from: LocalDate?, to: LocalDate?): String {
        val dayCount = days(from, to) ?: 0
        // `worked` becomes null when the reply is not an object or has no `shifts` array, and also
        // when the call fails.
        val worked = try {
            val schedule = api.get(
                "/employees/me/schedule",
                mapOf("date_from" to from.toString(), "date_to" to to.toString()),
            )
            (schedule as? JsonObject)?.get("shifts")?.let { (it as? JsonArray)?.size }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch-all below does not swallow a cancelled
            // coroutine.
            throw e
        } catch (_: Throwable) {
            null
        }
        val days = s.fill(K.leaveSpanDays, "count" to dayCount)
        if (worked == null) return days
        val shifts = s.fill(K.leaveSpanShifts, "count" to worked)
        return s.fill(K.leaveSpanLine, "days" to days, "shifts" to shifts)
    }

    /**
     * Returns null when the type has no rule or needs no document. The after-days line is added
     * only for a positive threshold, and the required note only when a document is owed. An
     * attached document gives the Good tone even when one is owed.
     */
    fun documentRule(ctx: FormContext, typeId: String?, days: Int?, attached: Boolean): Pair<List<String>, Tone>? {
        val (required, after) = ctx.documentRules[typeId] ?: return null
        if (!required) return null
        val due = documentOwed(ctx, typeId, days)
        val lines = buildList {
            after?.takeIf { it > 0 }?.let {
                add(s.fill(K.leaveDocumentAfterDays, "days" to it))
            }
            if (due) add(s.get(K.leaveDocumentRequiredNote))
        }
        val tone = when {
            attached -> Tone.Good
            due -> Tone.Warn
            else -> Tone.Neutral
        }
        return lines to tone
    }

    /**
     * With an after value of 3, 4 days are owed and 3 are not. A null or non-positive after value
     * means a document is always owed. Null days count as 0.
     */
    fun documentOwed(ctx: FormContext, typeId: String?, days: Int?): Boolean {
        val (required, after) = ctx.documentRules[typeId] ?: return false
        if (!required) return false
        return after == null || after <= 0 || (days ?: 0) > after
    }

    /** Reason an attachment is refused, or null when it is accepted. */
    fun refuse(name: String, size: Int): String? {
        val allowed = setOf("pdf", "jpg", "jpeg", "png")
        // The extension is whatever follows the last dot, lowercased. A name without a dot is used
        // whole, so "scan" is refused.
        val extension = name.substringAfterLast('.').lowercase()
        if (extension !in allowed) return s.get(K.leaveAttachmentUnsupported)
        // Only sizes strictly above `MAX_UPLOAD` are refused.
        if (size > MAX_UPLOAD) return s.fill(K.leaveAttachmentTooLarge, "limit" to "10")
        return null
    }

    // --- in-roster check --------------------------------------------

    fun inRoster(kind: RequestKind, ctx: FormContext, from: LocalDate?, to: LocalDate?): Boolean {
        // True only for a single-day Off or Duty request on a published day after today that
        // `fitsNext` rejects. Leave and Avoid always give false.
        val window = ctx.window ?: return false
        if (kind != RequestKind.Off && kind != RequestKind.Duty) return false
        val start = from ?: return false
        return (to == null || to == start) &&
            start > window.today &&
            window.isPublished(start) &&
            !window.fitsNext(start, to ?: start)
    }

    /**
     * Posts the kind (WORK for duty, OFF otherwise), the date and, for duty, the shift. A reply
     * that is not an object throws `Failure.Unexpected`.
     */
    suspend fun inRosterImpact(kind: RequestKind, day: LocalDate, shift: String?): InRosterView {
        val impact = api.post(
            "/employees/me/roster-requests/impact",
            buildJsonObject {
                put("kind", if (kind == RequestKind.Duty) "WORK" else "OFF")
                put("date", day.toString())
                if (kind == RequestKind.Duty && shift != null) put("shift_code", shift)
            },
        ) as? JsonObject ?: throw Failure.Unexpected(null, null, false, null)
        val shared = inRosterViewOf(impact, s)
        // The off-days line appears only for Off requests; missing counts show as 0.
        val offLeft = if (kind == RequestKind.Off) {
            s.fill(
                K.inRosterOffLeft,
                "left" to (num(impact, "off_left")?.toInt() ?: 0),
                "max" to (num(impact, "off_max")?.toInt() ?: 0),
            )
        } else {
            null
        }
        // A swap link is offered only when the reply sets `no_leader_left` and carries an
        // `assignment_id`.
        val swapPath = if (bool(impact, "no_leader_left") == true) {
            str(impact, "assignment_id")?.let { "/swap/$it" }
        } else {
            null
        }
        return shared.copy(
            offLeft = offLeft,
            swapRoute = swapPath,
        )
    }

    val inRosterBlocked: String get() = s.get(K.inRosterBlocked)

    /** Whether sending is held back, and the line explaining why. */
    fun sendHold(
        kind: RequestKind,
        filed: Boolean,
        from: LocalDate?,
        to: LocalDate?,
        typeId: String?,
        shift: String?,
        judging: Boolean,
        impact: InRosterView?,
    ): Pair<Boolean, String?> {
        // Returns (held, explanation line).
        val leave = kind == RequestKind.Leave
        val needsShift = kind == RequestKind.Duty || kind == RequestKind.Avoid
        // `mustJudge` holds sending while a judged request has no impact yet or has a disallowed
        // impact, unless the request is already filed.
        val mustJudge = judging && (impact == null || !impact.allowed) && !filed
        // The blocked line wins only when an impact exists. With a null impact, sending is held,
        // but the line falls through to the missing-field checks.
        val headLine = when {
            mustJudge && impact != null -> s.get(K.inRosterBlocked)
            !leave && !filed && (from == null || (needsShift && shift == null)) -> {
                s.get(if (from == null) K.reqPickDay else K.requestSendNeedsShift)
            }
            leave && !filed && (typeId == null || from == null || to == null) -> {
                s.get(K.leaveIncomplete)
            }
            else -> null
        }
        // The hold depends only on `mustJudge` and the roster missing-day or missing-shift test.
        // Incomplete leave fields produce a line without setting the hold flag.
        return (mustJudge || (!leave && !filed && (from == null || (needsShift && shift == null)))) to headLine
    }

    suspend fun preview(
        typeId: String?,
        from: LocalDate?,
        to: LocalDate?,
        note: String,
        hasDocument: Boolean,
        assignment: Pair<String, LocalDate>?,
    ): Pair<PreviewView?, String?> = when {
        // Missing fields return the incomplete line without any network call.
        typeId == null || from == null || to == null ->
            null to s.get(K.leaveIncomplete)
        else -> try {
            val impact = api.post(
                "/leave-requests/preview",
                leaveBody(typeId, from, to, note, assignment, hasDocument),
            )
            // A reply that is not an object fails the cast. The catch below turns that failure
            // into text through `say`.
            previewView(impact as JsonObject) to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null to say(e)
        }
    }

    internal fun previewView(p: JsonObject): PreviewView {
        // The head counts the affected shifts. Each line joins a shift's date, code and name.
        val affected = ((p["affected_shifts"] as? JsonArray)?.mapNotNull { it as? JsonObject }).orEmpty()
        val balance = num(p, "balance_after")?.toInt()
        val head = s.fill(K.leaveImpactHead, "count" to affected.size)
        val lines = affected.map { row ->
            Format.dotLine(listOf(Format.dateIso(str(row, "date"), s), str(row, "code"), name(row, "name")))
        }
        val warnings = ((p["warnings"] as? JsonArray)?.mapNotNull { it as? JsonObject }).orEmpty().map { row ->
            (said(row, "message") ?: str(row, "message") ?: str(row, "message_ar").orEmpty()) to
                (bool(row, "blocking") == true)
        }
        val fields = listOf(
            Field(s.get(K.leaveType), name(p, "leave_type_name") ?: str(p, "leave_type_code").orEmpty()),
            Field(s.get(K.leavePeriod), Format.dateRangeIso(str(p, "date_from"), str(p, "date_to"), s)),
            Field(
                s.get(K.leaveBalanceRemaining),
                balance?.let { s.fill(K.leaveSpanDays, "count" to it) } ?: s.get(K.leaveBalanceUnknown),
            ),
        )
        return PreviewView(head, lines, warnings, fields, bool(p, "blocked") == true)
    }

    suspend fun submitLeave(
        typeId: String,
        from: LocalDate,
        to: LocalDate,
        note: String,
        returnedId: String?,
        assignment: Pair<String, LocalDate>?,
        document: Document?,
        requiresDocument: Boolean,
    ): SendResult = try {
        // `has_document` is always false here, because any document is uploaded separately after
        // creation.
        val body = leaveBody(typeId, from, to, note, assignment, hasDocument = false)
        // A `returnedId` sends a resubmit of that request; otherwise a new request is created.
        val created = api.post(
            returnedId?.let { "/leave-requests/$it/resubmit" } ?: "/leave-requests",
            body,
        )
        val id = str(created as JsonObject, "id").orEmpty()
        Telemetry.current?.feature("leave_submitted")
        // The upload is classified MEDICAL when the type requires a document.
        val attachError = document?.let { upload(id, it, roster = false, medical = requiresDocument) }
        // On upload failure the request already exists. Its id is returned with ok false, so
        // `retryUpload` can attach to it without creating a duplicate.
        if (attachError != null) {
            SendResult(ok = false, error = attachError, uploadPendingFor = id)
        } else {
            SendResult(
                ok = true,
                error = null,
                sentId = if (returnedId == null) id else null,
                toasts = listOfNotNull(
                    document?.let { s.get(K.photoAttached) },
                    s.get(K.leaveSentTitle),
                ),
            )
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        SendResult(ok = false, error = say(e))
    }

    /**
     * With no document the call succeeds without uploading. The `roster` flag decides between the
     * sent note and a `sentId`, matching what `sendRoster` and `submitLeave` return.
     */
    suspend fun retryUpload(id: String, document: Document?, roster: Boolean, medical: Boolean): SendResult {
        val attachError = document?.let { upload(id, it, roster, medical) }
        return when {
            document == null -> SendResult(
                ok = true,
                error = null,
                sentId = if (roster) null else id,
                toasts = if (roster) listOf(s.get(K.requestSent)) else emptyList(),
            )
            attachError != null -> SendResult(ok = false, error = attachError, uploadPendingFor = id)
            else -> SendResult(
                ok = true,
                error = null,
                sentId = if (roster) null else id,
                toasts = buildList {
                    if (roster) add(s.get(K.requestSent))
                    add(s.get(K.photoAttached))
                },
            )
        }
    }

    suspend fun sendRoster(
        kind: RequestKind,
        from: LocalDate?,
        to: LocalDate?,
        shift: String?,
        note: String,
        document: Document?,
        medical: Boolean,
    ): SendResult {
        val needsShift = kind == RequestKind.Duty || kind == RequestKind.Avoid
        // Fails early, with no network call, when either date is missing or duty/avoid has no
        // shift.
        if (from == null || to == null || (needsShift && shift == null)) {
            return SendResult(ok = false, error = s.get(K.leaveIncomplete))
        }
        return try {
            // A note that is blank after trimming is left out of the payload.
            val trimmed = note.trim().takeIf { it.isNotEmpty() }
            val payload = buildJsonObject {
                put("kind", when (kind) {
                    RequestKind.Duty -> "WORK"
                    RequestKind.Avoid -> "AVOID"
                    else -> "OFF"
                })
                put("date_from", from.toString())
                put("date_to", to.toString())
                // Only duty and avoid carry a shift code. Off requests never do, even if a shift
                // is passed in.
                if (needsShift) put("shift_code", shift)
                if (trimmed != null) put("note", trimmed)
            }
            val created = api.post("/employees/me/roster-requests", payload)
            val id = str(created as JsonObject, "id").orEmpty()
            // As in `submitLeave`, a failed upload returns the created id so `retryUpload` can
            // attach to it.
            val attachError = document?.let { upload(id, it, roster = true, medical = medical) }
            if (attachError != null) {
                SendResult(ok = false, error = attachError, uploadPendingFor = id)
            } else {
                SendResult(
                    ok = true,
                    error = null,
                    toasts = listOfNotNull(
                        s.get(K.requestSent),
                        document?.let { s.get(K.photoAttached) },
                    ),
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            SendResult(ok = false, error = say(e))
        }
    }

    /**
     * Returns null on success. A domain failure returns the server's message, and any other error
     * returns generic text chosen by the `roster` flag.
     */
    private suspend fun upload(id: String, photo: Document, roster: Boolean, medical: Boolean): String? = try {
        api.upload(
            "/files",
            photo.bytes,
            photo.name,
            mapOf(
                "classification" to if (medical) "MEDICAL" else "WORKFORCE_CONFIDENTIAL",
                "entity_type" to if (roster) "temporary_constraint" else "leave_request",
                "entity_id" to id,
            ),
        )
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Failure.Domain) {
        e.serverMessage
    } catch (_: Throwable) {
        s.get(
            if (roster) K.requestAttachmentFailed
            else K.leaveAttachmentUploadFailed,
        )
    }

    private fun leaveBody(
        typeId: String,
        from: LocalDate,
        to: LocalDate,
        reason: String,
        selected: Pair<String, LocalDate>?,
        hasDocument: Boolean,
    ): JsonObject = buildJsonObject {
        // Shared by `preview` and `submitLeave`, so both send the same fields for the same input.
        put("leave_type_id", typeId)
        put("date_from", from.toString())
        put("date_to", to.toString())
        val trimmed = reason.trim().takeIf { it.isNotEmpty() }
        if (trimmed != null) put("reason", trimmed)
        // The assignment is only sent when it falls inside the requested period.
        if (selected != null && selected.second in from..to) {
            // For example, an assignment on the 5th with a period from the 3rd to the 7th is sent,
            // but one on the 8th is dropped.
            put("assignment_id", selected.first)
        }
        if (hasDocument) put("has_document", true)
    }

    /**
     * Today in the device's time zone; `lastDay` is 400 days after it.
     */
    fun firstDay(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())
    fun lastDay(): LocalDate = firstDay().plus(DatePeriod(days = 400))

    fun day(iso: String?): LocalDate? = Format.parseDay(iso)

    fun addMonthStart(d: LocalDate): LocalDate =
        LocalDate(d.year, d.month, 1)

    /**
     * kotlinx-datetime clamps to the month's end, so January 31 plus one month gives the last day
     * of February.
     */
    fun addMonths(d: LocalDate, months: Int): LocalDate =
        d.plus(DatePeriod(months = months))

    /**
     * Compares months only: March 31 against March 1 gives false.
     */
    fun isAfterMonth(a: LocalDate, b: LocalDate): Boolean =
        addMonthStart(a) > addMonthStart(b)

    /**
     * A null `last` treats the range as the single day `first`. A null `first` always gives false.
     */
    fun within(day: LocalDate, first: LocalDate?, last: LocalDate?): Boolean =
        first != null && day >= first && day <= (last ?: first)

    /** Sunday-first month grid: leading nulls pad the first week. */
    fun calendarDays(first: LocalDate): List<LocalDate?> {
        // `isoDayNumber` runs from Monday 1 to Sunday 7, so `% 7` gives Sunday 0 blanks, Monday 1
        // and Saturday 6.
        val leadingBlanks = first.dayOfWeek.isoDayNumber % 7
        // `ordinal + 1` turns the month into a 1-based number. The days always start at the 1st,
        // whatever day `first` holds.
        val length = ScheduleFeed.lastDay(first.year, first.month.ordinal + 1).dayOfMonth
        return List(leadingBlanks) { null } + (1..length).map { LocalDate(first.year, first.month, it) }
    }

    fun monthTitle(first: LocalDate): String =
        Format.monthYear(first.year, first.month.ordinal + 1, s)

    val previousLabel: String get() = s.get(K.periodPrevious)
    val weekHeads: List<String> get() = Format.weekHeads(s)
    val nextLabel: String get() = s.get(K.periodNext)

    /**
     * With no start the prompt asks for a day, and while picking it asks for the end. Otherwise it
     * shows the range, treating a missing end as a single day.
     */
    fun periodLine(from: LocalDate?, to: LocalDate?, picking: Boolean): String = when {
        from == null -> s.get(K.reqPickDay)
        picking -> s.get(K.reqPickEnd)
        else -> Format.dateRange(from, to ?: from, s)
    }

    fun kindLabel(k: RequestKind): String = when (k) {
        RequestKind.Leave -> s.get(K.reqKindLeave)
        RequestKind.Off -> s.get(K.dayOffRequest)
        RequestKind.Duty -> s.get(K.reqKindShift)
        RequestKind.Avoid -> s.get(K.requestKindAvoid)
    }

    val sheetLeave: Choice
        get() = Choice(
            "/leave/new",
            s.get(K.requestLeave),
            s.get(K.newRequestLeaveSub),
        )

    /** Only offered with the swap permission. */
    val sheetSwap: Choice?
        get() = Choice("swap", s.get(K.newRequestSwap), s.get(K.newRequestSwapSub))
            .takeIf { can("swap.request") }

    val sheetAvailability: Choice
        get() = Choice(
            "/availability",
            s.get(K.newRequestAvailability),
            s.get(K.newRequestAvailabilitySub),
        )

    /**
     * Null or any unrecognized query falls back to Leave.
     */
    fun kindOf(query: String?): RequestKind =
        when (query) {
            "off" -> RequestKind.Off
            "duty" -> RequestKind.Duty
            "avoid" -> RequestKind.Avoid
            else -> RequestKind.Leave
        }

    suspend fun returned(id: String): Returned {
        // A reply that is not an object throws. Missing or unparsable dates become null, and a
        // missing reason becomes empty.
        val row = api.get("/leave-requests/$id") as JsonObject
        return Returned(
            id,
            str(row, "leave_type_id"),
            Format.parseDay(str(row, "date_from")),
            Format.parseDay(str(row, "date_to")),
            str(row, "reason").orEmpty(),
        )
    }

    private fun say(throwable: Throwable): String {
        // Two domain codes map to their own texts first. A forbidden failure comes next, and
        // everything else goes to `failureText`.
        throwable.let { if (it is Failure.Domain && it.code == "SHIFT_ALREADY_STARTED") return s.get(K.shiftEmergencyLeaveStarted) }
        throwable.let { if (it is Failure.Domain && it.code == "NOT_ON_ROSTER") return s.get(K.leaveNotOnRoster) }
        if (throwable is Failure.Forbidden) return s.get(K.leaveForbidden)
        return failureText(throwable, s)
    }

    /** Localized name from the prefix's _en, _ar and plain fields. */
    private fun name(row: JsonObject, prefix: String): String? =
        Format.localizedName(str(row, prefix + "_en"), str(row, prefix + "_ar"), str(row, prefix))

    /** Text in the UI language, or null when missing or empty. */
    private fun said(row: JsonObject, prefix: String): String? =
        str(row, if (s.isArabic) prefix + "_ar" else prefix + "_en")?.takeIf { it.isNotEmpty() }

    companion object {
        /**
         * 10 × 1024 × 1024 = 10,485,760 bytes, which matches the "10" shown in the too-large
         * message.
         */
        const val MAX_UPLOAD = 10 * 1024 * 1024
    }
}
