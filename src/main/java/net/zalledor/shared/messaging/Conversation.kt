/*
 * Models one row of the conversation list and builds it from a server JSON object. Callers get a
 * Conversation from `from`, then use `isGroup`, `isShift` and `title` to decide how to show it.
 * `from` reads snake_case keys and nests the shift details under a separate "shift" object. Every
 * field except `id` and `kind` has a default, so sparse payloads still produce a full row.
 */
package net.zalledor.shared.messaging

import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.l10n.Format

/** A conversation summary. `kind`: DIRECT | DEPARTMENT | SHIFT. */
data class Conversation(
    val id: String,
    val kind: String,
    val departmentId: String? = null,
    val counterpartEmployeeId: String? = null,
    val titleAr: String? = null,
    val titleEn: String? = null,
    val unreadCount: Int = 0,
    val lastMessagePreview: String? = null,
    val lastMessageHasAttachment: Boolean = false,
    val lastMessageAttachmentCount: Int = 0,
    val lastMessageContentType: String? = null,
    val lastMessageDeleted: Boolean = false,
    val lastMessageAt: Instant? = null,
    val pinned: Boolean = false,
    val pinnedAt: Instant? = null,
    val archived: Boolean = false,
    val muted: Boolean = false,
    val mutedForever: Boolean = false,
    val mutedUntil: Instant? = null,
    val shiftCode: String? = null,
    val shiftDate: LocalDate? = null,
    val shiftNameAr: String? = null,
    val shiftNameEn: String? = null,
    val blockedByMe: Boolean = false,
    val blockedMe: Boolean = false,
    val photoUrl: String? = null,
    val gender: String? = null,
    val lastMessageViewOnce: Boolean = false,
    val lastMessageSystemEvent: String? = null,
    val lastMessageMine: Boolean = false,
) {
    /**
     * Only the two exact strings DEPARTMENT and SHIFT count as groups; DIRECT and any unknown kind
     * string are treated as one-to-one chats.
     */
    val isGroup: Boolean get() = kind == "DEPARTMENT" || kind == "SHIFT"
    val isShift: Boolean get() = kind == "SHIFT"

    /** The name shown in the list — Arabic first for non-direct chats under the Arabic locale,
     *  English first otherwise, with the other title as a fallback. */
    fun title(arabic: Boolean): String {
        // Direct chats ignore the `arabic` flag and always prefer the English title, so a direct
        // chat under the Arabic locale still shows `titleEn` when it is set.
        val name = if (kind != "DIRECT" && arabic) Format.localizedName(titleAr, titleEn)
            else Format.localizedName(titleEn, titleAr)
        // When both titles are missing, the result is an empty string rather than null, so callers
        // always get a non-null String.
        return name ?: ""
    }

    companion object {
        /**
         * A missing id becomes an empty string and a missing kind becomes DIRECT. A missing unread
         * count becomes 0.
         */
        fun from(j: JsonObject): Conversation {
            // When the payload has no "shift" object, `shift` is null, so `shiftCode`,
            // `shiftNameAr` and `shiftNameEn` all end up null.
            val shift = j["shift"].obj()
            // The attachment count falls back to the attachment flag. For example,
            // {"last_message_has_attachment": true} with no count key gives a count of 1, and a
            // false flag gives 0.
            return Conversation(
                id = j.str("id") ?: "",
                kind = j.str("kind") ?: "DIRECT",
                departmentId = j.str("department_id"),
                counterpartEmployeeId = j.str("counterpart_employee_id"),
                titleAr = j.str("title_ar"),
                titleEn = j.str("title_en"),
                unreadCount = j.int("unread_count") ?: 0,
                lastMessagePreview = j.str("last_message_preview"),
                lastMessageHasAttachment = j.bool("last_message_has_attachment"),
                lastMessageAttachmentCount = j.int("last_message_attachment_count")
                    ?: if (j.bool("last_message_has_attachment")) 1 else 0,
                lastMessageContentType = j.str("last_message_content_type"),
                lastMessageDeleted = j.bool("last_message_deleted"),
                lastMessageAt = j.time("last_message_at"),
                pinned = j.bool("pinned"),
                pinnedAt = j.time("pinned_at"),
                archived = j.bool("archived"),
                muted = j.bool("muted"),
                mutedForever = j.bool("muted_forever"),
                mutedUntil = j.time("muted_until"),
                shiftCode = shift?.str("code"),
                shiftDate = Format.parseDay(shift?.str("date")),
                shiftNameAr = shift?.str("name_ar"),
                shiftNameEn = shift?.str("name_en"),
                blockedByMe = j.bool("blocked_by_me"),
                blockedMe = j.bool("blocked_me"),
                photoUrl = j.str("photo_url"),
                gender = j.str("gender"),
                lastMessageViewOnce = j.bool("last_message_view_once"),
                lastMessageSystemEvent = j.str("last_message_system_event"),
                lastMessageMine = j.bool("last_message_mine"),
            )
        }
    }
}
