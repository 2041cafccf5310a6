/*
 * Filters newly picked attachments against size, count and batch limits, turns the result into
 * localized refusal text, and sends a file through a start, per-part PUT and complete sequence. It
 * also formats sizes, durations, voice speeds and waveform bars for display. Progress reaches the
 * caller through a callback, and a failed upload is aborted on the server.
 */
package net.zalledor.shared.messaging

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToLong
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K

/**
 * Each file is checked against its kind's cap first, then the count cap, then the batch cap, so a
 * too-large file is never counted as over count or over batch. A null limits object, or a null
 * field in it, skips that check.
 */
fun admit(
    current: List<OutgoingFile>,
    picked: List<OutgoingFile>,
    limits: MessagingSettings?,
): Admission {
    val staged = current.toMutableList()
    val tooLarge = mutableListOf<Refusal>()
    var overCount = 0
    var overBatch = 0
    // Measured once and only then kept current.
    var bytes = staged.sumOf { it.size }

    for (file in picked) {
        val cap = when (file.kind) {
            "image" -> limits?.maxImageBytes
            "video" -> limits?.maxVideoBytes
            else -> limits?.maxFileBytes
        }
        if (cap != null && file.size > cap) {
            tooLarge += Refusal(file.name, file.size, cap)
            continue
        }
        val most = limits?.maxAttachments
        if (most != null && staged.size >= most) {
            overCount += 1
            continue
        }
        val batch = limits?.maxBatchBytes
        // The running total includes staged files: with a 10 MB cap and 8 MB staged, a 3 MB pick
        // is refused but a later 1 MB pick still fits.
        if (batch != null && bytes + file.size > batch) {
            overBatch += 1
            continue
        }
        staged += file
        bytes += file.size
    }
    return Admission(staged, tooLarge, overCount, overBatch)
}

fun megabytes(bytes: Long): String {
    val mb = bytes / 1_048_576.0
    // Values of 10 MB or more, and whole values, drop the decimal: 1,572,864 bytes gives 1.5, 12.6
    // MB gives 13 and exactly 2 MB gives 2.
    if (mb >= 10 || mb == round(mb)) return "${mb.roundToLong()}"
    return "${(mb * 10).roundToLong() / 10.0}"
}

fun Messaging.describeRefusals(a: Admission, limits: MessagingSettings): String {
    val lines = mutableListOf<String>()
    for (r in a.tooLarge) {
        lines += s.fill(
            K.mediaTooLarge,
            "name" to r.name,
            "size" to megabytes(r.sizeBytes),
            "limit" to megabytes(r.limitBytes),
        )
    }
    if (a.overCount > 0) {
        lines += s.fill(
            K.mediaOverCount,
            "count" to (limits.maxAttachments ?: a.staged.size),
        )
    }
    if (a.overBatch > 0) {
        lines += s.fill(
            K.mediaOverBatch,
            "count" to a.overBatch,
            "limit" to megabytes(limits.maxBatchBytes ?: 0),
        )
    }
    return lines.joinToString("\n")
}

/** Admits one batch onto the already-staged files. */
fun Messaging.admitFiles(
    current: List<OutgoingFile>,
    picked: List<OutgoingFile>,
    limits: MessagingSettings?,
): Admission = admit(current, picked, limits)

fun Messaging.refusalText(a: Admission, limits: MessagingSettings?): String? =
    if (!a.leftSomeOut || limits == null) null else describeRefusals(a, limits)

fun Messaging.overCount(most: Int): String =
    s.fill(K.mediaOverCount, "count" to most)

fun formatDuration(ms: Long): String {
    // Negative input clamps to zero; 3,725,000 ms gives 1:02:05 and 65,000 ms gives 1:05.
    val s = (ms / 1000).coerceAtLeast(0)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "$h:${twoDigits(m)}:${twoDigits(sec)}" else "$m:${twoDigits(sec)}"
}

private fun twoDigits(n: Long): String = n.toString().padStart(2, '0')

/**
 * Turns a finished recording into one bar per drawn slot by taking the loudest sample that
 * falls in each slot's window.
 */
fun waveBars(samples: List<Int>?, count: Int): List<Float> {
    // Missing samples draw flat bars at 0.15; otherwise values are clamped to 0..100, scaled to
    // 0..1 and floored at 0.08.
    if (samples.isNullOrEmpty()) return List(count) { 0.15f }
    return List(count) { i ->
        val from = samples.size * i / count
        // Every window holds at least one sample: 10 samples over 4 bars use windows 0-2, 2-5, 5-7
        // and 7-10, while 2 samples over 4 bars feed each sample into two bars.
        val to = maxOf(from + 1, samples.size * (i + 1) / count).coerceAtMost(samples.size)
        (samples.subList(from, to).maxOrNull() ?: 0).coerceIn(0, 100) / 100f
    }.map { max(0.08f, it) }
}

/** "1×", "1.5×" — never "1.0×". */
fun Messaging.voiceSpeedLabel(rate: Float): String {
    val whole = rate.toInt()
    // 2f prints as 2, while 1.5f keeps its fraction.
    val s = if (rate == whole.toFloat()) "$whole" else "$rate"
    return this.s.fill(K.voiceSpeed, "rate" to "$s×")
}

/** Names the size limit a recording hit rather than a bare number of bytes. */
fun Messaging.voiceSizeLimit(bytes: Long): String =
    s.fill(K.voiceSizeLimit, "size" to humanFileSize(bytes))

val Throwable.isCancel: Boolean
    get() = this is CancellationException

val VOICE_SPEEDS = listOf(1f, 1.5f, 2f)

const val VOICE_MIN_MS = 1_000L

const val UPLOADS_AT_ONCE = 3

const val DEFAULT_MULTIPART_THRESHOLD = 8L * 1024 * 1024

/**
 * Sends [f] in parts of the size the server names, retrying a part up to three times on a
 * network failure and aborting the upload on any other error.
 */
suspend fun Messaging.uploadInParts(conversationId: String, f: OutgoingFile, ring: (Double) -> Unit): String? {
    val api = session.api
    val started = api.post(
        "/files/uploads",
        buildJsonObject {
            put("conversation_id", conversationId)
            put("size_bytes", f.size)
            put("name", f.name)
        },
    ) as JsonObject
    // Failures before the try, such as a missing upload_id or part_bytes, propagate without an
    // abort.
    val uploadId = started.str("upload_id") ?: throw Failure.Unexpected(null, null, false, null)
    val partBytes = started.str("part_bytes")?.toLongOrNull() ?: throw Failure.Unexpected(null, null, false, null)
    // Without a server count, the count rounds up: a 20 MB file in 8 MB parts gives 3 parts, the
    // last one 4 MB.
    val parts = started.int("parts") ?: ((f.size + partBytes - 1) / partBytes).toInt()
    try {
        for (part in 1..parts) {
            val offset = (part - 1) * partBytes
            val bytes = f.read(offset, minOf(partBytes, f.size - offset).toInt())
            var attempt = 0
            while (true) {
                try {
                    // Maps progress within a part onto the whole file: halfway through part 2 of
                    // that 20 MB file reports (8 + 4) / 20 = 0.6.
                    api.sendBytes(
                        "PUT",
                        "/files/uploads/$uploadId/parts/$part",
                        bytes,
                        "application/octet-stream",
                    ) { sent: Long, total: Long ->
                        ring(
                            ((offset + bytes.size * (if (total > 0L) sent.toDouble() / total else 0.0)) / f.size)
                                .coerceIn(0.0, 1.0)
                        )
                    }
                    break
                } catch (e: Failure.Network) {
                    attempt++
                    if (attempt >= 3) throw e
                    // Waits 1 s after the first network failure and 2 s after the second; the
                    // third is rethrown and aborts the upload.
                    delay(attempt * 1000L)
                }
            }
            // The final part overshoots 1 and is clamped.
            ring((partBytes.toDouble() * part / f.size).coerceIn(0.0, 1.0))
        }
        val done = api.post(
            "/files/uploads/$uploadId/complete",
            buildJsonObject {
                f.waveform?.let { waveform ->
                    put("waveform", JsonArray(waveform.map { JsonPrimitive(it) }))
                }
            },
        ) as JsonObject
        return done.str("file_id")
    } catch (e: Throwable) {
        try {
            api.post("/files/uploads/$uploadId/abort")
        } catch (_: Throwable) {
        }
        throw e
    }
}

fun Messaging.uploadProgress(percent: Int): String =
    s.fill(K.mediaUploadProgress, "percent" to percent)
