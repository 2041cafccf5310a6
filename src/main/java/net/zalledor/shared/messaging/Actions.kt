/*
 * Turns chat messages into what the chat screen shows and sends message actions to the server.
 * Reaction counts are adjusted locally and drawn as chips. The long-press sheet, bulk-selection
 * menu, delete notes and reminder picks are all derived from a message's flags plus the clock and
 * device zone. The Messaging extensions call session.api for reactors, seen-by, translation and
 * forwarding, and word the results through the shared Strings `s`. The pure functions take `now`
 * and `zone` as parameters with live defaults, so a fixed moment can be passed in.
 */
package net.zalledor.shared.messaging

import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.putJsonArray
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// --- reactions ---

/** The reaction tray's faces, in tray order. */
val QUICK_REACTIONS: List<String> =
    listOf("👍", "❤️", "😂", "😮", "😢", "😡", "👎", "🔥", "💯", "🎉", "👏")

/** The reaction a double tap sends. */
const val DOUBLE_TAP_REACTION: String = "\u2764\uFE0F"

/**
 * Your reaction with [emoji] swapped in (null removes it), keeping at most three
 * faces, highest count first.
 */
fun Reactions.withMine(emoji: String?): Reactions {
    // Picking the face you already have, or null when you have none, returns the same object so
    // nothing is counted twice.
    if (emoji == mine) return this
    // Only the top three faces are known here, so counts for faces outside them cannot be restored
    // when they climb back.
    val counts: MutableMap<String, Int> = top.associateTo(mutableMapOf()) { it }
    var total: Int = this.total
    val previous: String? = mine
    if (previous != null) {
        total -= 1
        // If your previous face was outside the top list it defaults to 1, drops to 0 and the
        // remove is a no-op. Example: previous "😮" absent, left = 0, nothing changes.
        val left: Int = (counts[previous] ?: 1) - 1
        if (left > 0) counts[previous] = left else counts.remove(previous)
    }
    if (emoji != null) {
        // A swap subtracts one and adds one, so total stays the same; only adding from none or
        // removing to none moves it.
        total += 1
        counts[emoji] = (counts[emoji] ?: 0) + 1
    }
    // Ties keep their current display order; faces new to the list go after.
    val order: List<String> = top.map { it.first }
    // Sorts by count descending, breaking ties by the old position; a face missing from the old
    // order ranks after all of them. Example: top [👍 2, ❤️ 1], you add 🔥: ❤️ (index 1) beats 🔥
    // (index 2 = order.size), giving [👍 2, ❤️ 1, 🔥 1].
    val ranked: List<Pair<String, Int>> = counts.entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }
            .thenBy { order.indexOf(it.key).let { i -> if (i < 0) order.size else i } })
        .take(3)
        .map { it.key to it.value }
    // maxOf keeps total from going below zero when the incoming total was already lower than the
    // reactions being removed.
    return Reactions(top = ranked, mine = emoji, total = maxOf(0, total))
}

/**
 * The reactions a bubble shows: every counted face, then your own if it is not
 * among them, then a "+N" chip for reactions not accounted for.
 */
fun reactionChips(r: Reactions, s: Strings): List<ReactionChip> {
    val counted: Set<String> = r.top.map { it.first }.toSet()
    val mine: String? = r.mine
    // True when your face is not among the counted ones, so it gets its own chip after them.
    val mineUncounted: Boolean = mine != null && mine !in counted
    // Reactions already represented by the chips: the counted faces plus your own uncounted one.
    val shownPeople: Int = r.top.sumOf { it.second } + (if (mineUncounted) 1 else 0)

    val shown: MutableList<ReactionChip> = mutableListOf()
    for ((emoji, count) in r.top) {
        // The count text appears only above one, so a single reaction shows the bare face; the
        // label offers removal on your own face and adding on the others.
        shown += ReactionChip(
            emoji = emoji,
            count = count.takeIf { it > 1 }?.toString(),
            mine = emoji == mine,
            label = s.fill(
                if (emoji == mine) K.chatReactionRemove else K.chatReactionAdd,
                "emoji" to emoji,
            ),
        )
    }
    if (mineUncounted) {
        val emoji: String = mine!!
        shown += ReactionChip(
            emoji = emoji,
            count = null,
            mine = true,
            label = s.fill(K.chatReactionRemove, "emoji" to emoji),
        )
    }
    // Reactions not shown by any chip. Example: total 7, top [👍 3, ❤️ 2], yours 😮 uncounted:
    // shownPeople = 6, so one "+1" chip.
    val hidden: Int = r.total - shownPeople
    if (hidden > 0) {
        shown += ReactionChip(
            emoji = null,
            count = "+$hidden",
            mine = false,
            label = s.fill(K.chatReactionMore, "count" to hidden),
        )
    }
    return shown
}

/**
 * Which of these a reaction with [emoji] still has to be sent to: rows the server
 * knows about that do not already carry it as yours.
 */
fun messagesNeedingReaction(selected: List<Message>, emoji: String): List<Message> =
    selected.filter { !it.isLocal && it.reactions.mine != emoji }

// --- the long-pressed sheet ---

/** The long-press sheet's actions, in order. */
fun menuActions(m: Message, canSave: Boolean, now: Instant = Clock.System.now()): List<MessageAction> {
    // The sheet shows actions in the order they are appended here.
    val out = mutableListOf<MessageAction>()
    // A deleted message offers only select and delete.
    if (!m.deleted) {
        out += MessageAction.Reply
        // A view-once message is never copyable, and blank text gives nothing to copy.
        if (!m.viewOnce && m.body.isNotBlank()) out += MessageAction.Copy
        if (m.attachments.isNotEmpty() && canSave) out += MessageAction.Save
        // Whether editing is offered depends on `now`, so the same message can lose Edit as time
        // passes.
        if (m.editableNow(now)) out += MessageAction.Edit
        // A view-once can be pinned but not starred or forwarded. Info is only
        // for the ones you sent.
        if (!m.viewOnce) {
            out += if (m.starred) MessageAction.Unstar else MessageAction.Star
        }
        out += if (m.pinned) MessageAction.Unpin else MessageAction.Pin
        if (!m.viewOnce) out += MessageAction.Forward
        if (m.mine) out += MessageAction.Info
        // Reminders and translation need a message the server knows.
        if (!m.isLocal) {
            // Remind and CancelRemind are mutually exclusive, chosen by whether a reminder is
            // already set.
            out += if (m.reminder == null) MessageAction.Remind else MessageAction.CancelRemind
            if (m.body.isNotBlank()) out += MessageAction.Translate
        }
        // Report is offered only for other people's messages the server knows.
        if (!m.mine && !m.isLocal) out += MessageAction.Report
    }
    // Select and Delete are added for every message, deleted ones included.
    out += MessageAction.Select
    // Always last.
    out += MessageAction.Delete
    return out
}

/**
 * Bulk actions: what is left after we've filtered down to what every row can
 * actually do.
 */
fun selectionActions(chosen: List<Message>, canSave: Boolean): List<MessageAction> {
    // A single deleted row turns off React, Copy, Save, Forward, Star, Pin, reminders and
    // Translate for the whole selection.
    val allLive = chosen.all { !it.deleted }
    // Requires allLive as well, so a deleted row also removes Forward and Star.
    val noViewOnce = allLive && chosen.none { it.viewOnce }
    // Needs a non-empty selection, so Unstar appears only when every chosen row is starred.
    val allStarred = chosen.isNotEmpty() && chosen.all { it.starred }
    // Non-null only when exactly one row is chosen; two or more hide the single-row actions.
    val single = chosen.singleOrNull()
    val out = mutableListOf<MessageAction>()
    if (allLive) out += MessageAction.React
    // Copy only when every row has text and none is view-once.
    if (noViewOnce && chosen.all { it.body.isNotBlank() }) out += MessageAction.Copy
    if (allLive && canSave && chosen.all { it.attachments.isNotEmpty() })
        out += MessageAction.Save
    // View-once rows are never forwarded or starred.
    if (noViewOnce) out += MessageAction.Forward
    if (noViewOnce) out += if (allStarred) MessageAction.Unstar else MessageAction.Star
    // Pin, reminders and translation apply to exactly one row.
    if (allLive && single != null) out += if (single.pinned) MessageAction.Unpin else MessageAction.Pin
    if (allLive && single != null && !single.isLocal)
        out += if (single.reminder == null) MessageAction.Remind else MessageAction.CancelRemind
    if (allLive && single != null && !single.isLocal && single.body.isNotBlank())
        out += MessageAction.Translate
    // Delete is offered whatever the selection holds.
    out += MessageAction.Delete
    return out
}

/**
 * The when has no else branch, so every MessageAction must map to a string key here.
 */
fun actionLabel(a: MessageAction, s: Strings): String = s.get(when (a) {
    MessageAction.React -> K.chatSelectionReact
    MessageAction.Reply -> K.chatReply
    MessageAction.Copy -> K.chatCopy
    MessageAction.Save -> K.mediaSaveToPhone
    MessageAction.Edit -> K.chatEdit
    MessageAction.Star -> K.chatStar
    MessageAction.Unstar -> K.chatUnstar
    MessageAction.Pin -> K.chatPinMessage
    MessageAction.Unpin -> K.messageUnpin
    MessageAction.Forward -> K.chatForward
    MessageAction.Info -> K.chatInfo
    MessageAction.Remind -> K.chatRemind
    MessageAction.CancelRemind -> K.chatReminderCancel
    MessageAction.Translate -> K.chatTranslate
    MessageAction.Report -> K.chatReport
    MessageAction.Select -> K.chatSelect
    MessageAction.Delete -> K.chatDelete
})

/** Report and delete are the destructive ones. */
fun isDestructive(a: MessageAction): Boolean = a == MessageAction.Report || a == MessageAction.Delete

// --- delete ---

fun erasable(messages: List<Message>, now: Instant = Clock.System.now()): List<Message> =
    messages.filter { it.erasableNow(now) }

/** One of your sent messages in the selection can no longer be erased. */
fun anyExpired(messages: List<Message>, now: Instant = Clock.System.now()): Boolean =
    messages.any { it.mine && !it.isLocal && !it.deleted && !it.erasableNow(now) }

/**
 * Builds up to three notes for the delete dialog: a headline, an expiry note and the erase note,
 * with absent ones dropped.
 */
fun deleteNotes(
    s: Strings, messages: List<Message>, deleteHours: Int?, selection: Boolean, now: Instant = Clock.System.now(),
): List<String> {
    // How many of the messages can still be erased for everyone at `now`.
    val erasable = erasable(messages, now).size
    val expired = anyExpired(messages, now)
    // The expiry note is written only when the delete window in hours is known.
    val expiredNote = if (expired && deleteHours != null)
        s.fill(K.chatDeleteExpired, "hours" to deleteHours) else null

    // Example of the mixed case: 5 messages, 2 erasable, gives eligible 2 and localOnly 3, then
    // the expiry note if any, then the erase note.
    return listOfNotNull(
        when {
            // When nothing is erasable, the expiry note takes the headline if there is one;
            // otherwise a note chosen by whether this is a selection.
            erasable == 0 -> expiredNote
                ?: s.get(if (selection) K.chatDeleteNoteMe else K.chatDeleteNoteOthers)
            // When everything is erasable there is no headline, leaving just the erase note.
            erasable == messages.size -> null
            else -> s.fill(
                K.chatDeleteMixed,
                "eligible" to erasable, "localOnly" to (messages.size - erasable),
            )
        },
        // In the mixed case the expiry note follows the count.
        expiredNote.takeIf { erasable > 0 && erasable != messages.size },
        s.get(K.chatDeleteNoteErase).takeIf { erasable > 0 },
    )
}

// --- reminder ---

/** Most days ahead a reminder may be set. */
const val REMINDER_MAX_DAYS: Int = 730

/**
 * Quick reminder picks: in an hour, tonight at 20:00 while that is still ahead,
 * and tomorrow at 9:00.
 */
fun reminderPresets(
    s: Strings,
    now: Instant = Clock.System.now(),
    zone: TimeZone = TimeZone.currentSystemDefault(),
): List<ReminderPreset> {
    // The local date in `zone` anchors tonight and tomorrow.
    val here = now.toLocalDateTime(zone)
    val inAnHour = now + 1.hours
    val hourLocal = inAnHour.toLocalDateTime(zone)

    // 20:00 today in the local zone; it may already be past and is filtered below.
    val tonight = LocalDateTime(here.date.year, here.date.month, here.date.day, 20, 0).toInstant(zone)
    // Stepping through epoch days rolls over month and year ends. Example: 31 December becomes 1
    // January.
    val nextDay = LocalDate.fromEpochDays(here.date.toEpochDays() + 1L)
    val tomorrow = LocalDateTime(nextDay.year, nextDay.month, nextDay.day, 9, 0).toInstant(zone)

    // listOfNotNull drops tonight when it is not ahead. Example: at 21:30 only "in an hour" and
    // "tomorrow" remain.
    return listOfNotNull(
        ReminderPreset(
            label = s.get(K.chatReminderInHour),
            at = inAnHour,
            clock = Format.clockLabel("${hourLocal.hour}:${Format.two(hourLocal.minute)}", s),
        ),
        // Tonight is only offered while it is still ahead.
        ReminderPreset(
            label = s.get(K.chatReminderTonight),
            at = tonight,
            clock = Format.clockLabel("20:00", s),
        ).takeIf { tonight > now },
        ReminderPreset(
            label = s.get(K.chatReminderTomorrow),
            at = tomorrow,
            clock = Format.clockLabel("9:00", s),
        ),
    )
}

/**
 * Builds the instant for a picked calendar moment, or null if it is not in the
 * future or lies beyond [REMINDER_MAX_DAYS].
 */
fun reminderAt(
    day: LocalDate,
    hour: Int,
    minute: Int,
    now: Instant = Clock.System.now(),
    zone: TimeZone = TimeZone.currentSystemDefault(),
): Instant? {
    // The LocalDateTime constructor throws for an hour or minute out of range, so the caller must
    // pass valid fields.
    val when_ = LocalDateTime(day.year, day.month, day.day, hour, minute).toInstant(zone)
    // A moment equal to now is refused as well as past ones.
    if (when_ <= now) return null
    // One day of slack past the limit.
    if (when_ > now + REMINDER_MAX_DAYS.days + 1.days) return null
    // The accepted window is strictly after now and up to 731 days ahead.
    return when_
}

// --- reactions ---

/**
 * Who reacted - GET /conversations/{conversationId}/messages/{messageId}/reactions.
 *
 * Accepts both `{data: [...]}` and a bare array.
 */
suspend fun Messaging.reactors(conversationId: String, messageId: String): List<Reactor> {
    // The ids are inserted into the path as given, with no encoding here.
    val body = session.api.get("/conversations/$conversationId/messages/$messageId/reactions")
    // Takes the array under "data" when the body is an object, else the body itself if it is an
    // array; any other shape yields no rows.
    val rows = ((body as? JsonObject)?.get("data") as? JsonArray) ?: (body as? JsonArray)
    // Entries that are not JSON objects are skipped rather than failing the list.
    return (rows ?: emptyList()).mapNotNull { it as? JsonObject }.map { row ->
        Reactor(
            employeeId = row.str("employee_id").orEmpty(),
            // "You", not your name.
            name = if (row.bool("mine")) {
                s.get(K.chatYouLabel)
            } else {
                // Picks the English or Arabic name through Format, and uses an empty string when
                // neither is present.
                Format.localizedName(row.str("name_en"), row.str("name_ar")).orEmpty()
            },
            emoji = row.str("emoji").orEmpty(),
            time = row.time("reacted_at")?.let { clockOf(it, s) },
            mine = row.bool("mine"),
            photoUrl = row.str("photo_url"),
            gender = row.str("gender"),
        )
    }
}

/** The reactors sheet header, with the total count. */
fun Messaging.reactionsHeader(total: Int): String =
    s.fill(K.chatReactionsHeader, "count" to total)

// --- seen by ---

/**
 * Read receipts for a message - GET /conversations/{conversationId}/messages/{messageId}/seen-by.
 *
 * Only the sender may ask; see [seenByRefused] for the refusal.
 */
suspend fun Messaging.seenBy(conversationId: String, messageId: String): SeenBy {
    // The cast throws if the body is not a JSON object, so a malformed reply fails the call.
    val body = session.api.get("/conversations/$conversationId/messages/$messageId/seen-by") as JsonObject
    return SeenBy(
        seen = body.objects("seen_by").map { seenByReader(it) },
        notSeen = body.objects("not_seen_by").map { seenByReader(it) },
    )
}

/**
 * Unlike reactors, which show only a clock time, the seen time is formatted as a full stamp.
 */
private fun Messaging.seenByReader(b: JsonObject): SeenReader = SeenReader(
    employeeId = b.str("employee_id").orEmpty(),
    name = Format.localizedName(b.str("name_en"), b.str("name_ar")).orEmpty(),
    readAt = b.time("read_at")?.let { Format.stamp(it, s) },
    photoUrl = b.str("photo_url"),
    gender = b.str("gender"),
)

/**
 * The server refused the seen-by request, as opposed to not being reachable.
 */
fun seenByRefused(e: Throwable): Boolean =
    (e is Failure.Domain && e.code == "NOT_THE_SENDER") || e is Failure.Forbidden

// --- translate the original ---

/**
 * One-shot EN↔AR translation of a single message, POST .../translate.
 */
suspend fun Messaging.translate(conversationId: String, messageId: String): ChatTranslation {
    // The reply must be a JSON object, or the cast throws.
    val body = session.api.post("/conversations/$conversationId/messages/$messageId/translate") as JsonObject
    // A missing source counts as Arabic, so the banner then reads Arabic to English.
    val source = body.str("source") ?: "ar"
    return ChatTranslation(
        direction = s.get(
            if (source == "ar") K.chatTranslateArToEn
            else K.chatTranslateEnToAr,
        ),
        text = body.str("text").orEmpty(),
        rtl = body.str("target") == "ar",
    )
}

/**
 * A translation failure, in words.
 */
fun Messaging.translateFailure(e: Throwable): String = when {
    // The two paused codes get their own messages; a paused failure with any other code falls
    // through to the generic text.
    e is Failure.Paused && e.code == "AI_BUSY" -> s.get(K.assistantBusy)
    e is Failure.Paused && e.code == "AI_UNAVAILABLE" -> s.get(K.assistantUnavailable)
    // Uses the server's retry-after in whole seconds, or 60 when none was given.
    e is Failure.RateLimited ->
        s.fill(K.chatTranslateLimit, "seconds" to (e.retryAfter?.inWholeSeconds ?: 60L))
    e is Failure.Domain && e.code == "NOTHING_TO_TRANSLATE" ->
        s.get(K.chatTranslateNothing)
    else -> failureText(e, s)
}

// --- forward ---

/** The limit named by [forwardTooMany]. */
const val FORWARD_MAX: Int = 20

/** Seconds a delete can be undone. */
const val DELETE_UNDO_SECONDS: Int = 5

/**
 * Chats and people to send to. A colleague you already have a chat with appears
 * once - as the chat.
 */
fun Messaging.forwardTargets(
    chats: List<Conversation>,
    colleagues: List<Colleague>,
): List<ForwardTarget> {
    // Employee ids of people you already share a chat with, used to hide them from the colleague
    // list.
    val haveChat = chats.mapNotNull { it.counterpartEmployeeId }.toSet()
    // Chats come first in the list; a shift chat with a code is named by shiftGroupName, the
    // others by their title in the current language.
    return chats.map { c ->
        ForwardTarget(
            id = c.id,
            name = if (c.isShift && c.shiftCode != null) shiftGroupName(c) else c.title(s.isArabic),
            caption = null,
            colleague = false,
        )
    } + colleagues
        .filterNot { it.employeeId in haveChat }
        .map { ForwardTarget(it.employeeId, it.name, it.role, colleague = true) }
}

/**
 * POST /messages/forward - one call, N source messages → M targets.
 */
suspend fun Messaging.forward(
    messageIds: List<String>,
    conversationIds: List<String>,
    colleagueIds: List<String>,
    key: String,
): ForwardOutcome {
    // Sends all source ids and both target kinds in one request; the caller's key goes in the
    // Idempotency-Key header.
    val body = session.api.post(
        "/messages/forward",
        buildJsonObject {
            putJsonArray("message_ids") { messageIds.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("conversation_ids") { conversationIds.forEach { add(JsonPrimitive(it)) } }
            putJsonArray("counterpart_employee_ids") { colleagueIds.forEach { add(JsonPrimitive(it)) } }
        },
        mapOf("Idempotency-Key" to key),
    ) as JsonObject

    // Only the lengths of the forwarded and blocked arrays are used; a missing array counts as
    // zero.
    val forwarded = (body["forwarded"] as? JsonArray)?.size ?: 0
    val blocked = (body["blocked"] as? JsonArray)?.size ?: 0
    // Example: 3 forwarded and 1 blocked gives the partial text with sent 3 and total 4.
    val message = when {
        forwarded == 0 -> s.get(K.chatForwardNone)
        blocked == 0 -> s.fill(K.chatForwardedToast, "count" to forwarded)
        else -> s.fill(K.chatForwardPartial, "sent" to forwarded, "total" to forwarded + blocked)
    }
    // The outcome counts as ok when at least one copy went out, even if some were blocked.
    return ForwardOutcome(forwarded, blocked, message, ok = forwarded > 0)
}

/** The notice for picking more than [FORWARD_MAX]. */
fun Messaging.forwardTooMany(): String =
    s.fill(K.chatForwardTooMany, "max" to FORWARD_MAX)

/** The send button's label, with the count. */
fun Messaging.forwardSendLabel(count: Int): String =
    s.fill(K.chatForwardSend, "count" to count)

/** The toast after deleting [count] messages. */
fun Messaging.deletedToast(count: Int): String =
    s.fill(K.chatDeletedToast, "count" to count)

// --- pinned messages ---

/**
 * The pinned bar's label, naming which of the pins is shown.
 */
fun Messaging.pinnedBarLabel(index: Int, count: Int): String =
    s.fill(K.chatPinnedBarLabel, "index" to index, "count" to count)

/**
 * "Pinned by <name>" - or just "Pinned" when the pin carries no name.
 */
fun Messaging.pinnedByLine(p: Pin): String {
    // An empty name in the current language falls back to the plain "Pinned" label.
    val name = p.pinnedBy(s.isArabic)
    return if (name.isEmpty()) s.get(K.messagePinnedLabel)
    else s.fill(K.messagePinnedBy, "name" to name)
}

/**
 * What the pinned bar says about a pin. A view-once shows only which kind it
 * was; otherwise the excerpt, or a fallback for the kind.
 */
fun Messaging.pinWords(p: Pin): String {
    // A view-once pin never reveals its excerpt, only its kind.
    if (p.viewOnce) return viewOnceKindLabel(p.kind)
    // With no excerpt, excerpt(null, kind) supplies the fallback for the kind.
    return p.excerpt ?: excerpt(null, p.kind)
}

/**
 * Any kind other than voice, image or video, null included, is labelled as text.
 */
fun Messaging.viewOnceKindLabel(kind: String?): String = s.get(
    when (kind) {
        "voice" -> K.viewOnceKindVoice
        "image" -> K.viewOnceKindPhoto
        "video" -> K.viewOnceKindVideo
        else -> K.viewOnceKindText
    },
)

/**
 * The clock time and date a message was sent, as one dotted line.
 */
fun Messaging.sentAtLine(at: Instant): String = Format.dotLine(
    listOf(
        clockOf(at, s),
        Format.date(
            at.toLocalDateTime(TimeZone.currentSystemDefault()).date,
            s,
        ),
    ),
)

/**
 * The clock time of [at] in the device's zone, labelled per the language setting.
 */
internal fun clockOf(at: Instant, s: Strings): String {
    // Always uses the device zone at call time; no zone can be passed in.
    val local = at.toLocalDateTime(TimeZone.currentSystemDefault())
    return Format.clockLabel("${local.hour}:${Format.two(local.minute)}", s)
}

/** The reminder quick picks for now, in the device's zone. */
fun Messaging.reminderChoices(): List<ReminderPreset> =
    reminderPresets(s)

/** The instant for a picked calendar moment, or null when [reminderAt] refuses it. */
fun Messaging.reminderOn(year: Int, month: Int, day: Int, hour: Int, minute: Int): Instant? =
    reminderAt(LocalDate(year, month, day), hour, minute)
