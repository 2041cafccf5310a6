package net.zalledor.shared.messaging

/** An attachment as the UI renders it: which file it is, the label on the chip, and its progress. */
class AttachmentView(
    val fileId: String,
    val kind: String,
    val label: String,
    val percent: Int? = null,
    val progressLabel: String? = null,
    /** Position of this attachment within its message. */
    val index: Int = 0,
    val contentType: String? = null,
    val sizeBytes: Long? = null,
    // The clip length in milliseconds, when known.
    val durationMs: Int? = null,
    // The per-attachment waveform, when the attachment has its own.
    val waveform: List<Int>? = null,
    // The duration as display text.
    val duration: String? = null,
)
