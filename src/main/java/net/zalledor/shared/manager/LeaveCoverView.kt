/*
 * Holds one leave's cover screen: department, freed shift cards, and blocking reason.
 */
package net.zalledor.shared.manager

data class LeaveCoverView(
    val dept: String,
    val shifts: List<FreedShift>,
    /** Why nothing can be assigned, or null when it can. */
    val blocked: String?,
)
