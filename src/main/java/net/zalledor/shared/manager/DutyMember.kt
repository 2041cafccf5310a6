/*
 * Immutable duty-member record; tags, photoUrl and route may be null.
 */
package net.zalledor.shared.manager

data class DutyMember(
    val employeeId: String,
    val name: String,
    val tags: String?,
    val lead: Boolean,
    val photoUrl: String?,
    val canMakeLead: Boolean,
    val route: String?
)
