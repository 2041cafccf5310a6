/*
 * One candidate employee with display lines, a recommended flag, and optional photo.
 */
package net.zalledor.shared.manager

data class Candidate(
    val employeeId: String,
    val name: String,
    val line: String,
    val recommended: Boolean,
    val photoUrl: String?,
)
