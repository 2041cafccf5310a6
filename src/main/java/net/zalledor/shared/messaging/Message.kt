/*
 * Models one chat message and builds it from a server JSON row. The same class holds
 * server-confirmed rows and local optimistic echoes, and only `state` tells them apart. `isLocal`
 * is derived from `state`, and it blocks `canOpenOnce`, `editableNow` and `erasableNow`, so a
 * draft never offers opening, editing or erasing. `from` never sets `state` or `localFiles`, so
 * every parsed row is `Sent` and has no local files. The two time-limited checks combine a server
 * flag with an optional deadline compared against a caller-supplied `now`, and a null deadline
 * means no limit. For example, with `canEdit` true and `editableUntil` at 10:00, `editableNow` is
 * true at exactly 10:00 because the comparison is `<=`, and false at 10:01.
 */
package net.zalledor.shared.messaging

import kotlin.time.Instant
import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.l10n.Format

/**
 * A chat message — either a confirmed server message, or a local optimistic echo of one that is still
 * sending. Edited messages are tracked by [edited]; a **delete-for-everyone** tombstone has [deleted]
 * true. Reactions and an optional [replyTo] travel with the message. [localFiles] is the relative paths
 * of a local optimistic echo's chosen media.
 */
data class Message(
    val id: String,
    val conversationId: String,
    val senderEmployeeId: String,
    val mine: Boolean,
    val body: String,
    val sentAt: Instant,
    val updatedAt: Instant? = null,
    val senderNameAr: String? = null,
    val senderNameEn: String? = null,
    val senderPhotoUrl: String? = null,
    val senderGender: String? = null,
    val attachments: List<Attachment> = emptyList(),
    /** True when this message is pinned. */
    val pinned: Boolean = false,
    /** The message this one replies to, or null. */
    val replyTo: ReplyQuote? = null,
    val reactions: Reactions = Reactions(),
    /** The client idempotency key this message was sent with. Null when the server row carries none. */
    val clientOpId: String? = null,
    /** True once the sender edited the text after sending. */
    val edited: Boolean = false,
    /** True for a **delete-for-everyone** tombstone. */
    val deleted: Boolean = false,
    /** True when the sender forwarded this message. */
    val forwarded: Boolean = false,
    /** True when the signed-in employee starred this message. */
    val starred: Boolean = false,
    /** Whether the server allows the viewer to edit this message. */
    val canEdit: Boolean = false,
    val editableUntil: Instant? = null,
    /** Whether the server allows the viewer to erase this message for everyone. */
    val canDeleteForEveryone: Boolean = false,
    val deletableUntil: Instant? = null,
    /** One-shot (view-once) media — the wire's `view_once.enabled`. */
    val viewOnce: Boolean = false,
    /** True once the view-once media has been opened (the wire's `view_once.consumed`). */
    val viewOnceConsumed: Boolean = false,
    /** The kind of the view-once media; null when the message is not view-once. */
    val viewOnceKind: String? = null,
    /** When the view-once media was consumed. */
    val viewOnceConsumedAt: Instant? = null,
    /** A server-authored thread announcement; such a row is not a chat bubble. */
    val systemEvent: String? = null,
    /** Optimistic **delivery state** of a local draft. [SendState.Sent] for every server message. */
    val state: SendState = SendState.Sent,
    /** RELATIVE paths of freshly-picked media blobs for a local optimistic echo (empty for the server
     * feed).
     */
    val localFiles: List<String> = emptyList(),
    /** The current reminder for this message, if any. */
    val reminder: MessageReminder? = null,
) {
    /** True for a local draft not yet confirmed by the server. */
    val isLocal: Boolean get() = state != SendState.Sent

    /** A system-event announcement row, not a chat message. */
    val isSystem: Boolean get() = systemEvent != null

    /** The message's content classification, read from the FIRST attachment's own `kind`. Falls back to `"text"` when there are no attachments or the first one carries no kind. */
    val kind: String
        get() = attachments.firstOrNull()?.kind ?: "text"

    /** The sender's name in the viewer-selected language, with the cross-language fallback. */
    fun senderName(arabic: Boolean): String =
        Format.localizedName(if (arabic) senderNameAr else senderNameEn,
                             if (arabic) senderNameEn else senderNameAr) ?: ""

    /** Opening is possible when this is the recipient's live copy and it has not been consumed. */
    val canOpenOnce: Boolean get() = viewOnce && !mine && !viewOnceConsumed && !deleted && !isLocal

    /** Whether editing remains available for the current viewer at [now]. */
    fun editableNow(now: Instant): Boolean =
        canEdit && !deleted && !isLocal && (editableUntil == null || now <= editableUntil)

    /** Whether “delete for everyone” remains available for the current viewer at [now]. */
    fun erasableNow(now: Instant): Boolean =
        canDeleteForEveryone && !deleted && !isLocal &&
            (deletableUntil == null || now <= deletableUntil)

    /**
     * Holds the only factory that turns a server row into a `Message`. Local echoes are not built
     * here; they must set `state` and `localFiles` themselves.
     */
    companion object {
        /** A server message from a message/history row object. */
        fun from(j: JsonObject): Message {
            // Reads `reply_to` once. A `ReplyQuote` is built only when this yields an object;
            // otherwise `replyTo` stays null. Inside the quote, a missing `id` becomes an empty
            // string and a missing `kind` falls back to "text".
            val reply = j["reply_to"].obj()
            // A missing `id`, `conversation_id`, `sender_employee_id` or `body` becomes an empty
            // string, and a missing `sent_at` becomes the epoch instant, so the constructor always
            // gets non-null values. `viewOnce` is true only when `view_once` is an object whose
            // `enabled` is true. `viewOnceKind` uses the same check and falls back to "text":
            // `{"enabled":true}` gives kind "text", while `{"enabled":false,"kind":"image"}` gives
            // `viewOnce` false and kind null. `viewOnceConsumed` and `viewOnceConsumedAt` skip the
            // `enabled` check. A reminder is kept only when both `remind_at` and `id` are present;
            // if either is missing, `reminder` is null. Because `state` is not passed, the default
            // `Sent` applies, so `isLocal` is false for every parsed row.
            return Message(
                id = j.str("id") ?: "",
                conversationId = j.str("conversation_id") ?: "",
                senderEmployeeId = j.str("sender_employee_id") ?: "",
                mine = j.bool("mine"),
                body = j.str("body") ?: "",
                sentAt = j.time("sent_at") ?: Instant.fromEpochMilliseconds(0),
                updatedAt = j.time("updated_at"),
                senderNameAr = j.str("sender_name_ar"),
                senderNameEn = j.str("sender_name_en"),
                senderPhotoUrl = j.str("sender_photo_url"),
                senderGender = j.str("sender_gender"),
                attachments = Attachment.listOf(j),
                pinned = j.bool("pinned"),
                replyTo = reply?.let {
                    // The quote carries the quoted sender's names as a snapshot.
                    ReplyQuote(
                        id = it.str("id") ?: "",
                        senderNameAr = it.str("sender_name_ar"),
                        senderNameEn = it.str("sender_name_en"),
                        excerpt = it.str("excerpt"),
                        kind = it.str("kind") ?: "text",
                        deleted = it.bool("deleted"),
                        mine = it.bool("mine"),
                    )
                },
                reactions = Reactions.from(j["reactions"]),
                clientOpId = j.str("client_op_id"),
                edited = j.bool("edited"),
                deleted = j.bool("deleted"),
                forwarded = j.bool("forwarded"),
                starred = j.bool("starred"),
                canEdit = j.bool("can_edit"),
                editableUntil = j.time("editable_until"),
                canDeleteForEveryone = j.bool("can_delete_for_everyone"),
                deletableUntil = j.time("deletable_until"),
                viewOnce = j["view_once"].obj()?.takeIf { it.bool("enabled") } != null,
                viewOnceConsumed = j["view_once"].obj()?.bool("consumed") == true,
                viewOnceKind = j["view_once"].obj()
                    ?.takeIf { it.bool("enabled") }
                    ?.let { it.str("kind") ?: "text" },
                viewOnceConsumedAt = j["view_once"].obj()?.time("consumed_at"),
                systemEvent = j.str("system_event"),
                reminder = j["reminder"].obj()?.let { reminder ->
                    reminder.time("remind_at")?.let { remindAt ->
                        reminder.str("id")?.let { id -> MessageReminder(id, remindAt) }
                    }
                },
            )
        }
    }
}
