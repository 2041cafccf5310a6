package net.zalledor.shared.admin

/** One month of the strip: a number, a height, a sentence. */
data class PilotMonth(
    val month: String,
    /** The formatted value, or null. */
    val value: String?,
    /** Bar height as a fraction. */
    val fraction: Float,
    /** True when this month's value covers only part of it. */
    val partial: Boolean,
    /** The month as the phone reads it aloud. */
    val said: String,
)
