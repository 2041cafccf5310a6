/*
 * Messaging for the server stand-in: each account's conversations (a ward's group chat holds the
 * ward's staff, a direct chat its two members), their messages, and each person's own state of a
 * chat (read mark, pin, mute, archive, draft, cleared) in conversation_states. It answers the
 * list with unread counts and the bulk verbs, colleagues with block and unblock, opening a direct
 * chat, one chat's pages with its pins, presence and typing, sending (once per client op id),
 * editing and deleting within the settings' windows (a delete undone brings the message back),
 * stars, pins, reminders, reactions, read
 * marks, search, info, shared media and clearing, and the starred list; who has seen a message,
 * a plain stand-in translation (the text marked with its target language), view-once opening and
 * its screenshot notice (a view-once message's text reaches only its sender and its opening, and
 * a reply quotes none of it), forwarding, a chat's appearance, and chunked uploads of a chat's
 * files within the settings' sizes (kept in the `files` table with a recording's length, fetched
 * by the chat's members). Only members see a chat;
 * a message sent leaves a notification for the other members who have an account.
 */
package net.zalledor.stubs.server

import java.nio.channels.Channels
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import org.mp4parser.IsoFile

/** The limits and presets /messaging/settings answers, and the checks below use. */
private val SETTINGS = obj(
    "poll_seconds" to 15, "thread_poll_seconds" to 5, "retention_days" to 0, "max_body_length" to 4000,
    "pinned_max" to 3, "max_attachments" to 10, "max_image_bytes" to "10485760", "max_file_bytes" to "26214400",
    "max_video_bytes" to "52428800", "max_batch_bytes" to "104857600", "part_bytes" to "1048576",
    "edit_window_minutes" to 15, "delete_for_everyone_window_hours" to 24,
    "mute_presets" to listOf(obj("preset" to "7h", "seconds" to 25200), obj("preset" to "1d", "seconds" to 86400),
        obj("preset" to "1w", "seconds" to 604800), obj("preset" to "always", "seconds" to null)),
)

private val PRESETS = mapOf("7h" to 25200L, "1d" to 86400L, "1w" to 604800L, "always" to null)

/** When each employee last asked anything of messaging, for the online dot. */
private val lastSeen = ConcurrentHashMap<String, Instant>()

/** What each member says they are doing in a chat ("typing", "recording"), and since when. */
private val doing = ConcurrentHashMap<Pair<String, String>, Pair<String, Instant>>()

fun Router.messaging() {
    get("/messaging/settings") {
        viewer()
        ok(SETTINGS)
    }

    get("/conversations/unread-count") {
        val me = viewer()
        val unread = visible(me).map { it to unread(it, me) }.filter { it.second > 0 }
        ok(obj(
            "unread_messages" to unread.sumOf { it.second },
            "unread_conversations" to unread.count { state(it.first, me).bool("archived") != true },
            "archived_unread_conversations" to unread.count { state(it.first, me).bool("archived") == true },
        ))
    }

    get("/conversations") {
        val me = viewer()
        val archived = query["archived"] == "true"
        ok(visible(me).filter { (state(it, me).bool("archived") == true) == archived }.map { row(it, me) })
    }

    post("/conversations") {
        val me = viewer("message.send")
        val other = required("counterpart_employee_id")
        if (other == me || db.find("employees", other) == null) fail(404, "NOT_FOUND", say("No such colleague.", "لا يوجد زميل بهذا المعرف."))
        val account = db.rows("accounts").firstOrNull { it.str("employee_id") == other }
        if (account != null && db.permissions(account).none { it.str("permission") == "message.view" }) {
            fail(422, "COUNTERPART_CANNOT_READ_MESSAGES", say("This colleague can't receive messages.", "لا يستطيع هذا الزميل استقبال الرسائل."))
        }
        ok(obj("id" to direct(me, other).str("id")))
    }

    // The bulk verbs: each answers the ids it changed.
    for (verb in listOf("pin", "unpin", "mute", "unmute", "mark-read", "mark-unread", "archive", "unarchive")) {
        post("/conversations/$verb") {
            val me = viewer()
            val preset = body.str("preset")
            if (verb == "mute" && preset !in PRESETS) fail(422, "VALIDATION_FAILED", "preset is not known.", mapOf("preset" to "invalid"))
            val changed = body.texts("conversation_ids").mapNotNull { id -> conversation(id, me).takeIf { bulk(verb, it, me, preset) }?.str("id") }
            ok(obj("changed" to changed))
        }
    }

    get("/messaging/colleagues") {
        val me = viewer()
        val hospital = hospitalOf(me)
        ok(db.rows("employees").filter { it.str("id") != me && hospitalOf(it.str("id")!!) == hospital }.map { e ->
            val dept = db.find("departments", e.str("department_id"))
            person(e.str("id")!!, me).pick("employee_id", "name_en", "name_ar", "role_name_en", "role_name_ar", "photo_url", "gender")
                .with("department_name_en" to dept?.str("name_en"), "department_name_ar" to dept?.str("name_ar"))
        })
    }

    post("/messaging/colleagues/{e}/block") {
        val me = viewer()
        val id = "blk-$me-${param("e")}"
        if (db.find("blocks", id) == null) db.insert("blocks", obj("id" to id, "by" to me, "of" to param("e")))
        noContent()
    }

    post("/messaging/colleagues/{e}/unblock") {
        val me = viewer()
        db.rows("blocks").removeIf { it.str("id") == "blk-$me-${param("e")}" }
        noContent()
    }

    get("/messaging/starred") {
        val me = viewer()
        val rows = visible(me).flatMap { c -> shown(c, me).filter { me in it.texts("starred_by") }.map { c to it } }
            .sortedByDescending { it.second.str("sent_at") }
        val from = query["cursor"]?.toIntOrNull() ?: 0
        val page = rows.drop(from).take(PAGE)
        ok(obj(
            "items" to page.map { (c, m) ->
                val head = row(c, me)
                view(m, me).let { v ->
                    obj(
                        "message_id" to m.str("id"), "conversation_id" to c.str("id"), "conversation_kind" to c.str("kind"),
                        "conversation_title_en" to head.str("title_en"), "conversation_title_ar" to head.str("title_ar"),
                        "sender_name_en" to v.str("sender_name_en"), "sender_name_ar" to v.str("sender_name_ar"),
                        "mine" to v.bool("mine"), "excerpt" to m.str("body"), "kind" to kindOf(m), "sent_at" to m.str("sent_at"),
                    )
                }
            },
            "more" to (from + PAGE < rows.size),
            "cursor" to (from + PAGE).takeIf { it < rows.size }?.toString(),
        ))
    }

    get("/conversations/{c}/messages") {
        val me = viewer()
        val c = conversation(param("c"), me)
        val all = shown(c, me)
        val before = query["before"]?.let { id -> all.firstOrNull { it.str("id") == id }?.str("sent_at") }
        val older = all.filter { before == null || it.str("sent_at")!! < before }
        val limit = (query["limit"]?.toIntOrNull() ?: PAGE).coerceIn(1, 200)
        val other = counterpart(c, me)
        ok(obj(
            "conversation" to row(c, me),
            "items" to older.take(limit).map { view(it, me) },
            "more" to (older.size > limit),
            "pins" to all.filter { it.bool("pinned") == true }.sortedByDescending { it.str("pinned_at") }.map { pin(it) },
            "me" to obj(
                "blocked_by_me" to (other != null && blocked(me, other)), "blocked_me" to (other != null && blocked(other, me)),
                "counterpart_employee_id" to other, "appearance" to c.str("appearance"),
                "peer" to other?.let { obj("online" to online(it), "last_seen_at" to lastSeen[it]?.toString()) },
            ),
            "activity" to members(c).filter { it != me }.mapNotNull { e ->
                doing[c.str("id")!! to e]?.takeIf { Duration.between(it.second, db.now()).seconds < 30 }?.let { (kind, _) ->
                    person(e, me).pick("employee_id", "name_en", "name_ar", "gender").with("kind" to kind)
                }
            },
            "read_up_to" to other?.let { state(c, it).str("read_up_to") },
            "my_read_at" to state(c, me).str("read_up_to"),
            "draft" to state(c, me).str("draft"),
        ))
    }

    post("/conversations/{c}/messages") {
        val me = viewer("message.send")
        val c = conversation(param("c"), me)
        val text = body.str("body")?.trim().orEmpty()
        val op = body.str("client_op_id")
        // The same operation sent twice is one message.
        db.rows("messages").firstOrNull { op != null && it.str("client_op_id") == op && it.str("sender_employee_id") == me }?.let { return@post ok(view(it, me)) }
        val other = counterpart(c, me)
        if (other != null && (blocked(me, other) || blocked(other, me))) fail(422, "CONVERSATION_BLOCKED", say("You can't send messages in this conversation.", "لا يمكنك إرسال رسائل في هذه المحادثة."))
        if (text.isEmpty() && body.texts("file_ids").isEmpty()) fail(422, "VALIDATION_FAILED", say("Write a message first.", "اكتب رسالة أولًا."), mapOf("body" to "required"))
        if (text.length > SETTINGS.int("max_body_length")!!) fail(422, "MESSAGE_TOO_LONG", say("This message is too long.", "هذه الرسالة طويلة جدًا."))
        val now = db.now().toString()
        val m = db.insert("messages", obj(
            "id" to db.newId("msg"), "conversation_id" to c.str("id"), "sender_employee_id" to me, "body" to text, "sent_at" to now,
            "client_op_id" to op, "reply_to_id" to body.str("reply_to_id"), "view_once" to (body.bool("view_once") == true),
            "attachments" to body.texts("file_ids").map { attachment(it, c) },
        ))
        setState(c, me, "read_up_to" to now, "draft" to "", "marked_unread" to false)
        doing.remove(c.str("id")!! to me)
        val sender = person(me, me)
        members(c).filter { it != me && state(c, it).bool("muted") != true }.forEach { e ->
            db.rows("accounts").firstOrNull { it.str("employee_id") == e }?.let { account ->
                notify(account.str("id")!!, "messages", if (c.str("kind") == "DIRECT") "DirectMessageReceived" else "GroupMessageReceived", sender.str("name_en").orEmpty() to sender.str("name_ar").orEmpty(),
                    text to text, "/messages/${c.str("id")}")
            }
        }
        ok(view(m, me))
    }

    patch("/conversations/{c}/messages/{m}") {
        val me = viewer("message.send")
        val m = message(me)
        if (!editable(m, me)) fail(422, "EDIT_WINDOW_CLOSED", say("This message can no longer be edited.", "لم يعد بالإمكان تعديل هذه الرسالة."))
        val text = required("body")
        ok(view(db.update("messages", m.str("id")!!) { it.with("body" to text, "edited" to true, "updated_at" to db.now().toString()) }, me))
    }

    post("/conversations/{c}/messages/delete") {
        val me = viewer()
        val c = conversation(param("c"), me)
        val everyone = body.str("scope") == "everyone"
        val done = body.texts("message_ids").mapNotNull { id -> shown(c, me).firstOrNull { it.str("id") == id } }
            .filter { !everyone || erasable(it, me) }
            .map { m ->
                db.update("messages", m.str("id")!!) {
                    if (everyone) it.with("deleted" to true, "body" to "", "pinned" to false, "erased" to obj("by" to me, "body" to it.str("body")))
                    else it.with("hidden_for" to it.texts("hidden_for") + me)
                }
            }
        ok(obj("messages" to done.map { view(it, me) }))
    }

    // Undoing a delete: what [me] erased for everyone, or hid for themselves, comes back.
    post("/conversations/{c}/messages/restore") {
        val me = viewer()
        val c = conversation(param("c"), me)
        val everyone = body.str("scope") == "everyone"
        val done = body.texts("message_ids").mapNotNull { id -> db.find("messages", id)?.takeIf { it.str("conversation_id") == c.str("id") } }
            .filter { if (everyone) it.obj("erased")?.str("by") == me else me in it.texts("hidden_for") }
            .map { m ->
                db.update("messages", m.str("id")!!) {
                    if (everyone) it.with("deleted" to false, "body" to it.obj("erased")!!.str("body"), "erased" to null)
                    else it.with("hidden_for" to it.texts("hidden_for") - me)
                }
            }
        ok(obj("messages" to done.map { view(it, me) }))
    }

    for (mark in listOf("star", "pin")) {
        put("/conversations/{c}/messages/{m}/$mark") {
            val me = viewer()
            val m = message(me)
            if (mark == "star") return@put ok(view(db.update("messages", m.str("id")!!) { it.with("starred_by" to (it.texts("starred_by") - me + me)) }, me))
            val pinned = shown(conversation(param("c"), me), me).count { it.bool("pinned") == true }
            if (m.bool("pinned") != true && pinned >= SETTINGS.int("pinned_max")!!) {
                fail(422, "PIN_LIMIT", say("You've reached the limit of pinned messages. Unpin one first.", "بلغت الحد الأقصى للرسائل المثبتة. ألغِ تثبيت إحداها أولًا."))
            }
            db.update("messages", m.str("id")!!) { it.with("pinned" to true, "pinned_by" to me, "pinned_at" to db.now().toString()) }
            ok(pins(me))
        }
        delete("/conversations/{c}/messages/{m}/$mark") {
            val me = viewer()
            val m = message(me)
            if (mark == "star") {
                if (me !in m.texts("starred_by")) fail(404, "NOT_FOUND", say("This message is not starred.", "هذه الرسالة غير مميزة بنجمة."))
                return@delete ok(view(db.update("messages", m.str("id")!!) { it.with("starred_by" to it.texts("starred_by") - me) }, me))
            }
            db.update("messages", m.str("id")!!) { it.with("pinned" to false, "pinned_by" to null, "pinned_at" to null) }
            ok(pins(me))
        }
    }

    put("/conversations/{c}/messages/{m}/reminder") {
        val me = viewer()
        val m = message(me)
        val at = required("remind_at")
        val reminder = obj("id" to db.newId("rem"), "remind_at" to at)
        db.update("messages", m.str("id")!!) { it.with("reminders" to (it.obj("reminders") ?: obj()).with(me to reminder)) }
        ok(reminder)
    }

    delete("/conversations/{c}/messages/{m}/reminder") {
        val me = viewer()
        val m = message(me)
        db.update("messages", m.str("id")!!) { it.with("reminders" to (it.obj("reminders") ?: obj()).with(me to null)) }
        noContent()
    }

    put("/conversations/{c}/messages/{m}/reactions") {
        val me = viewer()
        val m = message(me)
        val emoji = required("emoji")
        ok(view(db.update("messages", m.str("id")!!) { it.with("reactions_by" to (it.obj("reactions_by") ?: obj()).with(me to obj("emoji" to emoji, "at" to db.now().toString()))) }, me))
    }

    delete("/conversations/{c}/messages/{m}/reactions") {
        val me = viewer()
        val m = message(me)
        ok(view(db.update("messages", m.str("id")!!) { it.with("reactions_by" to (it.obj("reactions_by") ?: obj()).with(me to null)) }, me))
    }

    get("/conversations/{c}/messages/{m}/reactions") {
        val me = viewer()
        val m = message(me)
        ok((m.obj("reactions_by") ?: obj()).map { (e, r) ->
            val mark = r as JsonObject
            person(e, me).pick("employee_id", "name_en", "name_ar", "mine", "photo_url", "gender").with("emoji" to mark.str("emoji"), "reacted_at" to mark.str("at"))
        })
    }

    put("/conversations/{c}/draft") {
        val me = viewer()
        setState(conversation(param("c"), me), me, "draft" to body.str("body").orEmpty())
        noContent()
    }

    post("/conversations/{c}/activity") {
        val me = viewer()
        val c = conversation(param("c"), me)
        val kind = body.str("kind")
        if (kind == null) doing.remove(c.str("id")!! to me) else doing[c.str("id")!! to me] = kind to db.now()
        noContent()
    }

    post("/conversations/{c}/read") {
        val me = viewer()
        val c = conversation(param("c"), me)
        val up = shown(c, me).firstOrNull { it.str("id") == body.str("up_to") } ?: fail(404, "NOT_FOUND", say("No such message.", "لا توجد رسالة بهذا المعرف."))
        val mark = listOfNotNull(state(c, me).str("read_up_to"), up.str("sent_at")).max()
        setState(c, me, "read_up_to" to mark, "marked_unread" to false)
        noContent()
    }

    get("/conversations/{c}/search") {
        val me = viewer()
        val c = conversation(param("c"), me)
        val q = query["q"].orEmpty().trim().lowercase()
        val all = shown(c, me).filter { q.isNotEmpty() && it.bool("deleted") != true && q in it.str("body").orEmpty().lowercase() }
        val before = query["before"]?.let { id -> all.firstOrNull { it.str("id") == id }?.str("sent_at") }
        val hits = all.filter { before == null || it.str("sent_at")!! < before }
        val limit = (query["limit"]?.toIntOrNull() ?: PAGE).coerceIn(1, 200)
        val page = hits.take(limit)
        ok(obj(
            "items" to page.map { m -> view(m, me).pick("sender_name_en", "sender_name_ar", "mine", "sent_at", "body").with("message_id" to m.str("id"), "kind" to kindOf(m)) },
            "more" to (hits.size > limit),
            "cursor" to page.lastOrNull()?.str("id"),
        ))
    }

    get("/conversations/{c}/info") {
        val me = viewer()
        val c = conversation(param("c"), me)
        val head = row(c, me)
        val other = counterpart(c, me)
        val dept = db.find("departments", c.str("department_id") ?: db.find("employees", other)?.str("department_id"))
        ok(obj(
            "id" to c.str("id"), "kind" to c.str("kind"), "title_en" to head.str("title_en"), "title_ar" to head.str("title_ar"),
            "department" to dept?.pick("name_en", "name_ar"), "muted" to (state(c, me).bool("muted") == true),
            "members" to members(c).map { person(it, me) }, "counterpart" to other?.let { person(it, me) },
            "blocked_by_me" to (other != null && blocked(me, other)), "blocked_me" to (other != null && blocked(other, me)),
            "can_block" to (other != null), "membership_locked" to (c.str("kind") != "DIRECT"), "appearance" to c.str("appearance"),
        ))
    }

    get("/conversations/{c}/media") {
        val me = viewer()
        val c = conversation(param("c"), me)
        val docs = query["kind"] == "docs"
        val all = shown(c, me).filter { it.bool("deleted") != true }.flatMap { m ->
            m.list("attachments").mapIndexed { i, a -> Triple(m, i, a) }
        }.filter { (_, _, a) -> a.str("content_type").orEmpty().let { it.startsWith("image/") || it.startsWith("video/") } != docs }
        val from = query["before"]?.toIntOrNull() ?: 0
        val page = all.drop(from).take(PAGE)
        ok(obj(
            "items" to page.map { (m, i, a) ->
                view(m, me).pick("sender_name_en", "sender_name_ar", "mine", "sent_at").with(
                    "message_id" to m.str("id"), "position" to i, "file_id" to a.str("file_id"),
                    "content_type" to a.str("content_type"), "name" to a.str("name"), "size_bytes" to a.str("size_bytes"),
                )
            },
            "next" to (from + PAGE).takeIf { it < all.size }?.toString(),
        ))
    }

    post("/conversations/{c}/clear") {
        val me = viewer()
        setState(conversation(param("c"), me), me, "cleared_at" to db.now().toString())
        noContent()
    }

    put("/conversations/{c}/appearance") {
        val me = viewer()
        val design = required("design")
        if (design !in DESIGNS) fail(422, "VALIDATION_FAILED", say("Unknown design.", "تصميم غير معروف."), mapOf("design" to "invalid"))
        db.update("conversations", conversation(param("c"), me).str("id")!!) { it.with("appearance" to design) }
        noContent()
    }

    get("/conversations/{c}/messages/{m}/seen-by") {
        val me = viewer()
        val m = message(me)
        if (m.str("sender_employee_id") != me) fail(422, "NOT_THE_SENDER", say("Only the sender can see who read a message.", "يمكن للمرسل فقط معرفة من قرأ الرسالة."))
        val c = conversation(param("c"), me)
        val (seen, unseen) = members(c).filter { it != me }.partition { e -> state(c, e).str("read_up_to")?.let { it >= m.str("sent_at")!! } == true }
        fun reader(e: String) = person(e, me).pick("employee_id", "name_en", "name_ar", "photo_url", "gender").with("read_at" to state(c, e).str("read_up_to"))
        ok(obj("seen_by" to seen.map(::reader), "not_seen_by" to unseen.map { reader(it).with("read_at" to null) }))
    }

    // A plain stand-in for a translation service: the text comes back marked with the language it
    // was "translated" to.
    post("/conversations/{c}/messages/{m}/translate") {
        val me = viewer()
        val text = message(me).str("body").orEmpty()
        if (text.isBlank()) fail(422, "NOTHING_TO_TRANSLATE", say("There is no text to translate.", "لا يوجد نص للترجمة."))
        val source = if (text.any { it in '\u0600'..'\u06FF' }) "ar" else "en"
        val target = if (source == "ar") "en" else "ar"
        ok(obj("source" to source, "target" to target, "text" to "[${target.uppercase()}] $text"))
    }

    post("/conversations/{c}/messages/{m}/consume-view-once") {
        val me = viewer()
        val m = message(me)
        if (m.bool("view_once") != true || m.str("sender_employee_id") == me) fail(422, "NOT_VIEW_ONCE", say("This message can't be opened.", "لا يمكن فتح هذه الرسالة."))
        val already = me in m.texts("opened_by")
        if (!already) db.update("messages", m.str("id")!!) { it.with("opened_by" to it.texts("opened_by") + me, "consumed" to true) }
        val file = m.list("attachments").firstOrNull()?.let { db.find("files", it.str("file_id")) }
        ok(obj(
            "already_consumed" to already, "kind" to kindOf(m), "body" to if (already) "" else m.str("body"),
            "file" to file?.takeIf { !already }?.let { obj("url" to contentUrl(it), "content_type" to it.str("content_type"), "duration_ms" to null) },
        ))
    }

    post("/conversations/{c}/messages/{m}/view-once-screenshot") {
        val me = viewer()
        val m = message(me)
        if (m.bool("view_once") != true) fail(422, "NOT_VIEW_ONCE", say("This message can't be opened.", "لا يمكن فتح هذه الرسالة."))
        val event = db.insert("messages", obj(
            "id" to db.newId("msg"), "conversation_id" to m.str("conversation_id"), "sender_employee_id" to me, "body" to "",
            "sent_at" to db.now().toString(), "system_event" to "VIEW_ONCE_SCREENSHOT",
        ))
        ok(obj("message" to view(event, me)))
    }

    post("/messages/forward") {
        val me = viewer("message.send")
        val sources = body.texts("message_ids").map { id ->
            db.find("messages", id)?.takeIf { me in members(db.find("conversations", it.str("conversation_id"))!!) && it.bool("deleted") != true }
                ?: fail(404, "NOT_FOUND", say("No such message.", "لا توجد رسالة بهذا المعرف."))
        }
        val targets = body.texts("conversation_ids").map { conversation(it, me) } +
            body.texts("counterpart_employee_ids").map { e -> direct(me, e) }
        val (open, shut) = targets.partition { c -> counterpart(c, me)?.let { blocked(me, it) || blocked(it, me) } != true }
        // One entry per chat reached, as `blocked` names the chats not reached.
        val sent = open.map { c ->
            sources.forEach { s ->
                db.insert("messages", obj(
                    "id" to db.newId("msg"), "conversation_id" to c.str("id"), "sender_employee_id" to me, "body" to s.str("body"),
                    "sent_at" to db.now().toString(), "attachments" to s.list("attachments"), "forwarded" to true,
                ))
            }
            c.str("id")
        }
        ok(obj("forwarded" to sent, "blocked" to shut.map { it.str("id") }))
    }

    // Chunked uploads of a chat's files: a start names the chat, the size and the name; the parts
    // come in order; complete joins them into a file the chat's members may fetch.
    post("/files/uploads") {
        val me = viewer("message.send")
        val c = conversation(required("conversation_id"), me)
        val size = body.str("size_bytes")?.toLongOrNull()?.takeIf { it > 0 } ?: fail(422, "VALIDATION_FAILED", say("The file is empty.", "الملف فارغ."), mapOf("size_bytes" to "invalid"))
        val name = body.str("name") ?: "file"
        if (size > cap(name)) fail(422, "FILE_TOO_LARGE", say("This file is larger than a chat takes.", "هذا الملف أكبر مما تقبله المحادثة."))
        val part = SETTINGS.str("part_bytes")!!.toLong()
        val upload = db.insert("uploads", obj(
            "id" to db.newId("upl"), "employee_id" to me, "conversation_id" to c.str("id"), "name" to name, "size" to size.toString(), "parts" to obj(),
        ))
        ok(obj("upload_id" to upload.str("id"), "part_bytes" to part.toString(), "parts" to ((size + part - 1) / part).toInt()), 201)
    }

    put("/files/uploads/{u}/parts/{n}") {
        val upload = upload(viewer("message.send"))
        db.update("uploads", upload.str("id")!!) { it.with("parts" to it.obj("parts")!!.with(param("n") to Base64.getEncoder().encodeToString(raw))) }
        ok(obj("part" to param("n").toInt(), "size" to raw.size))
    }

    post("/files/uploads/{u}/complete") {
        val upload = upload(viewer("message.send"))
        val parts = upload.obj("parts")!!
        val bytes = (1..parts.size).map { Base64.getDecoder().decode(parts.str(it.toString()) ?: fail(422, "UPLOAD_INCOMPLETE", say("A part of the file is missing.", "جزء من الملف مفقود."))) }
            .fold(ByteArray(0)) { all, p -> all + p }
        if (bytes.size.toLong() != upload.str("size")!!.toLong()) fail(422, "UPLOAD_INCOMPLETE", say("A part of the file is missing.", "جزء من الملف مفقود."))
        val name = upload.str("name")!!
        val file = storeFile(account(), Part(name, TYPES[name.substringAfterLast('.').lowercase()] ?: "application/octet-stream", bytes), "MESSAGING", "conversation", upload.str("conversation_id"), cap(name))
        // A recording or a video keeps its length, as its MPEG-4 header gives it.
        val length = runCatching { IsoFile(Channels.newChannel(bytes.inputStream())).movieBox.movieHeaderBox.let { it.duration * 1000 / it.timescale } }.getOrNull()
        db.update("files", file.str("id")!!) { it.with("waveform" to body["waveform"], "duration_ms" to length) }
        db.rows("uploads").remove(upload)
        ok(obj("file_id" to file.str("id")))
    }

    post("/files/uploads/{u}/abort") {
        db.rows("uploads").remove(upload(viewer("message.send")))
        noContent()
    }
}

/** The designs a chat may take (the app's ChatDesign ids). */
private val DESIGNS = setOf("classic", "sage", "sand", "sky", "blush", "graphite")

/** Content types by file name ending, for an upload that names only its file. */
private val TYPES = mapOf(
    "jpg" to "image/jpeg", "jpeg" to "image/jpeg", "png" to "image/png", "gif" to "image/gif", "webp" to "image/webp",
    "mp4" to "video/mp4", "mov" to "video/quicktime", "m4a" to "audio/mp4", "aac" to "audio/aac", "ogg" to "audio/ogg", "pdf" to "application/pdf", "txt" to "text/plain",
)

/** The size the settings allow a chat's file named [name], by its kind. */
private fun cap(name: String): Long = SETTINGS.str(when (TYPES[name.substringAfterLast('.').lowercase()].orEmpty().substringBefore('/')) {
    "image" -> "max_image_bytes"
    "video" -> "max_video_bytes"
    else -> "max_file_bytes"
})!!.toLong()

/** The upload of the path, when [me] started it. */
private fun Call.upload(me: String): JsonObject =
    db.find("uploads", param("u"))?.takeIf { it.str("employee_id") == me } ?: fail(404, "NOT_FOUND", say("No such upload.", "لا يوجد تحميل بهذا المعرف."))

/** A file uploaded to [c], as a message carries it. */
private fun Call.attachment(fileId: String, c: JsonObject): JsonObject {
    val file = db.find("files", fileId)?.takeIf { it.str("entity_type") == "conversation" && it.str("entity_id") == c.str("id") }
        ?: fail(422, "VALIDATION_FAILED", say("A file is no longer available.", "لم يعد أحد الملفات متاحًا."), mapOf("file_ids" to "invalid"))
    return obj("file_id" to fileId, "content_type" to file.str("content_type"), "size_bytes" to file.int("size").toString(), "name" to file.str("filename"), "waveform" to file["waveform"], "duration_ms" to file["duration_ms"])
}

/** True when [account] is a member of the chat a file was uploaded to. */
fun Call.chatFileVisible(account: JsonObject, file: JsonObject): Boolean =
    file.str("entity_type") == "conversation" && db.find("conversations", file.str("entity_id"))?.let { account.str("employee_id") in members(it) } == true

/** The direct chat of [me] and [other], opened when there is none. */
private fun Call.direct(me: String, other: String): JsonObject =
    db.rows("conversations").firstOrNull { it.str("kind") == "DIRECT" && it.texts("members").toSet() == setOf(me, other) }
        ?: db.insert("conversations", obj("id" to db.newId("conv"), "kind" to "DIRECT", "members" to listOf(me, other)))

private const val PAGE = 50

/** The signed-in employee, once they hold [permission]; their last-seen time is kept. */
private fun Call.viewer(permission: String = "message.view"): String {
    val me = need(permission).str("employee_id") ?: fail(403, "FORBIDDEN", say("You do not have access to this.", "ليس لديك صلاحية لهذا."))
    lastSeen[me] = db.now()
    return me
}

private fun Call.online(employeeId: String) = lastSeen[employeeId]?.let { Duration.between(it, db.now()).seconds < 60 } == true

private fun Call.hospitalOf(employeeId: String): String? =
    db.find("departments", db.find("employees", employeeId)?.str("department_id"))?.str("hospital_id")

/** A group chat holds its department's staff; a direct chat its two members. */
private fun Call.members(c: JsonObject): List<String> =
    if (c.str("kind") == "DIRECT") c.texts("members")
    else db.rows("employees").filter { it.str("department_id") == c.str("department_id") }.mapNotNull { it.str("id") }

private fun Call.visible(me: String) = db.rows("conversations").filter { me in members(it) }

/** The chat [id] when [me] is in it; 404 otherwise. */
private fun Call.conversation(id: String, me: String): JsonObject =
    db.find("conversations", id)?.takeIf { me in members(it) } ?: fail(404, "NOT_FOUND", say("This conversation is no longer available.", "لم تعد هذه المحادثة متاحة."))

/** The message of the path in its chat, as [me] sees it. */
private fun Call.message(me: String): JsonObject =
    shown(conversation(param("c"), me), me).firstOrNull { it.str("id") == param("m") } ?: fail(404, "NOT_FOUND", say("No such message.", "لا توجد رسالة بهذا المعرف."))

private fun Call.counterpart(c: JsonObject, me: String): String? = if (c.str("kind") == "DIRECT") c.texts("members").firstOrNull { it != me } else null

private fun Call.blocked(by: String, of: String) = db.find("blocks", "blk-$by-$of") != null

/** The messages of [c] that [me] still sees, newest first. */
private fun Call.shown(c: JsonObject, me: String): List<JsonObject> {
    val cleared = state(c, me).str("cleared_at")
    return db.rows("messages").filter {
        it.str("conversation_id") == c.str("id") && me !in it.texts("hidden_for") && (cleared == null || it.str("sent_at")!! > cleared)
    }.sortedWith(compareByDescending<JsonObject> { it.str("sent_at") }.thenByDescending { it.str("id") })
}

/** [me]'s own state of [c]; an empty one until something is set. */
private fun Call.state(c: JsonObject, me: String): JsonObject = db.find("conversation_states", "${c.str("id")}:$me") ?: obj()

private fun Call.setState(c: JsonObject, me: String, vararg pairs: Pair<String, Any?>) {
    val id = "${c.str("id")}:$me"
    if (db.find("conversation_states", id) == null) db.insert("conversation_states", obj("id" to id, "conversation_id" to c.str("id"), "employee_id" to me))
    db.update("conversation_states", id) { it.with(*pairs) }
}

private fun Call.unread(c: JsonObject, me: String): Int {
    val s = state(c, me)
    val mark = s.str("read_up_to")
    val n = shown(c, me).count { it.str("sender_employee_id") != me && it.bool("deleted") != true && (mark == null || it.str("sent_at")!! > mark) }
    return if (n == 0 && s.bool("marked_unread") == true) 1 else n
}

/** One bulk verb on [c] for [me]; true when it changed something. */
private fun Call.bulk(verb: String, c: JsonObject, me: String, preset: String?): Boolean {
    val s = state(c, me)
    val group = c.str("kind") != "DIRECT"
    val now = db.now()
    return when (verb) {
        "pin" -> (!group && s.bool("pinned") != true).also { if (it) setState(c, me, "pinned" to true, "pinned_at" to now.toString()) }
        "unpin" -> (s.bool("pinned") == true).also { if (it) setState(c, me, "pinned" to false, "pinned_at" to null) }
        "mute" -> true.also {
            val seconds = PRESETS[preset]
            setState(c, me, "muted" to true, "muted_forever" to (seconds == null), "muted_until" to seconds?.let { s -> now.plusSeconds(s).toString() })
        }
        "unmute" -> (s.bool("muted") == true).also { if (it) setState(c, me, "muted" to false, "muted_forever" to false, "muted_until" to null) }
        "mark-read" -> (unread(c, me) > 0).also { if (it) setState(c, me, "read_up_to" to now.toString(), "marked_unread" to false) }
        "mark-unread" -> (unread(c, me) == 0).also { if (it) setState(c, me, "marked_unread" to true) }
        "archive" -> (!group && s.bool("archived") != true).also { if (it) setState(c, me, "archived" to true) }
        else -> (s.bool("archived") == true).also { if (it) setState(c, me, "archived" to false) }
    }
}

/** An employee as the chat screens show a person. */
private fun Call.person(employeeId: String, me: String): JsonObject {
    val e = db.find("employees", employeeId) ?: obj()
    val job = db.rows("jobs").firstOrNull { it.str("code") == e.str("job_code") }
    return obj(
        "employee_id" to employeeId, "name_en" to e.str("name_en"), "name_ar" to e.str("name_ar"),
        "role_name_en" to job?.str("name_en"), "role_name_ar" to job?.str("name_ar"), "is_head" to (e.str("job_code") == "HN"),
        "mine" to (employeeId == me), "photo_url" to null, "gender" to e.str("gender"),
    )
}

/** A chat as the list shows it to [me]: a direct chat is named after the other person. */
private fun Call.row(c: JsonObject, me: String): JsonObject {
    val s = state(c, me)
    val last = shown(c, me).firstOrNull()
    val other = counterpart(c, me)?.let { db.find("employees", it) }
    val dept = db.find("departments", c.str("department_id"))
    val files = last?.list("attachments").orEmpty()
    return obj(
        "id" to c.str("id"), "kind" to c.str("kind"), "department_id" to c.str("department_id"),
        "counterpart_employee_id" to other?.str("id"),
        "title_en" to (other?.str("name_en") ?: c.str("title_en") ?: dept?.str("name_en")),
        "title_ar" to (other?.str("name_ar") ?: c.str("title_ar") ?: dept?.str("name_ar")),
        "unread_count" to unread(c, me),
        "last_message_preview" to last?.takeIf { it.bool("deleted") != true }?.str("body")?.ifEmpty { null },
        "last_message_has_attachment" to files.isNotEmpty(), "last_message_attachment_count" to files.size,
        "last_message_content_type" to files.firstOrNull()?.str("content_type"),
        "last_message_deleted" to (last?.bool("deleted") == true), "last_message_at" to last?.str("sent_at"),
        "last_message_mine" to (last?.str("sender_employee_id") == me), "last_message_view_once" to (last?.bool("view_once") == true),
        "pinned" to (s.bool("pinned") == true), "pinned_at" to s.str("pinned_at"), "archived" to (s.bool("archived") == true),
        "muted" to (s.bool("muted") == true), "muted_forever" to (s.bool("muted_forever") == true), "muted_until" to s.str("muted_until"),
        "blocked_by_me" to (other != null && blocked(me, other.str("id")!!)), "blocked_me" to (other != null && blocked(other.str("id")!!, me)),
        "photo_url" to null, "gender" to other?.str("gender"),
    )
}

private fun Call.editable(m: JsonObject, me: String) = m.str("sender_employee_id") == me && m.bool("deleted") != true &&
    Instant.parse(m.str("sent_at")).plus(Duration.ofMinutes(SETTINGS.int("edit_window_minutes")!!.toLong())) >= db.now()

private fun Call.erasable(m: JsonObject, me: String) = m.str("sender_employee_id") == me && m.bool("deleted") != true &&
    Instant.parse(m.str("sent_at")).plus(Duration.ofHours(SETTINGS.int("delete_for_everyone_window_hours")!!.toLong())) >= db.now()

private fun kindOf(m: JsonObject): String = m.list("attachments").firstOrNull()?.str("content_type").orEmpty().let {
    when {
        it.startsWith("image/") -> "image"
        it.startsWith("video/") -> "video"
        it.startsWith("audio/") -> "voice"
        it.isNotEmpty() -> "file"
        else -> "text"
    }
}

/** A message as Message.from reads it, for [me]. */
private fun Call.view(m: JsonObject, me: String): JsonObject {
    val sender = db.find("employees", m.str("sender_employee_id")) ?: obj()
    val sent = Instant.parse(m.str("sent_at"))
    val quoted = m.str("reply_to_id")?.let { db.find("messages", it) }
    val quotedBy = quoted?.let { db.find("employees", it.str("sender_employee_id")) }
    val marks = (m.obj("reactions_by") ?: obj()).mapValues { (it.value as JsonObject).str("emoji").orEmpty() }
    val counts = marks.values.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(3)
    val reminder = m.obj("reminders")?.obj(me)
    return obj(
        "id" to m.str("id"), "conversation_id" to m.str("conversation_id"), "sender_employee_id" to sender.str("id"),
        "mine" to (m.str("sender_employee_id") == me), "sent_at" to m.str("sent_at"), "updated_at" to m.str("updated_at"),
        "body" to m.str("body").takeUnless { m.bool("view_once") == true && m.str("sender_employee_id") != me },
        "sender_name_en" to sender.str("name_en"), "sender_name_ar" to sender.str("name_ar"), "sender_gender" to sender.str("gender"),
        "attachments" to m.list("attachments"), "pinned" to (m.bool("pinned") == true), "client_op_id" to m.str("client_op_id"),
        "reply_to" to quoted?.let {
            obj("id" to it.str("id"), "sender_name_en" to quotedBy?.str("name_en"), "sender_name_ar" to quotedBy?.str("name_ar"),
                "excerpt" to it.str("body").takeUnless { _ -> it.bool("view_once") == true }, "kind" to kindOf(it), "deleted" to (it.bool("deleted") == true), "mine" to (it.str("sender_employee_id") == me))
        },
        "reactions" to obj("top" to counts.map { listOf(it.key, it.value) }, "mine" to marks[me], "total" to marks.size),
        "edited" to (m.bool("edited") == true), "deleted" to (m.bool("deleted") == true), "forwarded" to (m.bool("forwarded") == true),
        "starred" to (me in m.texts("starred_by")),
        "can_edit" to editable(m, me), "editable_until" to sent.plus(Duration.ofMinutes(SETTINGS.int("edit_window_minutes")!!.toLong())).toString(),
        "can_delete_for_everyone" to erasable(m, me),
        "deletable_until" to sent.plus(Duration.ofHours(SETTINGS.int("delete_for_everyone_window_hours")!!.toLong())).toString(),
        "view_once" to if (m.bool("view_once") == true) obj("enabled" to true, "kind" to kindOf(m), "consumed" to (m.bool("consumed") == true)) else null,
        "system_event" to m.str("system_event"),
        "reminder" to reminder,
    )
}

private fun Call.pin(m: JsonObject): JsonObject {
    val sender = db.find("employees", m.str("sender_employee_id"))
    val by = db.find("employees", m.str("pinned_by"))
    return obj(
        "message_id" to m.str("id"), "excerpt" to m.str("body")?.ifEmpty { null }, "kind" to kindOf(m),
        "sender_name_en" to sender?.str("name_en"), "sender_name_ar" to sender?.str("name_ar"),
        "pinned_by_name_en" to by?.str("name_en"), "pinned_by_name_ar" to by?.str("name_ar"), "pinned_at" to m.str("pinned_at"),
        "view_once" to (m.bool("view_once") == true),
    )
}

/** The chat's pins after a pin or unpin, with the message as it now stands. */
private fun Call.pins(me: String): JsonObject {
    val c = conversation(param("c"), me)
    val all = shown(c, me)
    return obj(
        "pins" to all.filter { it.bool("pinned") == true }.sortedByDescending { it.str("pinned_at") }.map { pin(it) },
        "message" to all.firstOrNull { it.str("id") == param("m") }?.let { view(it, me) },
    )
}
