/*
 * Parses a message's attachments from JSON into Attachment values, whether the message carries an
 * ordered list or legacy flat file columns, and classifies each by its MIME type prefix.
 */
package net.zalledor.shared.messaging

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** A message attachment — a photo, video, voice note or document. The
 *  preferred shape carries an ordered `attachments` list; the legacy flat `file_id` (+ metadata
 *  columns) is normalized to a single-element list — one renderer for both.
 */
data class Attachment(
    val fileId: String,
    val contentType: String?,
    val sizeBytes: Long?,
    val name: String?,
    val durationMs: Int?,
    /** Per-attachment waveform when present. */
    val waveform: List<Int>? = null,
) {
    /** "image" | "video" | "voice" | "file", derived from contentType. */
    val kind: String get() = when {
        // A null contentType becomes empty and falls through to "file"; for example "audio/ogg"
        // yields "voice".
        contentType.orEmpty().startsWith("image/") -> "image"
        contentType.orEmpty().startsWith("video/") -> "video"
        contentType.orEmpty().startsWith("audio/") -> "voice"
        else -> "file"
    }

    companion object {
        internal fun listOf(j: JsonObject): List<Attachment> {
            // Prefer the ordered list; fall back to the legacy flat triplet as a 1-element list.
            if (j["attachments"] is JsonArray) {
                // Size is read as a string and then parsed, so a non-numeric size becomes null;
                // waveform entries that are not integers are dropped rather than failing the list.
                return j.objects("attachments").map { o ->
                    Attachment(
                        fileId = o.str("file_id").orEmpty(),
                        contentType = o.str("content_type"),
                        sizeBytes = o.str("size_bytes")?.toLongOrNull(),
                        name = o.str("name"),
                        durationMs = o.int("duration_ms"),
                        waveform = (o["waveform"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.intOrNull },
                    )
                }
            }
            // With no attachments array and no file_id, the message has no attachment; the legacy
            // fields use file_-prefixed keys and carry no name.
            val id = j.str("file_id") ?: return emptyList()
            return listOf(Attachment(
                fileId = id,
                contentType = j.str("file_content_type"),
                sizeBytes = j.str("file_size_bytes")?.toLongOrNull(),
                name = null,
                durationMs = j.int("file_duration_ms"),
            ))
        }
    }
}
