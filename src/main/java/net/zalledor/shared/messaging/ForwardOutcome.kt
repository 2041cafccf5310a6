package net.zalledor.shared.messaging

/** What a forward batch actually did. */
data class ForwardOutcome(
    val sent: Int,
    val blocked: Int,
    /** Pre-rendered sentence for the toast. */
    val toast: String,
    /** Whether the forward counts as done. */
    val ok: Boolean,
)
