package net.zalledor.shared.schedule

/** What a PDF export will contain: the rows, the highlighted day, the distinct code set, the day
 *  labels and whether any row is a lead row. */
data class RosterPdfPlan(
    /** Whether the whole roster is included. */
    val whole: Boolean,
    /** Visible rows in order. */
    val rows: List<String>,
    /** Highlighted day, or null. */
    val highlighted: String?,
    /** Distinct shift codes. */
    val codes: List<String>,
    /** Day labels, in order. */
    val days: List<String>,
    /** Weekday label per entry of [days]. */
    val weekdays: List<String>,
    /** True when any row is a lead row. */
    val anyLead: Boolean,
)
