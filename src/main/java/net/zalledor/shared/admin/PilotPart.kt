package net.zalledor.shared.admin

/** A labelled sub-number under a headline — the numbers behind a rate. */
data class PilotPart(
    val label: String,
    val value: String,
    val ltr: Boolean,
)
