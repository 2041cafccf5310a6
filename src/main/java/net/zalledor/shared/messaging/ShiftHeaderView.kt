package net.zalledor.shared.messaging

/**
 * Display-ready text of a shift header.
 */
data class ShiftHeaderView(
    /** The shift code. */
    val code: String,
    /** Localized name or the bare code. */
    val title: String,
    /** The hours line, or null. */
    val hours: String?,
    /** The status line, or null. */
    val status: String?,
    /** Who is in charge, if anyone. */
    val lead: String?,
    /** Who is second in charge, if anyone. */
    val second: String?,
    /** The staff count line. */
    val staff: String,
    val readOnly: Boolean,
)
