/*
 * Builds the display text and layout for message media: album tile rows, document type labels,
 * file-size text, "saved" notices and pages of a conversation's shared files fetched from the
 * server. Labels come from the Messaging strings through K keys. sharedMedia turns each response
 * item into a SharedItem, preferring the parsed attachment's fields and falling back to the item's
 * own fields.
 */
package net.zalledor.shared.messaging

import kotlinx.serialization.json.JsonObject
import kotlin.time.Instant
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K

// ── Photo albums: rows of tile indices, at most two rows of two ──
fun albumRows(count: Int): List<List<Int>> = when {
    // Zero or negative counts give no rows, so nothing is laid out.
    count <= 0 -> emptyList()
    count == 1 -> listOf(listOf(0))
    count == 2 -> listOf(listOf(0, 1))
    // With three photos, the first sits alone on the top row and the other two share the second
    // row.
    count == 3 -> listOf(listOf(0), listOf(1, 2))
    else -> listOf(listOf(0, 1), listOf(2, 3))
}

/** Number of photos beyond the four shown tiles. */
fun albumHidden(count: Int): Int = maxOf(0, count - 4)

// ── Document / file display ──
fun Messaging.docLabel(contentType: String?, name: String?): String {
    val ct = contentType.orEmpty()
    val n = name.orEmpty().lowercase()
    return when {
        // Either the content type or the lowercased extension is enough, and the checks run in
        // this order, so a PDF match wins over the later ones.
        ct == "application/pdf" || n.endsWith(".pdf") -> s.get(K.mediaTypePdf)
        ct.contains("wordprocessingml") || n.endsWith(".docx") -> s.get(K.mediaTypeWord)
        ct.contains("spreadsheetml") || n.endsWith(".xlsx") -> s.get(K.mediaTypeExcel)
        ct.contains("presentationml") || n.endsWith(".pptx") -> s.get(K.mediaTypePowerPoint)
        else -> s.get(K.messageAttachmentFile)
    }
}

/** Sub-line under a file: size first, then the type label. */
fun Messaging.docLine(contentType: String?, name: String?, sizeBytes: Long?): String =
    Format.dotLine(listOf(sizeBytes?.let(::humanFileSize), docLabel(contentType, name)))

/** Size text wrapped in a left-to-right isolate so it reads correctly in RTL text. */
fun humanFileSize(bytes: Long): String {
    val d = bytes.toDouble()
    // 1,048,576 is 1024 × 1024; for example, 2,621,440 bytes gives 2.5 MB and 1,600 bytes rounds
    // 1.5625 to 2 KB.
    return if (bytes >= 1_048_576) {
        // One decimal when >= 1 MB (e.g. "2.5 MB").
        val v = kotlin.math.round(d * 10.0 / (1024.0 * 1024.0)) / 10.0
        "\u2066$v MB\u2069"
    } else {
        "\u2066${kotlin.math.round(d / 1024.0).toLong()} KB\u2069"
    }
}

// ── The shared-files hub ──
suspend fun Messaging.sharedMedia(conversationId: String, docs: Boolean, before: String?): SharedPage {
    val body = session.api.get(
        "/conversations/$conversationId/media",
        buildMap {
            // The before value is sent only when given, so the first request carries just the
            // kind.
            put("kind", if (docs) "docs" else "media")
            before?.let { put("before", it) }
        },
    ) as JsonObject
    // When no attachment parses from the item, a bare one is built from its file_id, content_type
    // and name.
    val items = body.objects("items").map { o ->
        val file = Attachment.listOf(o).firstOrNull() ?: Attachment(
            o.str("file_id").orEmpty(),
            o.str("content_type"),
            null,
            o.str("name"),
            null,
        )
        // A missing sent_at falls back to the epoch.
        val sentAt = o.time("sent_at") ?: Instant.fromEpochMilliseconds(0)
        // Own messages show the "you" label; otherwise the name in the current language is passed
        // first, and a missing result becomes empty text.
        val who = if (o.bool("mine")) s.get(K.chatYouLabel)
        else (if (s.isArabic) Format.localizedName(o.str("sender_name_ar"), o.str("sender_name_en"))
        else Format.localizedName(o.str("sender_name_en"), o.str("sender_name_ar"))).orEmpty()
        SharedItem(
            messageId = o.str("message_id").orEmpty(),
            position = o.int("position") ?: 0,
            fileId = file.fileId,
            kind = file.kind,
            name = file.name ?: o.str("name"),
            contentType = file.contentType,
            sizeBytes = file.sizeBytes ?: o.str("size_bytes")?.toLongOrNull(),
            sentAt = sentAt,
            caption = Format.dotLine(listOf(who, Format.stamp(sentAt, s))),
        )
    }
    return SharedPage(items, body.str("next"))
}

// ── Media labels ──
fun Messaging.photoOf(i: Int, n: Int) = s.fill(K.mediaPhotoOf, "i" to i, "n" to n)
fun Messaging.trayItem(i: Int, n: Int, name: String) =
    s.fill(K.mediaTrayItem, "i" to i, "n" to n, "name" to name)

/**
 * The singular strings are used only for exactly one item of a single kind; mixed counts use the
 * files plural with the total, so 2 photos and 1 file give count 3.
 */
fun Messaging.savedText(photos: Int, files: Int) = when {
    files == 0 && photos == 1 -> s.get(K.mediaSavedPhoto)
    files == 0 -> s.fill(K.mediaSavedPhotos, "count" to photos)
    photos == 0 && files == 1 -> s.get(K.mediaSavedFile)
    else -> s.fill(K.mediaSavedFiles, "count" to photos + files)
}

/** File ids of the image attachments of a message in the thread, in attachment order. */
fun ChatThread.photosOf(messageId: String): List<String> =
    message(messageId)?.attachments
        ?.filter { it.kind == "image" }?.map { it.fileId }.orEmpty()

/**
 * Unlike photosOf, this keeps every attachment kind, and an unknown message gives an empty list.
 */
fun ChatThread.filesOf(messageId: String): List<Attachment> =
    message(messageId)?.attachments.orEmpty()
