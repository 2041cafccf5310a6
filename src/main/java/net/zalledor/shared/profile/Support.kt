/*
 * Support turns the session's support endpoints into view models and form rules for either the
 * nurse's side or the admin's side of the inbox, chosen by admin. Reads fetch JSON, draw ticket
 * rows and threads through face, categoryLabel, opener and place, and return plain view objects.
 * Sending runs in a set order: admit vets picked shots onto a tray, missing checks the form, then
 * create or reply uploads any shots not yet uploaded and posts. Every action catches all failures
 * except cancellation and turns them into an Answer whose text comes from failureLine.
 */
package net.zalledor.shared.profile

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlin.time.Instant
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.requests.bool
import net.zalledor.shared.requests.str
import net.zalledor.shared.requests.Tone

/**
 * The support inbox -- the nurse's side and the admin's side of the same tickets.
 *
 * Listing, opening, replying, uploading, closing and reopening are shared; the admin side
 * talks to the admin endpoints and sees who opened each ticket and where.
 *
 * One instance per loaded session, because it is the session's token that makes the calls. Its
 * strings are captured -- the language at the moment it was built.
 */
class Support(private val session: Session, private val s: Strings, val admin: Boolean) {
    /**
     * Re-evaluated on each use, so every read, reply and close/reopen follows the admin flag;
     * create does not use it.
     */
    private val base get() = if (admin) "/admin/support/tickets" else "/support/tickets"

    /**
     * The ticket list's filter rail as (wire value, label). The wire value is the server's enum:
     * empty asks for everything.
     */
    val filters: List<Pair<String, String>> get() = listOf(
        "" to s.get(K.supportFilterAll),
        "OPEN" to s.get(K.supportStateOpen),
        "ANSWERED" to s.get(K.supportStateAnswered),
        "CLOSED" to s.get(K.supportStateClosed))

    /**
     * Falls back from the localized name to the email, then to an empty string, including when
     * opener is missing or is not an object.
     */
    private fun opener(t: JsonObject): String {
        val o = t["opener"] as? JsonObject ?: return ""
        return Format.localizedName(o.str("name_en"), o.str("name_ar")) ?: o.str("email") ?: ""
    }

    /** The localized name of a `{ id, name_en, name_ar }` block, or null when it is absent. */
    private fun place(t: JsonObject, k: String): String? {
        // A block that is absent or not a JSON object yields null rather than an empty label.
        val o = t[k] as? JsonObject ?: return null
        return Format.localizedName(o.str("name_en"), o.str("name_ar"))
    }


    /** The six categories as (wire value, label). */
    val categories: List<Pair<String, String>> get() =
        CATEGORIES.map { it to categoryLabel(it) }

    /** A category's label, wire value in, label out; anything unknown reads as Other. */
    fun categoryLabel(code: String?): String = s.get(when (code) {
        "ROSTER_LEAVE" -> K.supportCatRosterLeave
        "ACCOUNT" -> K.supportCatAccount
        "TECHNICAL" -> K.supportCatTechnical
        "COMPLAINT" -> K.supportCatComplaint
        "SUGGESTION" -> K.supportCatSuggestion
        else -> K.supportCatOther
    })

    /** The ticket state's word and tone: open, answered or closed. */
    private fun face(state: String?): Pair<String, Tone> = when (state) {
        "OPEN" -> s.get(K.supportStateOpen) to Tone.Warn
        "ANSWERED" -> s.get(K.supportStateAnswered) to Tone.Good
        else -> s.get(K.supportStateClosed) to Tone.Neutral
    }

    /** The failure line the modals show. */
    fun failureLine(e: Throwable): String {
        // Checked before the domain codes, so a rate limit always reads as the limit message.
        if (e is Failure.RateLimited) return s.get(K.supportLimitReached)
        // Known domain codes get local wording; any other code shows the server's own message
        // text.
        if (e is Failure.Domain) return when (e.code) {
            "SUPPORT_UPLOADS_PENDING" -> s.get(K.supportErrPending)
            "TICKET_CLOSED" -> s.get(K.supportErrClosed)
            "TICKET_NOT_CLOSED" -> s.get(K.supportErrNotClosed)
            "SUPPORT_EMPTY_MESSAGE" -> s.get(K.supportNeedBody)
            // What the shot picker prevents, named in case anything slipped past it.
            "SUPPORT_FILE_INVALID", "UNSUPPORTED_FILE_TYPE" -> s.get(K.supportShotOnlyPictures)
            else -> e.serverMessage
        }
        // Every other failure falls through to the shared failureText wording.
        return failureText(e, s)
    }

    // ── reads ───────────────────────────────────────────────────────────────────────────────

    /** One page of tickets in every state. */
    @Throws(Failure::class, CancellationException::class)
    suspend fun tickets(limit: Int): TicketsPage = tickets(limit, "")

    /**
     * One page of tickets, drawn, with whether another page follows. [state] empty is the whole
     * ledger, otherwise one of the three states.
     */
    @Throws(Failure::class, CancellationException::class)
    suspend fun tickets(limit: Int, state: String): TicketsPage {
        // page_size is always sent; state is added only when non-empty, so "" asks for every
        // state.
        val q = buildMap {
            put("page_size", limit.toString())
            if (state.isNotEmpty()) put("state", state)
        }
        val res = session.api.get(base, q) as JsonObject
        // A missing data array gives an empty page, and entries that are not objects are dropped.
        val rows = (res["data"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().map { t ->
            val (label, tone) = face(t.str("state"))
            // The admin side puts hospital and department ahead of category and the updated date
            // in meta, and fills who; the nurse side leaves who null.
            TicketRowView(
                id = t.str("id") ?: "",
                state = label, tone = tone,
                subject = t.str("subject") ?: "",
                facts = Format.dotLine(listOf(
                    if (admin) place(t, "hospital") else null,
                    if (admin) place(t, "department") else null,
                    categoryLabel(t.str("category")),
                    t.str("updated_at")?.let { Format.dateIso(it, s) })),
                opener = if (admin) opener(t) else null)
        }
        // hasNext is true only when a pagination object exists and its has_next is true; anything
        // else reads as no further page.
        val hasNext = (res["pagination"] as? JsonObject)?.let { bool(it, "has_next") == true } ?: false
        return TicketsPage(rows, hasNext)
    }

    /**
     * Fetches one ticket under the current base path and draws it through ticketOf.
     */
    @Throws(Failure::class, CancellationException::class)
    suspend fun ticket(id: String): TicketView = ticketOf(session.api.get("$base/$id") as JsonObject)

    /** A thread drawn from the server's ticket object. */
    internal fun ticketOf(t: JsonObject): TicketView {
        // face reads any unknown or missing state as Closed, but the closed flag below compares
        // the raw state with CLOSED.
        val (label, tone) = face(t.str("state"))
        return TicketView(
            id = t.str("id") ?: "",
            state = label, tone = tone,
            closed = t.str("state") == "CLOSED",
            subject = t.str("subject") ?: "",
            facts = Format.dotLine(listOf(
                if (admin) opener(t) else null,
                if (admin) place(t, "hospital") else null,
                if (admin) place(t, "department") else null,
                categoryLabel(t.str("category")),
                t.str("created_at")?.let { Format.dateIso(it, s) })),
            messages = (t["replies"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().map { m ->
                val fromSupport = bool(m, "from_support") == true
                // A support message is signed as the team; otherwise the admin sees the opener's
                // name and the nurse sees "you".
                TicketMessage(
                    id = m.str("id") ?: "",
                    who = when {
                        fromSupport -> s.get(K.supportTeam)
                        admin -> opener(t)
                        else -> s.get(K.supportYou)
                    },
                    fromSupport = fromSupport,
                    at = m.str("created_at")?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { Format.stamp(it, s) },
                    body = m.str("body") ?: "",
                    files = (m["files"] as? JsonArray).orEmpty()
                        .filterIsInstance<JsonObject>().mapNotNull { it.str("file_id") })
            },
            admin = admin)
    }

    // ── the two forms' rules ────────────────────────────────────────────────────────────────

    /**
     * Admit the picks onto the [tray], refusing cleanly.
     *
     * Admitted in order until the ten run out (not whole or nothing: nine of twelve is a posted
     * nine). The message names why the rest were not admitted, by the rule that bit.
     */
    fun admit(tray: List<StagedShot>, picked: List<StagedShot>): ShotAdmission {
        // The tray is copied first, so shots already staged count toward the ten.
        val out = tray.toMutableList()
        var badType = 0; var tooBig = 0; var over = 0
        for (p in picked) {
            // The extension is the text after the last dot, lowercased: "IMG.JPEG" gives "jpeg"
            // and is accepted, while a name with no dot gives "" and counts as a bad type.
            val ext = p.name.substringAfterLast('.', "").lowercase()
            // Type is checked before size and size before the cap, so an oversized file counts as
            // too big even when the tray is full. Example: with 8 on the tray and 4 valid picks, 2
            // are admitted and over is 2.
            when {
                ext !in EXTENSIONS -> badType++
                p.bytes.size > MAX_BYTES -> tooBig++
                out.size >= MAX_SHOTS -> over++
                else -> out += p
            }
        }
        // One reason speaks per press.
        val why = when {
            // Only one reason is reported, in this priority: bad type over too large over full.
            badType > 0 -> s.get(K.supportShotOnlyPictures)
            // The 10 here matches MAX_BYTES, which is 10 × 1024 × 1024.
            tooBig > 0 -> s.fill(K.supportShotTooLarge, "mb" to 10)
            over > 0 -> s.fill(K.supportShotsFull, "max" to MAX_SHOTS)
            else -> null
        }
        // The returned tray holds the earlier entries plus those admitted, in pick order.
        return ShotAdmission(out, why)
    }

    /** The shot row's quiet trailing line: the rule, turning into the stop at the cap. */
    fun shotsHint(count: Int): String = s.fill(
        if (count >= MAX_SHOTS) K.supportShotsFull else K.supportShotsHint,
        "max" to MAX_SHOTS)

    /** The reply and answer boxes' words for this surface. */
    val replyHint: String get() = s.get(if (admin) K.supportAnswerHint else K.supportReplyHint)
    /**
     * As with replyHint, the send label switches between the admin's answer wording and the
     * nurse's reply wording.
     */
    val replySend: String get() = s.get(if (admin) K.supportAnswerSend else K.supportReplySend)
    val closedNote: String get() = s.get(if (admin) K.supportClosedNoteAdmin else K.supportClosedNote)

    /**
     * The first thing wrong with the form, or null when sending may press on: the category,
     * then the subject, then a body or at least one shot.
     */
    fun missing(category: String?, subject: String, body: String, shots: Int): String? = when {
        // The checks run in order and the first failing one is returned.
        category == null -> s.get(K.supportNeedCategory)
        // A blank body with one shot passes this check, because a shot alone counts as content.
        subject.isBlank() -> s.get(K.supportNeedSubject)
        // A report is text and/or evidence; either is an honest send.
        body.isBlank() && shots == 0 -> s.get(K.supportNeedBody)
        else -> null
    }

    /**
     * Post the staged shots and return their file ids, uploading each tray entry once.
     *
     * What a shot is, is settled by the tray's [admit], so everything arriving here is already a
     * picture under the cap. The id is kept on the entry so a repeated send does not upload the
     * same file again.
     */
    private suspend fun upload(shots: List<StagedShot>): List<String> =
        shots.map { s -> s.fileId ?: (session.api.upload(
            "/files", s.bytes, s.name, mapOf("classification" to "SUPPORT")) as JsonObject).str("file_id")
            .orEmpty().also { s.fileId = it } }

    // ── actions ─────────────────────────────────────────────────────────────────────────────

    /** Open a ticket: upload, open, and the id so the surface can walk into it. */
    suspend fun create(category: String, subject: String, body: String, shots: List<StagedShot>): Answer =
        try {
            // Uploads come before the post; if the post then fails, the file ids stay on the tray
            // entries, so a retry posts without uploading them again.
            val fileIds = upload(shots)
            // Always posts to the nurse-side path, whatever the admin flag says.
            val t = session.api.post("/support/tickets", buildJsonObject {
                // Subject and body are trimmed here, which matches missing judging them by
                // isBlank.
                put("category", category); put("subject", subject.trim()); put("body", body.trim())
                putJsonArray("file_ids") { fileIds.forEach { add(JsonPrimitive(it)) } }
            }) as JsonObject
            // On success the new ticket's id goes in the last argument; on failure that slot
            // carries the failureLine text instead.
            Answer(true, s.get(K.supportSent), false, t.str("id"))
        } catch (c: CancellationException) { throw c
        } catch (e: Throwable) { Answer(false, null, false, failureLine(e)) }

    /** Post a reply to the ticket [id]. */
    suspend fun reply(id: String, body: String, shots: List<StagedShot>): Answer =
        try {
            // Staged shots are uploaded first, as in create, and their ids ride along with the
            // reply.
            val fileIds = upload(shots)
            // Posts to the replies path under the current base, so the admin answers through the
            // admin endpoint.
            session.api.post("$base/$id/replies", buildJsonObject {
                put("body", body.trim())
                putJsonArray("file_ids") { fileIds.forEach { add(JsonPrimitive(it)) } }
            })
            // The success toast is the answer wording for the admin and the reply wording for the
            // nurse.
            Answer(true, s.get(if (admin) K.supportAnswerSent else K.supportReplySent))
        } catch (c: CancellationException) { throw c
        } catch (e: Throwable) {
            // Someone else closed the thread meanwhile: name the state we found.
            Answer(false, null, e is Failure.Domain && e.code == "TICKET_CLOSED", failureLine(e))
        }

    /** Close or reopen; [verb] is the last segment of the ticket's path. */
    suspend fun act(id: String, verb: String): Answer =
        try {
            // The verb is appended to the path as given and the post carries no body.
            session.api.post("$base/$id/$verb")
            // Only "close" gives the closed toast; any other verb that succeeds shows the reopened
            // toast.
            Answer(true, s.get(if (verb == "close") K.supportClosedToast else K.supportReopenedToast))
        } catch (c: CancellationException) { throw c
        } catch (e: Throwable) { Answer(false, failureLine(e)) }

    /**
     * These limits are shared by admit, shotsHint and the callers that page the ticket list.
     */
    companion object {
        /** The 10 MB image ceiling. */
        const val MAX_BYTES = 10485760
        /** How many shots one ticket or reply may carry. */
        const val MAX_SHOTS = 10
        const val PAGE = 30
        /** The category wire values, as the server defines them. */
        val CATEGORIES = listOf("TECHNICAL", "ACCOUNT", "ROSTER_LEAVE", "SUGGESTION", "COMPLAINT", "OTHER")
        /** The picture extensions accepted. */
        private val EXTENSIONS = setOf("jpg", "jpeg", "png")
    }
}
