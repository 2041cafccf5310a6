/*
 * Turns the messaging server's JSON replies into the rows, labels and results the chat screens
 * show, and sends the user's chat actions back. Every request goes through session.api, and every
 * text comes from s, so a language change shows on the next call. A list is loaded with
 * conversations and each entry is turned into text with row. A bulk action is shown first with
 * applyLocal, then sent with apply, whose changed set and undo settle the outcome. chosenDesigns
 * and jump are the only state kept between calls, and the companion holds paging limits, poll
 * backoff and operation-id creation.
 */
package net.zalledor.shared.messaging

import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.store.ChatSwitches
import net.zalledor.shared.store.CoachMarks

/**
 * Messaging on top of the shared [Session]: the conversation list and its
 * actions, colleagues, starred messages, search, conversation info, reports
 * and attachments.
 */
class Messaging(internal val session: Session, val s: Strings) {
    /**
     * Read on each use rather than stored, so titles and names follow the current language of s.
     */
    private val arabic get() = s.isArabic

    /**
     * A SupervisorJob means one failed child coroutine launched here does not cancel the others.
     */
    val background = CoroutineScope(SupervisorJob())

    /** The coach marks, when set. */
    var coach: CoachMarks? = null

    /** The chat and message a tapped notification asked to open, taken once. */
    private var jump: Pair<String, String>? = null

    /** The chat switches, when set. */
    var switches: ChatSwitches? = null

    suspend fun settings(): MessagingSettings {
        // The reply is cast with as, so a reply that is not a JSON object throws out of this
        // method instead of yielding defaults.
        val v = session.api.get("/messaging/settings") as JsonObject
        // Without presets from the server, the default presets apply.
        val mute = (v["mute_presets"] as? JsonArray)?.filterIsInstance<JsonObject>()
            ?.map { MutePreset(it.str("preset").orEmpty(), it.int("seconds")) }
        // Missing fields become null, except pollSeconds, which falls back to 15, and
        // retentionDays, which falls back to 0. The byte limits arrive as strings and go through
        // toLongOrNull, so an unparsable value becomes null rather than throwing.
        return MessagingSettings(
            pollSeconds = v.int("poll_seconds") ?: 15,
            threadPollSeconds = v.int("thread_poll_seconds"),
            retentionDays = v.int("retention_days") ?: 0,
            maxBodyLength = v.int("max_body_length"),
            pinnedMax = v.int("pinned_max"),
            maxAttachments = v.int("max_attachments"),
            maxImageBytes = v.str("max_image_bytes")?.toLongOrNull(),
            maxFileBytes = v.str("max_file_bytes")?.toLongOrNull(),
            mutePresets = mute ?: MessagingSettings.DEFAULT_MUTE,
            maxBatchBytes = v.str("max_batch_bytes")?.toLongOrNull(),
            maxVideoBytes = v.str("max_video_bytes")?.toLongOrNull(),
            multipartThresholdBytes = v.str("multipart_threshold_bytes")?.toLongOrNull(),
            partBytes = v.str("part_bytes")?.toLongOrNull(),
            editWindowMinutes = v.int("edit_window_minutes"),
            deleteWindowHours = v.int("delete_for_everyone_window_hours"),
        )
    }

    suspend fun unread(): UnreadCounts {
        val v = session.api.get("/conversations/unread-count") as JsonObject
        // Each count falls back to 0 when the server omits it.
        return UnreadCounts(
            unreadMessages = v.int("unread_messages") ?: 0,
            unreadConversations = v.int("unread_conversations") ?: 0,
            archivedUnreadConversations = v.int("archived_unread_conversations") ?: 0,
        )
    }

    suspend fun conversations(archived: Boolean): List<Conversation> {
        val query = buildMap {
            // archived is only sent when true, so the default request asks for the non-archived
            // list.
            put("page_size", PAGE.toString())
            if (archived) put("archived", "true")
        }
        val data = session.api.get("/conversations", query)
        // The rows come either wrapped in "data" or as a bare array.
        val rows = ((data as? JsonObject)?.get("data") as? JsonArray ?: (data as? JsonArray))
            ?.filterIsInstance<JsonObject>() ?: emptyList()
        // Rows are parsed in server order and then handed to orderConversations for the order the
        // list shows.
        return orderConversations(rows.map(Conversation::from))
    }

    /** Turn a conversation into the text the row shows. */
    @JvmOverloads
    fun row(c: Conversation, now: Instant = Clock.System.now()): ConversationRow {
        // A shift conversation with a code gets the date-based name from shiftGroupName;
        // everything else uses its own title in the current language.
        val title = if (c.isShift && c.shiftCode != null) shiftGroupName(c) else c.title(arabic)
        // Branch order sets precedence: deleted, then system event, then view-once, then text
        // preview, then attachment. So a deleted view-once message shows the deleted line, and a
        // null preview with an attachment falls through to attachmentPreview.
        val last = when {
            c.lastMessageDeleted -> s.get(K.chatDeleted)
            // The actor is the viewer's own word when the message was theirs, otherwise the
            // conversation's title; an unknown event yields an empty line from systemLine.
            c.lastMessageSystemEvent != null ->
                systemLine(
                    c.lastMessageSystemEvent,
                    if (c.lastMessageMine) s.get(K.viewOnceYou) else c.title(arabic),
                )
            c.lastMessageViewOnce -> s.get(K.viewOnceListLabel)
            c.lastMessagePreview != null -> c.lastMessagePreview
            c.lastMessageHasAttachment -> attachmentPreview(c.lastMessageContentType, c.lastMessageAttachmentCount)
            else -> s.get(K.messagesNoneYet)
        }
        // The ward-head note shows only when the principal holds schedule.generate and the
        // conversation's kind is DEPARTMENT; with no principal it stays off.
        val headWard = session.current.principal
            ?.let { it.can("schedule.generate") && c.kind == "DEPARTMENT" } == true
        // viewOnce is cleared for a deleted message so the row does not mark a message that is
        // gone; shiftCode is passed only for shift conversations.
        return ConversationRow(
            id = c.id,
            title = title,
            preview = last,
            time = c.lastMessageAt?.let { Format.relativeTime(it, s, now) },
            unread = c.unreadCount,
            unreadLabel = s.fill(K.messagesUnread, "count" to c.unreadCount),
            pinned = c.pinned,
            muted = c.muted,
            viewOnce = c.lastMessageViewOnce && !c.lastMessageDeleted,
            isGroup = c.isGroup,
            shiftCode = if (c.isShift) c.shiftCode else null,
            photoUrl = c.photoUrl,
            gender = c.gender,
            wardWide = if (headWard) s.get(K.settingsHeadWardMessage) else null,
            kind = c.kind,
        )
    }

    /** A shift group's name, told from its date and its shift. */
    fun shiftGroupName(c: Conversation): String {
        // The conversation's own title is used first; when it is empty, the shift name in the
        // current language is tried, with the other language as fallback.
        val code = c.title(arabic).ifEmpty { Format.localizedName(if (arabic) c.shiftNameAr else c.shiftNameEn, if (arabic) c.shiftNameEn else c.shiftNameAr).orEmpty() }
        val title = s.fill(K.shiftGroupTitle, "name" to code)
        // date is null when the conversation has no shift date, and is passed to dotLine that way.
        val date = c.shiftDate?.let { Format.date(it, s) }
        return Format.dotLine(listOf(title, date))
    }

    /**
     * Only these two events have text; any other or a null event gives an empty string.
     */
    fun systemLine(event: String?, actor: String): String = when (event) {
        "VIEW_ONCE_SCREENSHOT" -> s.fill(K.viewOnceScreenshot, "actor" to actor)
        "SHIFT_CHANGE" -> s.get(K.shiftChangeTitle)
        else -> ""
    }

    /** What a last message with attachments reads as - named by what it is,
     *  not left as a blank line. */
    fun attachmentPreview(contentType: String?, count: Int): String {
        val ct = contentType.orEmpty()
        return when {
            // Images are counted: two or more use the plural template with the count, a single one
            // the photo label. Audio, video and any other named type each get one fixed label
            // whatever the count, and a null or empty type gives the generic attachment label.
            ct.startsWith("image/") -> if (count > 1) s.fill(K.mediaPreviewPhotos, "count" to count) else s.get(K.chatQuotePhoto)
            ct.startsWith("audio/") -> s.get(K.chatPreviewVoice)
            ct.startsWith("video/") -> s.get(K.chatPreviewVideo)
            ct.isNotEmpty() -> s.get(K.messageAttachmentFile)
            else -> s.get(K.messageAttachmentPreview)
        }
    }

    /**
     * Apply an action to the list locally, without waiting for the server.
     * Archive and unarchive drop the touched rows; the other actions change
     * them in place and the list is ordered again.
     */
    @JvmOverloads
    fun applyLocal(rows: List<Conversation>, action: ChatAction, selected: List<Conversation>, preset: MutePreset?, now: Instant = Clock.System.now()): List<Conversation> {
        // Mute touches every selected row, so an already muted row takes the new preset; the other
        // actions touch only the rows rowsChangedBy returns.
        val touched = (if (action == ChatAction.Mute) selected else rowsChangedBy(action, selected)).map { it.id }.toSet()
        return when (action) {
            // Archive and unarchive move rows to the other list, so they leave this one without
            // reordering.
            ChatAction.Archive, ChatAction.Unarchive -> rows.filterNot { it.id in touched }
            else -> orderConversations(
                rows.map { c ->
                    if (c.id !in touched) c else when (action) {
                        ChatAction.Pin -> c.copy(pinned = true, pinnedAt = now)
                        ChatAction.Unpin -> c.copy(pinned = false, pinnedAt = null)
                        ChatAction.Mute -> {
                            // A null preset, or a preset without seconds, mutes forever with no
                            // end time. Example: seconds 3600 gives mutedForever false and
                            // mutedUntil one hour after now.
                            val forever = preset?.seconds == null
                            c.copy(muted = true, mutedForever = forever, mutedUntil = preset?.seconds?.let { now.plus(it.seconds) })
                        }
                        ChatAction.Unmute -> c.copy(muted = false, mutedForever = false, mutedUntil = null)
                        ChatAction.MarkUnread -> c.copy(unreadCount = 1)
                        ChatAction.MarkRead -> c.copy(unreadCount = 0)
                        else -> c
                    }
                },
            )
        }
    }

    /** Whether pinning `adding` more rows stays within the cap - a group does
     *  not count. */
    fun pinFits(rows: List<Conversation>, adding: Int, cap: Int?): Boolean {
        // With no cap, pinning always fits.
        if (cap == null) return true
        // Only non-group pinned rows count. Example: cap 5 with 4 such rows allows adding 1 (5 ≤
        // 5) but not 2.
        val pinned = rows.count { it.pinned && !it.isGroup }
        return pinned + adding <= cap
    }

    fun pinLimit(cap: Int): String = s.fill(K.chatPinLimit, "count" to cap)

    suspend fun apply(action: ChatAction, selected: List<Conversation>, preset: MutePreset?): ActionResult {
        // The action's verb names the endpoint, so every action posts the selected ids to its own
        // path; only mute adds the preset key, null when no preset is given.
        val path = "/conversations/${action.verb}"
        val v = session.api.post(path, buildJsonObject {
            putJsonArray("conversation_ids") { selected.forEach { add(JsonPrimitive(it.id)) } }
            if (action == ChatAction.Mute) put("preset", preset?.key)
        }) as JsonObject
        // A missing or malformed changed array gives an empty set, so every touched row then
        // counts as failed.
        val changed = (v["changed"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }?.toSet().orEmpty()
        // Rows the action should have changed that the server does not list
        // in `changed` count as failed.
        val touched = rowsChangedBy(action, selected)
        // Example: three touched rows with two listed in changed gives failed 1, the partly-failed
        // text with count 1, and an undo still offered because 1 < 3.
        val failed = touched.count { it.id !in changed }
        val done = when {
            failed > 0 -> s.fill(K.chatPartlyFailed, "count" to failed)
            else -> s.get(
                when (action) {
                    ChatAction.Pin -> K.chatDonePin
                    ChatAction.Unpin -> K.chatDoneUnpin
                    ChatAction.Mute -> K.chatDoneMute
                    ChatAction.Unmute -> K.chatDoneUnmute
                    ChatAction.MarkUnread -> K.chatDoneMarkUnread
                    ChatAction.MarkRead -> K.chatDoneMarkRead
                    ChatAction.Archive -> K.chatDoneArchive
                    ChatAction.Unarchive -> K.chatDoneUnarchive
                },
            )
        }
        // The undo is the opposite action, offered only when some row changed.
        val undo = when (action) {
            ChatAction.Pin -> ChatAction.Unpin
            ChatAction.Unpin -> ChatAction.Pin
            ChatAction.Mute -> ChatAction.Unmute
            ChatAction.MarkUnread -> ChatAction.MarkRead
            ChatAction.Archive -> ChatAction.Unarchive
            ChatAction.Unarchive -> ChatAction.Archive
            else -> null
        }.takeIf { failed < touched.size }
        return ActionResult(changed, done, undo)
    }

    fun actionLabel(a: ChatAction): String = s.get(
        when (a) {
            ChatAction.Pin -> K.chatPin
            ChatAction.Unpin -> K.chatUnpin
            ChatAction.Mute -> K.chatMute
            ChatAction.Unmute -> K.chatUnmute
            ChatAction.MarkUnread -> K.chatBarUnread
            ChatAction.MarkRead -> K.chatBarRead
            ChatAction.Archive -> K.chatArchive
            ChatAction.Unarchive -> K.chatUnarchive
        },
    )

    /**
     * Known keys have fixed labels. Any other key shows whole hours by integer division, so 7200
     * seconds reads as 2 hours and 5400 as 1, and a preset with no seconds reads as muted always.
     */
    fun muteLabel(p: MutePreset): String = when (p.key) {
        "always" -> s.get(K.chatMuteAlways)
        "1d" -> s.get(K.chatMute1d)
        "1w" -> s.get(K.chatMute1w)
        "7h" -> s.get(K.chatMute7h)
        else -> p.seconds?.let { s.fill(K.chatMuteHours, "hours" to it / 3600) } ?: s.get(K.chatMuteAlways)
    }

    // Starting a conversation needs message.send and a department to send it in.
    val canStart: Boolean get() = session.current.principal
        ?.let { it.can("message.send") && it.departmentFor("message.send") != null } == true

    // Broadcasting needs either the department or the hospital send right.
    val canBroadcast: Boolean get() = session.current.principal
        ?.let { it.can("notification.send_department") || it.can("notification.send_hospital") } == true

    // ─── colleague picker + direct opening ──────────────────────────────────────

    suspend fun colleagues(): List<Colleague> {
        val data = session.api.get("/messaging/colleagues")
        // Rows are accepted wrapped in data or as a bare array, as in conversations.
        val rows = ((data as? JsonObject)?.get("data") as? JsonArray ?: (data as? JsonArray))
            ?.filterIsInstance<JsonObject>() ?: emptyList()
        val me = session.current.principal?.employeeId
        // The caller's own row is dropped by comparing employee_id with the principal's id.
        return rows.filter { row -> row.str("employee_id") != me }.map { row ->
            val nameAr = row.str("name_ar").orEmpty()
            val nameEn = row.str("name_en").orEmpty()
            val employeeId = row.str("employee_id").orEmpty()
            Colleague(
                employeeId = employeeId,
                name = Format.localizedName(nameEn, nameAr).orEmpty(),
                role = row.str("role_name_en")?.takeIf { it.isNotEmpty() } ?: row.str("role_name_ar"),
                department = row.str("department_name_en")?.takeIf { it.isNotEmpty() }
                    ?: row.str("department_name_ar"),
                photoUrl = row.str("photo_url"),
                // Both names, so the filter finds a name whichever script typed it.
                searchable = (nameAr + " " + nameEn).lowercase(),
                gender = row.str("gender"),
            )
        }
    }

    /** The colleagues a query matches - by name, whichever script was typed. */
    fun filter(all: List<Colleague>, query: String): List<Colleague> {
        // Matching is substring containment on lowercase text, so a fragment of either name finds
        // the colleague; a blank query returns the whole list.
        val q = query.trim().lowercase()
        if (q.isEmpty()) return all
        return all.filter { q in it.searchable }
    }

    /** Open a direct conversation with a colleague. */
    suspend fun openDirect(employeeId: String): OpenResult = try {
        // Posting kind DIRECT with the counterpart returns the conversation's id, null when the
        // reply lacks one.
        val v = session.api.post("/conversations", buildJsonObject {
            put("kind", "DIRECT")
            put("counterpart_employee_id", employeeId)
        }) as JsonObject
        OpenResult(v.str("id"), null)
    } catch (e: Failure.NotFound) {
        // A missing colleague gets a fixed localized message rather than the server's.
        OpenResult(null, s.get(K.messagesColleagueUnavailable))
    } catch (e: Failure.Domain) {
        // One domain code has its own localized text; other domain failures show the server's
        // message.
        val message = if (e.code == "COUNTERPART_CANNOT_READ_MESSAGES") {
            s.get(K.messagesColleagueNoInbox)
        } else {
            e.serverMessage
        }
        OpenResult(null, message)
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the catch-all so the calling coroutine still cancels
        // instead of getting an error result.
        throw e
    } catch (e: Throwable) {
        // Any other failure becomes readable text through failureText.
        OpenResult(null, failureText(e, s))
    }

    // ─── starred ────────────────────────────────────────────────────────────────

    /** A page of the caller's starred messages. */
    suspend fun starred(cursor: String?): Triple<List<StarredItem>, Boolean, String?> {
        // The first page sends no cursor; later pages pass back the cursor the previous reply
        // returned.
        val v = session.api.get(
            "/messaging/starred",
            cursor?.let { mapOf("cursor" to it) } ?: emptyMap(),
        ) as JsonObject
        val items = v.objects("items").map { item ->
            val kind = item.str("conversation_kind") ?: "DIRECT"
            // A missing conversation_kind is taken as DIRECT, and any other kind counts as a
            // group.
            val group = kind != "DIRECT"
            StarredItem(
                messageId = item.str("message_id").orEmpty(),
                conversationId = item.str("conversation_id").orEmpty(),
                // A group's title follows the viewer's language; a direct
                // one prefers the English name.
                title = (if (group && arabic) {
                    Format.localizedName(item.str("conversation_title_ar"), item.str("conversation_title_en"))
                } else {
                    Format.localizedName(item.str("conversation_title_en"), item.str("conversation_title_ar"))
                }).orEmpty(),
                sender = if (item.bool("mine")) {
                    s.get(K.chatYouLabel)
                } else {
                    (if (arabic) {
                        Format.localizedName(item.str("sender_name_ar"), item.str("sender_name_en"))
                    } else {
                        Format.localizedName(item.str("sender_name_en"), item.str("sender_name_ar"))
                    }).orEmpty()
                },
                mine = item.bool("mine"),
                excerpt = excerpt(item.str("excerpt"), item.str("kind") ?: "text"),
                kind = item.str("kind") ?: "text",
                sentAt = item.time("sent_at") ?: Instant.fromEpochMilliseconds(0),
            )
        }
        // Returns the items, whether more pages exist, and the cursor for the next page.
        return Triple(items, v.bool("more"), v.str("cursor"))
    }

    /** Take a message out of the star list; a star already gone counts as done. */
    suspend fun unstar(item: StarredItem) {
        try {
            // Other failures still reach the caller; only NotFound is swallowed, so unstarring
            // twice does not fail.
            session.api.delete("/conversations/${item.conversationId}/messages/${item.messageId}/star")
        } catch (_: Failure.NotFound) {
            // Already gone.
        }
    }

    /** A message's preview line: its text, or what it carries when it has none. */
    fun excerpt(text: String?, kind: String): String =
        text?.ifBlank { null } ?: when (kind) {
            "image" -> s.get(K.chatQuotePhoto)
            "video" -> s.get(K.messageAttachmentVideo)
            "voice" -> s.get(K.messageAttachmentAudio)
            "file" -> s.get(K.messageAttachmentFile)
            else -> ""
        }

    // ─── in-chat search ────────────────────────────────────────────────────────

    /** A page of a conversation's messages matching a query. */
    suspend fun search(
        conversationId: String,
        query: String,
        before: String?,
    ): Triple<List<SearchHit>, Boolean, String?> {
        val params = buildMap<String, String> {
            // The query is trimmed and cut to SEARCH_MAX characters; before pages back from
            // earlier hits and is left out on the first request.
            put("q", query.trim().take(SEARCH_MAX))
            put("limit", PAGE.toString())
            before?.let { put("before", it) }
        }
        val v = session.api.get(
            "/conversations/$conversationId/search", params,
        ) as JsonObject
        val items = v.objects("items").map { item ->
            SearchHit(
                messageId = item.str("message_id").orEmpty(),
                sender = if (item.bool("mine")) {
                    s.get(K.chatYouLabel)
                } else {
                    (if (arabic) {
                        Format.localizedName(item.str("sender_name_ar"), item.str("sender_name_en"))
                    } else {
                        Format.localizedName(item.str("sender_name_en"), item.str("sender_name_ar"))
                    }).orEmpty()
                },
                mine = item.bool("mine"),
                sentAt = item.time("sent_at") ?: Instant.fromEpochMilliseconds(0),
                body = excerpt(item.str("body"), item.str("kind") ?: "text"),
                kind = item.str("kind") ?: "text",
            )
        }
        return Triple(items, v.bool("more"), v.str("cursor"))
    }

    /** Everything the info screen shows about one conversation, fresh each open. */
    suspend fun info(conversationId: String): ConversationInfo {
        /** A member as the info screen's members list shows them. */
        fun person(o: JsonObject) = InfoPerson(
            employeeId = o.str("employee_id").orEmpty(),
            name = Format.localizedName(o.str("name_en"), o.str("name_ar")).orEmpty(),
            role = o.str("role_name_en")?.takeIf { it.isNotEmpty() } ?: o.str("role_name_ar"),
            isHead = o.bool("is_head"),
            mine = o.bool("mine"),
            photoUrl = o.str("photo_url"),
            gender = o.str("gender"),
        )

        val v = session.api.get(
            "/conversations/$conversationId/info",
        ) as JsonObject
        // department is null when the reply lacks an object there, and the screen then gets no
        // department name.
        val department = v["department"].obj()
        // A missing kind is DIRECT. Only groups put the Arabic title first, while members and the
        // counterpart always prefer the English name.
        val kind = v.str("kind") ?: "DIRECT"
        val group = kind != "DIRECT"
        return ConversationInfo(
            id = v.str("id").orEmpty(),
            kind = kind,
            title = (if (group && arabic) {
                Format.localizedName(v.str("title_ar"), v.str("title_en"))
            } else {
                Format.localizedName(v.str("title_en"), v.str("title_ar"))
            }).orEmpty(),
            department = department?.let {
                if (arabic) {
                    Format.localizedName(it.str("name_ar"), it.str("name_en"))
                } else {
                    Format.localizedName(it.str("name_en"), it.str("name_ar"))
                }
            },
            muted = v.bool("muted"),
            members = v.objects("members").map { person(it) },
            counterpart = v["counterpart"].obj()?.let(::person),
            blockedByMe = v.bool("blocked_by_me"),
            blockedMe = v.bool("blocked_me"),
            canBlock = v.bool("can_block"),
            membershipLocked = v.bool("membership_locked"),
            // A design chosen on this device wins over the one the server sends.
            appearance = chosenDesigns[conversationId] ?: v.str("appearance"),
        )
    }

    /** Mute a conversation with a preset, or unmute it when there is none. */
    suspend fun setMuted(conversationId: String, preset: MutePreset?) {
        // A null preset means unmute; the one id is sent as a single-element list, the same shape
        // apply uses for bulk actions.
        val path = if (preset == null) "/conversations/unmute" else "/conversations/mute"
        session.api.post(path, buildJsonObject {
            putJsonArray("conversation_ids") { add(JsonPrimitive(conversationId)) }
            if (preset != null) put("preset", preset.key)
        })
    }

    suspend fun setBlocked(employeeId: String, blocked: Boolean) {
        // The same path ending in block or unblock sets either state.
        session.api.post("/messaging/colleagues/$employeeId/${if (blocked) "block" else "unblock"}")
    }

    /** Clear a conversation. */
    suspend fun clear(conversationId: String) {
        session.api.post("/conversations/$conversationId/clear")
    }

    /** Send a report; true on success, false with the reason to show. */
    suspend fun report(messageId: String?, employeeId: String?, reason: String, note: String): Pair<Boolean, String?> {
        // The "other" reason needs a note; this check runs before any request, so nothing is sent.
        if (reason == "other" && note.isBlank()) return false to s.get(K.reportNoteRequired)
        return try {
            session.api.post("/reports", buildJsonObject {
                messageId?.let { put("message_id", it) }
                employeeId?.let { put("employee_id", it) }
                put("reason_code", reason)
                // A blank note is left out; a non-blank one is sent trimmed.
                if (note.isNotBlank()) put("note", note.trim())
            })
            true to s.get(K.reportSent)
        } catch (e: Failure.Domain) {
            if (e.code == "REPORT_ALREADY_OPEN") {
                // A report already open counts as success, with its own text.
                true to s.get(K.reportAlreadyOpen)
            } else {
                false to e.serverMessage
            }
        } catch (e: CancellationException) {
            // Rethrown so cancellation is not reported as a failed report.
            throw e
        } catch (e: Throwable) {
            false to failureText(e, s)
        }
    }

    /** The report reason codes with their localized labels. */
    val reportReasons: List<Pair<String, String>> get() = listOf(
        "spam" to K.reportReasonSpam,
        "harassment" to K.reportReasonHarassment,
        "hate_speech" to K.reportReasonHateSpeech,
        "violence" to K.reportReasonViolence,
        "nudity" to K.reportReasonNudity,
        "misinformation" to K.reportReasonMisinformation,
        "self_harm" to K.reportReasonSelfHarm,
        "impersonation" to K.reportReasonImpersonation,
        "intellectual_property" to K.reportReasonIntellectualProperty,
        "other" to K.reportReasonOther,
    ).map { (code, key) -> code to s.get(key) }

    // ─── attachments ────────────────────────────────────────────────────────────

    /** The address of an attachment's file. */
    suspend fun fileUrl(fileId: String): String = fileLink(fileId).url

    /**
     * The file's link plus, when the server sends one, the poster's link,
     * both addressed.
     */
    suspend fun fileLink(fileId: String): FileLink {
        val v = session.api.get("/files/$fileId/url") as JsonObject
        // Relative urls get the API base url in front through photoAddress; poster is null unless
        // the server sends poster_url.
        return FileLink(photoAddress(v.str("url").orEmpty()), v.str("poster_url")?.let(::photoAddress))
    }

    // ─── chat appearance ────────────────────────────────────────────────────────

    /** Designs chosen on this device, by conversation; they win over what info
     *  loads. */
    private val chosenDesigns = mutableMapOf<String, String>()

    /** The design chosen on this device for a conversation, if any. */
    internal fun chosenDesign(conversationId: String) = chosenDesigns[conversationId]

    /** Change a chat's design; the toast to show, or the failure's text. */
    suspend fun setAppearance(conversationId: String, d: ChatDesign): String {
        return try {
            session.api.put("/conversations/$conversationId/appearance", buildJsonObject {
                put("design", d.id)
            })
            // Stored only after the request succeeds, and only in memory for this Messaging
            // instance; info then prefers it over the server's appearance.
            chosenDesigns[conversationId] = d.id
            s.get(K.chatDesignChangedToast)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            failureText(e, s)
        }
    }

    /**
     * ChatDesign.entries lists every value in declaration order.
     */
    val designs: List<ChatDesign> get() = ChatDesign.entries

    /** The thread screen let go of [thread]: what it told the others it was doing is cleared,
     *  in the background, and a poll still on its way is dropped. */
    fun release(thread: ChatThread) {
        thread.closeSeq++
        background.launch { runCatching { thread.stopActivity() } }
    }

    // ─── jumping from a notification ────────────────────────────────────────────

    /** A notification was tapped: open this chat at this message. */
    fun requestJump(conversationId: String, messageId: String) {
        // A new tap replaces any jump still pending.
        jump = conversationId to messageId
    }

    /** The message to open, if a tapped notification named this chat. Consumed on
     *  read. */
    fun takeJump(conversationId: String): String? {
        val j = jump ?: return null
        // A jump for another chat stays pending, so opening an unrelated chat does not consume it.
        if (j.first != conversationId) return null
        val id = j.second ?: return null
        // Cleared on the first matching read so reopening the chat does not jump again.
        jump = null
        return id
    }

    /**
     * Any url starting with http, https included, is used as is; anything else is appended to the
     * API base url.
     */
    fun photoAddress(url: String): String =
        if (url.startsWith("http")) url else session.api.baseUrl + url

    /** The seek pills' seconds label. */
    fun seekSeconds(n: Int): String = s.fill(K.videoSeekSeconds, "seconds" to n)

    /** A count written in Arabic-Indic digits in Arabic, in Latin ones otherwise. */
    fun seekCount(n: Int): String {
        // Outside Arabic the number keeps Latin digits.
        if (!s.isArabic) return n.toString()
        val arabicIndicDigits = "\u0660\u0661\u0662\u0663\u0664\u0665\u0666\u0667\u0668\u0669"
        // Each digit is mapped by its offset from '0' to the character at that index of arabicIndicDigits.
        // Example: 12 becomes the characters at index 1 and then 2.
        return n.toString().map { arabicIndicDigits[it - '0'] }.joinToString("")
    }

    // ─── which side is me ───────────────────────────────────────────────────────

    val me: String? get() = session.current.principal?.employeeId

    /**
     * Thin wrappers over s so screens take their text from this object; fill always binds the
     * value to the count placeholder.
     */
    fun line(key: K) = s.get(key)
    fun fill(key: K, count: Int) = s.fill(key, "count" to count)
    fun retention(days: Int) = s.fill(K.messagesRetention, "days" to days)
    fun selectedCount(n: Int) = s.fill(K.chatSelectedCount, "count" to n)
    fun membersCount(n: Int) = s.fill(K.chatMembersCount, "count" to n)
    /**
     * Relative time against the current clock, as row uses by default.
     */
    fun stamp(at: Instant) = Format.relativeTime(at, s)

    companion object {
        /** The page size asked of the server. */
        const val PAGE = 50
        const val SERVER_PAGE_CAP = 200
        const val MAX_JUMP_DEPTH = 2000
        /** The longest query sent to search. */
        const val SEARCH_MAX = 100

        /** The longest a poll is ever spaced. */
        val MAX_POLL: Duration = 5.minutes

        /**
         * How long to wait before the next poll after `failures` failed
         * attempts in a row: the interval doubles per failure up to
         * [MAX_POLL], with jitter on top, and never undercuts `retryAfter`.
         */
        fun pollDelay(
            every: Duration,
            failures: Int,
            retryAfter: Duration? = null,
            random: Random = Random.Default,
        ): Duration {
            // With no failures the normal interval is used unchanged, without jitter.
            if (failures == 0) return every
            // The exponent is capped at 20 so 1 shl growth stays a small positive Int.
            val growth = minOf(failures, 20)
            // Example: every 15s with 3 failures gives 15s × 8 = 120s, under MAX_POLL. At 5
            // failures 480s is capped to 300s.
            val cap = minOf(MAX_POLL, every * (1 shl growth))
            // The jitter factor runs from 0.5 up to 1.0, so 120s becomes 60s to 120s and 300s
            // becomes 150s to 300s.
            val computed = cap * (0.5 + random.nextDouble() / 2.0)
            // A retryAfter longer than the computed delay replaces it; a shorter one is ignored.
            return if (retryAfter != null && retryAfter > computed) retryAfter else computed
        }

        /** The poll delay as plain seconds. */
        fun pollSeconds(everySeconds: Int, failures: Int): Double =
            pollDelay(everySeconds.seconds, failures).inWholeMilliseconds / 1000.0

        /** A random RFC 4122 version 4 id. */
        fun newOperationId(random: Random = Random.Default): String {
            val b = ByteArray(16)
            // Sixteen random bytes form the id before the version and variant bits are set.
            for (i in b.indices) b[i] = random.nextInt(256).toByte()
            // The high nibble of byte 6 becomes 4, marking version 4.
            b[6] = ((b[6].toInt() and 0x0F) or 0x40).toByte()
            // The top two bits of byte 8 become 10, the RFC 4122 variant.
            b[8] = ((b[8].toInt() and 0x3F) or 0x80).toByte()
            // Each byte is masked to 0 to 255 and written as two lowercase hex digits, giving 32
            // characters.
            val h = b.joinToString("") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }
            // The hex is split 8-4-4-4-12 with hyphens, the usual textual UUID form.
            return "${h.substring(0, 8)}-${h.substring(8, 12)}-${h.substring(12, 16)}-" +
                "${h.substring(16, 20)}-${h.substring(20)}"
        }
    }
}
