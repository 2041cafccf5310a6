/*
 * Holds one open conversation's messages, newest first, on top of Messaging: the pages loaded
 * from the server, the sends still on their way (shown at once, retried or discarded when they
 * fail), the thread's header facts (title, pins, block state, presence, design), and every action
 * on its messages. apply merges a message the server sent back, markConsumed records an opened
 * once message, and uploadOne sends a pending file in parts, passing its progress to ring. rows
 * turns what is held into the list the thread screen draws. Every change bumps the changes flow,
 * which the thread screen collects to redraw. Failures of the server calls propagate as the
 * Failure they are, except where a member answers with the text to show.
 */
package net.zalledor.shared.messaging

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K

/** One conversation as the thread screen holds it. */
class ChatThread(val messaging: Messaging, val conversationId: String) {
    private val s get() = messaging.s
    private val api get() = messaging.session.api
    private val base get() = "/conversations/$conversationId"

    /** The held messages, newest first. */
    private var messages: List<Message> = emptyList()

    /** Sends the server has not confirmed yet, oldest first. */
    private val pending = mutableListOf<PendingSend>()

    private var hasOlder = false
    var group = false
        private set
    private var limits: MessagingSettings? = null
    private var onChange: (() -> Unit)? = null
    private var me = ThreadMe()
    private var others: List<ActivityLine> = emptyList()

    /** What this account last told the server it is doing: "typing", "recording" or nothing. */
    private var doing: String? = null

    /** Until when the other side has read, and until when this account had read on opening. */
    private var peerReadAt: Instant? = null
    private var unreadSince: Instant? = null
    private var deleteFailure: String? = null

    private val tick = MutableStateFlow(0)

    var title = ""
        private set

    /** The pinned messages, newest pin first. */
    var pins: List<Pin> = emptyList()
        private set

    /** The composer's draft as the server keeps it for this account. */
    var draft = ""
        private set

    /** Which item of an album the next send replies to. */
    var replyMediaIndex: Int? = null

    /** Bumped each time the screen lets go of the thread; a poll begun before that is dropped. */
    var closeSeq = 0

    /** The chat's design: one chosen on this device first, then the one the server keeps. */
    val design: ChatDesign get() = ChatDesign.of(messaging.chosenDesign(conversationId) ?: me.appearance)

    /** Why this account cannot write here, when it cannot. */
    val blockedLine: String?
        get() = when {
            me.blockedByMe -> s[K.chatBlockedByMe]
            me.blockedMe -> s[K.chatBlockedMe]
            else -> null
        }

    /** Emits a new value after every change to the held messages or to an upload's progress. */
    fun changes(): StateFlow<Int> = tick

    fun message(id: String): Message? =
        messages.firstOrNull { it.id == id } ?: pending.firstOrNull { it.message.id == id }?.message

    fun setGroup(group: Boolean) {
        this.group = group
    }

    fun setLimits(limits: MessagingSettings?) {
        this.limits = limits
    }

    fun setOnChange(onChange: () -> Unit) {
        this.onChange = onChange
    }

    // ─── pages ──────────────────────────────────────────────────────────────────

    /** The newest page; what was held before is replaced. */
    suspend fun load(): ThreadPage {
        val page = fetch(null, opening = true)
        messages = page.messages
        hasOlder = page.hasOlder
        changed()
        return page
    }

    suspend fun loadOlder() {
        val page = fetch(messages.lastOrNull()?.id, opening = false)
        messages = mergeMessages(messages, page.messages, hasMoreOlder = false)
        hasOlder = page.hasOlder
        changed()
    }

    /** Pages back until [id] is held; false when it is not in this chat any more. */
    suspend fun reach(id: String): Boolean {
        while (message(id) == null && hasOlder && messages.size < Messaging.MAX_JUMP_DEPTH) loadOlder()
        return message(id) != null
    }

    fun jumpGone(): String = s[K.chatJumpGone]

    /** Fetches the newest page again; true when it brought a message from someone else. */
    suspend fun poll(): Boolean {
        val seq = closeSeq
        val page = fetch(null, opening = false)
        if (seq != closeSeq) return false
        val held = messages.map { it.id }.toSet()
        messages = mergeMessages(messages, page.messages, hasOlder)
        changed()
        return page.messages.any { !it.mine && it.id !in held }
    }

    /** Reads one page (older than [before] when given) and the thread's header facts with it. */
    private suspend fun fetch(before: String?, opening: Boolean): ThreadPage {
        val query = buildMap {
            put("limit", Messaging.PAGE.toString())
            before?.let { put("before", it) }
        }
        val v = api.get("$base/messages", query) as JsonObject
        v["conversation"].obj()?.let { c ->
            val conversation = Conversation.from(c)
            title = messaging.row(conversation).title
            group = conversation.isGroup
        }
        pins = v.objects("pins").map(::pinOf)
        v["me"].obj()?.let { m ->
            me = ThreadMe(
                blockedByMe = m.bool("blocked_by_me"),
                blockedMe = m.bool("blocked_me"),
                counterpartEmployeeId = m.str("counterpart_employee_id"),
                appearance = m.str("appearance"),
                peer = PeerPresence.from(m["peer"] ?: JsonNull),
            )
        }
        others = ActivityLine.listOf(v["activity"] ?: JsonNull)
        peerReadAt = v.time("read_up_to")
        if (opening) {
            unreadSince = v.time("my_read_at")
            draft = v.str("draft").orEmpty()
        }
        return ThreadPage(v.objects("items").map(Message::from), v.bool("more"))
    }

    private fun pinOf(o: JsonObject) = Pin(
        messageId = o.str("message_id").orEmpty(),
        excerpt = o.str("excerpt"),
        kind = o.str("kind") ?: "text",
        senderNameAr = o.str("sender_name_ar"),
        senderNameEn = o.str("sender_name_en"),
        pinnedByNameAr = o.str("pinned_by_name_ar"),
        pinnedByNameEn = o.str("pinned_by_name_en"),
        pinnedAt = o.time("pinned_at"),
        viewOnce = o.bool("view_once"),
    )

    // ─── what the screen draws ──────────────────────────────────────────────────

    /** The rows, newest first: each bubble, the unread marker above the first unread one, and a
     *  day separator above the first message of each day. */
    fun rows(): List<ThreadRow> {
        val waiting = pending.filter { p -> messages.none { it.clientOpId == p.key } }
        val all = waiting.reversed().map { it.message } + messages
        val unread = messages.filter { m -> !m.mine && !m.isSystem && unreadSince.let { it == null || m.sentAt > it } }
        val firstUnread = unread.lastOrNull()?.id
        val zone = TimeZone.currentSystemDefault()
        val out = mutableListOf<ThreadRow>()
        all.forEachIndexed { i, m ->
            out += ThreadRow(m.id, RowKind.Message, message = bubble(m, all.getOrNull(i - 1)))
            if (m.id == firstUnread) out += ThreadRow("unread", RowKind.Unread, messaging.fill(K.messagesUnread, unread.size))
            val day = m.sentAt.toLocalDateTime(zone).date
            if (all.getOrNull(i + 1)?.sentAt?.toLocalDateTime(zone)?.date != day) {
                out += ThreadRow("day-$day", RowKind.Day, Format.date(day, s))
            }
        }
        return out
    }

    private fun bubble(m: Message, newer: Message?): BubbleView {
        val arabic = s.isArabic
        val other = group && !m.mine
        val quote = m.replyTo
        return BubbleView(
            id = m.id,
            mine = m.mine,
            text = when {
                m.deleted -> s[K.chatDeleted]
                m.isSystem -> messaging.systemLine(m.systemEvent, if (m.mine) s[K.viewOnceYou] else m.senderName(arabic))
                else -> m.body
            },
            time = clockOf(m.sentAt, s),
            sender = if (other) m.senderName(arabic) else null,
            // Seen is told only in a direct chat, where one reader's mark covers the message.
            status = when {
                !m.mine -> null
                m.state == SendState.Sending -> s[K.chatSending]
                m.state == SendState.Failed -> s[K.chatNotSent]
                !group && peerReadAt.let { it != null && m.sentAt <= it } -> s[K.chatSeen]
                else -> null
            },
            failed = m.state == SendState.Failed,
            edited = m.edited,
            forwarded = if (m.forwarded) s[K.chatForwardedLabel] else null,
            deleted = m.deleted,
            pinned = m.pinned,
            starred = m.starred,
            quoteSender = quote?.let {
                if (it.mine) s[K.chatYouLabel]
                else Format.localizedName(if (arabic) it.senderNameAr else it.senderNameEn, if (arabic) it.senderNameEn else it.senderNameAr).orEmpty()
            },
            // A quoted view-once message reads as its kind, never its content (as a pin does).
            quoteText = quote?.let {
                val once = message(it.id)?.takeIf { q -> q.viewOnce }
                if (it.deleted) s[K.chatQuoteGone] else once?.let { q -> messaging.viewOnceKindLabel(q.viewOnceKind) } ?: messaging.excerpt(it.excerpt, it.kind)
            },
            attachments = attachmentViews(m),
            system = m.isSystem,
            reactions = if (m.reactions.isEmpty) null else m.reactions.total.toString(),
            chips = reactionChips(m.reactions, s),
            quoteId = quote?.id,
            viewOnce = messaging.viewOnceView(m),
            reminder = m.reminder?.let { Format.stamp(it.remindAt, s) },
            gutter = other,
            avatar = other && newer?.senderEmployeeId != m.senderEmployeeId,
            senderPhoto = m.senderPhotoUrl?.let(messaging::photoAddress),
            senderGender = m.senderGender,
        )
    }

    /** A send's files with their upload progress, or a message's attachments. */
    private fun attachmentViews(m: Message): List<AttachmentView> {
        pending.firstOrNull { it.message.id == m.id }?.let { send ->
            return send.live.map { f ->
                val percent = (f.progress * 100).toInt()
                AttachmentView(f.fileId.orEmpty(), f.file.kind, f.file.name, percent, messaging.uploadProgress(percent), send.files.indexOf(f))
            }
        }
        return m.attachments.mapIndexed { i, a ->
            val label = when (a.kind) {
                "image" -> s[K.chatQuotePhoto]
                "video" -> s[K.messageAttachmentVideo]
                "voice" -> s[K.messageAttachmentAudio]
                else -> a.name ?: messaging.docLabel(a.contentType, a.name)
            }
            AttachmentView(
                a.fileId, a.kind, label, index = i, contentType = a.contentType, sizeBytes = a.sizeBytes,
                durationMs = a.durationMs, waveform = a.waveform, duration = a.durationMs?.let { formatDuration(it.toLong()) },
            )
        }
    }

    fun presence(): PresenceLine? = presenceLine(s, group, others, me.peer)

    fun reactionTotal(id: String): Int = message(id)?.reactions?.total ?: 0

    fun bodyOf(id: String): String = message(id)?.body.orEmpty()

    /** The texts of [ids], oldest first, one a line. */
    fun copyText(ids: List<String>): String =
        ids.mapNotNull(::message).sortedWith(CopyTextComparator()).joinToString("\n") { it.body }

    // ─── sending ────────────────────────────────────────────────────────────────

    /**
     * Shows the message at once and sends it, its files first; null once the server has it,
     * else the failure's text (the message stays, marked not sent, for retry or discard).
     */
    suspend fun send(text: String, files: List<OutgoingFile>, replyTo: String?, viewOnce: Boolean = false): String? {
        val body = text.trim()
        if (body.isEmpty() && files.isEmpty()) return null
        val op = Messaging.newOperationId()
        val quoted = replyTo?.let(::message)
        val local = Message(
            id = "local-$op",
            conversationId = conversationId,
            senderEmployeeId = messaging.me.orEmpty(),
            mine = true,
            body = body,
            sentAt = Clock.System.now(),
            replyTo = quoted?.let {
                ReplyQuote(it.id, it.senderNameAr, it.senderNameEn, messaging.excerpt(it.body, it.kind), it.kind, it.deleted, it.mine)
            },
            clientOpId = op,
            viewOnce = viewOnce,
            viewOnceKind = if (viewOnce) files.firstOrNull()?.kind ?: "text" else null,
            state = SendState.Sending,
        )
        val send = PendingSend(local, files.map(::PendingFile).toMutableList(), replyTo, replyMediaIndex)
        replyMediaIndex = null
        pending += send
        changed()
        return deliverSend(send)
    }

    /** Sends a failed message again; null on success, else the failure's text. */
    suspend fun retry(id: String): String? = pending.firstOrNull { it.message.id == id }?.let { deliverSend(it) }

    /** Drops a send that failed, with its uploads. */
    fun discard(id: String) {
        pending.filter { it.message.id == id }.forEach { send ->
            send.files.forEach { it.job?.cancel() }
            pending.remove(send)
        }
        changed()
    }

    /** Stops one file of a send from going out. */
    fun cancelFile(id: String, index: Int) {
        pending.firstOrNull { it.message.id == id }?.files?.getOrNull(index)?.let {
            it.removed = true
            it.job?.cancel()
        }
        changed()
    }

    private suspend fun deliverSend(send: PendingSend): String? = try {
        send.message = send.message.copy(state = SendState.Sending)
        changed()
        deliver(send)
        if (send.live.isEmpty() && send.message.body.isEmpty()) {
            // Every file was taken back and there is no text: nothing is left to send.
            pending.remove(send)
            changed()
        } else {
            val v = api.post("$base/messages", buildJsonObject {
                put("body", send.message.body)
                put("client_op_id", send.key)
                send.replyTo?.let { put("reply_to_id", it) }
                send.replyMediaIndex?.let { put("reply_media_index", it) }
                put("view_once", send.message.viewOnce)
                putJsonArray("file_ids") { send.live.mapNotNull { it.fileId }.forEach { add(JsonPrimitive(it)) } }
            }, mapOf("Idempotency-Key" to send.key)) as JsonObject
            pending.remove(send)
            draft = ""
            apply(Message.from(v))
        }
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        send.message = send.message.copy(state = SendState.Failed)
        changed()
        failureText(e, s)
    }

    /** Puts [text] in place of the text of your message [id]; null once saved, else the failure's text. */
    suspend fun edit(id: String, text: String): String? = try {
        apply(Message.from(api.patch("$base/messages/$id", buildJsonObject { put("body", text.trim()) }) as JsonObject))
        null
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        failureText(e, s)
    }

    /** A reply to the once message [id] from its viewer. */
    suspend fun markViewed(id: String, reply: String) {
        send(reply, emptyList(), id)?.let { throw IllegalStateException(it) }
    }

    // ─── drafts, typing, receipts ───────────────────────────────────────────────

    suspend fun saveDraft(text: String) {
        draft = text
        api.put("$base/draft", buildJsonObject { put("body", text) })
    }

    suspend fun typing(on: Boolean) = tell(if (on) "typing" else null)

    suspend fun recording() = tell("recording")

    suspend fun stopActivity() = tell(null)

    /** Tells the server what this account is doing here, only when that changed. */
    private suspend fun tell(kind: String?) {
        if (kind == doing) return
        doing = kind
        api.post("$base/activity", buildJsonObject { put("kind", kind) })
    }

    /** Marks everything held as read, up to the newest message. */
    suspend fun markRead() {
        val newest = messages.firstOrNull() ?: return
        api.post("$base/read", buildJsonObject { put("up_to", newest.id) })
    }

    // ─── message actions ────────────────────────────────────────────────────────

    /** The actions the screen hands over: stars, pins and reminders (the rest it does itself). */
    suspend fun perform(action: MessageAction, ids: List<String>) {
        when (action) {
            MessageAction.Star, MessageAction.Unstar -> ids.forEach { star(it, action == MessageAction.Star) }
            MessageAction.Pin, MessageAction.Unpin -> ids.forEach { setPinned(it, action == MessageAction.Pin) }
            MessageAction.CancelRemind -> ids.forEach { dropReminder(it) }
            else -> Unit
        }
    }

    /** Stars or unstars [ids]; the toast to show. */
    suspend fun starAll(ids: List<String>, on: Boolean): String = worded {
        ids.forEach { star(it, on) }
        s[if (on) K.chatStarredToast else K.chatUnstarredToast]
    }

    private suspend fun star(id: String, on: Boolean) {
        val path = "$base/messages/$id/star"
        if (on) api.put(path) else api.delete(path)
        message(id)?.let { apply(it.copy(starred = on)) }
    }

    suspend fun pin(id: String) = setPinned(id, true)

    suspend fun unpin(id: String) = setPinned(id, false)

    private suspend fun setPinned(id: String, on: Boolean) {
        val most = limits?.pinnedMax
        if (on && most != null && pins.size >= most) {
            throw Failure.Domain("PIN_LIMIT", s[K.chatPinMessagesLimit], emptyMap(), JsonObject(emptyMap()), null)
        }
        val path = "$base/messages/$id/pin"
        val v = (if (on) api.put(path) else api.delete(path)) as JsonObject
        pins = v.objects("pins").map(::pinOf)
        message(id)?.let { apply(it.copy(pinned = on)) }
    }

    /** Sets a reminder on [id]; the toast to show. */
    suspend fun remind(id: String, at: Instant): String = try {
        val v = api.put("$base/messages/$id/reminder", buildJsonObject { put("remind_at", at.toString()) }) as JsonObject
        message(id)?.let { apply(it.copy(reminder = MessageReminder(v.str("id").orEmpty(), at))) }
        s[K.chatReminderSet]
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        s[K.chatReminderFailed]
    }

    suspend fun cancelReminder(id: String): String = try {
        dropReminder(id)
        s[K.chatReminderCancelled]
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        s[K.chatReminderCancelFailed]
    }

    private suspend fun dropReminder(id: String) {
        api.delete("$base/messages/$id/reminder")
        message(id)?.let { apply(it.copy(reminder = null)) }
    }

    /** Your reaction on [id] becomes [emoji]; shown at once, put back if the server refuses. */
    suspend fun react(id: String, emoji: String) = setReaction(id, emoji)

    /** Takes your [emoji] off [id] when it is yours, else reacts with it. */
    suspend fun toggleReaction(id: String, emoji: String) =
        setReaction(id, if (message(id)?.reactions?.mine == emoji) null else emoji)

    /** A double tap: a heart, unless the heart is already yours. */
    suspend fun like(id: String) {
        if (message(id)?.reactions?.mine != DOUBLE_TAP_REACTION) setReaction(id, DOUBLE_TAP_REACTION)
    }

    /** Reacts with [emoji] on every one of [ids] that lacks it; the toast to show. */
    suspend fun reactAll(ids: List<String>, emoji: String): String = worded {
        messagesNeedingReaction(ids.mapNotNull(::message), emoji).forEach { setReaction(it.id, emoji) }
        s.fill(K.chatReactionAdd, "emoji" to emoji)
    }

    private suspend fun setReaction(id: String, emoji: String?) {
        val before = message(id) ?: return
        apply(before.copy(reactions = before.reactions.withMine(emoji)))
        val path = "$base/messages/$id/reactions"
        try {
            val v = (if (emoji == null) api.delete(path) else api.put(path, buildJsonObject { put("emoji", emoji) })) as JsonObject
            apply(Message.from(v))
        } catch (e: Throwable) {
            apply(before)
            throw e
        }
    }

    /**
     * Deletes [ids] for this account or for everyone; unsent ones are just dropped. What the
     * server would not erase for everyone is told by [takeDeleteFailure].
     */
    suspend fun delete(ids: List<String>, scope: DeleteScope) {
        ids.filter { it.startsWith("local-") }.forEach(::discard)
        val sent = ids.filterNot { it.startsWith("local-") }
        if (sent.isEmpty()) return
        val v = api.post("$base/messages/delete", buildJsonObject {
            putJsonArray("message_ids") { sent.forEach { add(JsonPrimitive(it)) } }
            put("scope", if (scope == DeleteScope.Everyone) "everyone" else "me")
        }) as JsonObject
        val done = v.objects("messages").map(Message::from)
        if (scope == DeleteScope.Everyone) done.forEach(::apply)
        else messages = messages.filterNot { m -> done.any { it.id == m.id } }
        if (done.size < sent.size) deleteFailure = s[K.chatDeleteWindowClosed]
        changed()
    }

    /** Brings back [ids] that a delete with [scope] took, as the server restores them. */
    suspend fun undoDelete(ids: List<String>, scope: DeleteScope) {
        val sent = ids.filterNot { it.startsWith("local-") }
        if (sent.isEmpty()) return
        val v = api.post("$base/messages/restore", buildJsonObject {
            putJsonArray("message_ids") { sent.forEach { add(JsonPrimitive(it)) } }
            put("scope", if (scope == DeleteScope.Everyone) "everyone" else "me")
        }) as JsonObject
        v.objects("messages").map(Message::from).forEach(::apply)
    }

    /** What the delete sheet says about deleting [chosen]. */
    fun deleteNotes(chosen: List<Message>, selection: Boolean, hours: Int?): List<String> =
        deleteNotes(s, chosen, hours, selection)

    /** Whether any of [chosen] can still be deleted for everyone. */
    fun canEraseAny(chosen: List<Message>): Boolean = erasable(chosen).isNotEmpty()

    /** The last delete's failure, once. */
    fun takeDeleteFailure(): String? = deleteFailure.also { deleteFailure = null }

    /** [block]'s text, or the failure's text when it fails. */
    private suspend fun worded(block: suspend () -> String): String = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        failureText(e, s)
    }

    // ─── held state ─────────────────────────────────────────────────────────────

    /** Puts [m] in place of the held copy with its id, or among the held ones by its time. */
    fun apply(m: Message) {
        messages = mergeMessages(messages, listOf(m), hasMoreOlder = false)
        changed()
    }

    /** Marks the once message [id] opened, so it cannot be opened again. */
    fun markConsumed(id: String) {
        messages = messages.map { if (it.id == id) it.copy(viewOnceConsumed = true) else it }
        changed()
    }

    /** Uploads [pf] in parts and keeps the server's file id on it. */
    internal suspend fun uploadOne(pf: PendingFile) {
        pf.fileId = messaging.uploadInParts(conversationId, pf.file, UploadOneIdCallback(Ref.DoubleRef(), pf, this))
    }

    internal fun changed() {
        tick.value++
        onChange?.invoke()
    }
}

/**
 * Keeps [p] on the file and redraws the thread only when the shown percentage moves, so a fast
 * upload does not redraw on every buffer.
 */
internal fun ring(shown: Ref.DoubleRef, pf: PendingFile, thread: ChatThread, p: Double) {
    pf.progress = p
    if ((p * 100).toInt() == (shown.element * 100).toInt()) return
    shown.element = p
    thread.changed()
}
