package net.zalledor.shared.schedule

/**
 * The outcome of a share attempt: an [error] or [notice] to show, a [file] to
 * attach, or [text] to share plainly. [subject] rides along whenever there is one.
 */
class ShareStep(
    val error: String? = null,
    val notice: String? = null,
    val file: SharedFile? = null,
    val text: String? = null,
    val subject: String? = null,
)
