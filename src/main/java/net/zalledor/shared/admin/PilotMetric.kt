package net.zalledor.shared.admin

/** One metric card, already formatted for display. */
data class PilotMetric(
    val key: String,
    val label: String,
    /** The headline number, or null. */
    val value: String?,
    /** True when the headline number should stay left-to-right. */
    val ltr: Boolean,
    val why: String?,
    val note: String?,
    val months: List<PilotMonth>,
    /** Whether anything here was measured at all. */
    val measured: Boolean,
    /** Whether any of the measured values cover only part of a month. */
    val anyPartial: Boolean,
    val definition: String,
    val parts: List<PilotPart>,
)
