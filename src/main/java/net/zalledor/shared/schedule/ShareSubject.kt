/*
 * Identifies whose schedule is shared; a null departmentId means the user's own schedule, as the
 * mine instance does.
 */
package net.zalledor.shared.schedule

/**
 * Whose schedule a share or a share link is for: own, or a named department.
 */
data class ShareSubject(
    val departmentId: String? = null,
    val name: String? = null,
    /** Which uploaded schedule. */
    val scheduleId: String? = null,
) {
    val isDepartment get() = departmentId != null
    /**
     * Own-schedule subjects key as "me", while department subjects key by their departmentId.
     */
    val key get() = departmentId ?: "me"

    companion object {
        val mine = ShareSubject()
    }
}
