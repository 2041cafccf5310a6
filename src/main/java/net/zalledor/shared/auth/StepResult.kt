package net.zalledor.shared.auth

/** Outcome of one sign-in step. */
data class StepResult(
    val ok: Boolean,
    val error: String? = null,
    val issued: Boolean = false,
    val exhausted: Boolean = false,
    /** Set when the password factor is still required. */
    val needsPassword: Boolean = false,
    val challenge: String? = null,
)
