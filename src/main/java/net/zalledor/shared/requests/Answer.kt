package net.zalledor.shared.requests

/**
 * Outcome of a request action: success flag plus an optional toast message.
 */
data class Answer(
    val ok: Boolean,
    val toast: String?,
    /** Whether the screen should close. */
    val close: Boolean = false,
    /** A server refusal's brief, if any. */
    val refusal: String? = null,
    /** Whether to return to the login screen. */
    val forbidden: Boolean = false,
)
