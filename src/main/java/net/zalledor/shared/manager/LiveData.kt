package net.zalledor.shared.manager

/**
 * Live now: the board of a schedule version with its rows, shifts and dates.
 */
class LiveData(
    val scheduleId: String?,
    val versionId: String?,
    val state: String?,
    val published: Boolean,
    val periodStart: String?,
    val periodEnd: String?,
    /** The backend's current-version flag. */
    val isCurrent: Boolean?,
    val today: String,
    internal val permissions: Set<String>,
    val rows: List<LiveRow>,
    val shifts: List<LiveShift>,
    val dates: List<String>,
    internal val leaveNames: Map<String, String>,
    val emptyMessage: String?,
    /** Today's critical-staffing line, or null when there is none. */
    val critical: String? = null,
) {
    /** Nothing published and no rows yet. */
    val empty: Boolean get() = !published && rows.isEmpty()

}
