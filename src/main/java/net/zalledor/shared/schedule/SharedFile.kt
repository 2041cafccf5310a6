package net.zalledor.shared.schedule

/** Pre-rendered file bytes plus what a platform share sheet needs to attach them. */
class SharedFile(
    val bytes: ByteArray,
    /** Suggested filename. */
    val name: String,
    val mimeType: String,
    val subject: String,
)
