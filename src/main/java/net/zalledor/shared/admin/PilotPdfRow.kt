package net.zalledor.shared.admin

/** One printed row. */
data class PilotPdfRow(
    val label: String,
    /** The formatted value. */
    val value: String,
    /** The per-month breakdown as one line. */
    val months: String,
)
