/*
 * Holds one employee's id and name, several boolean flags and a nullable assignment id.
 */
package net.zalledor.shared.manager

data class OnShift(
    val employeeId: String,
    val name: String,
    val viewer: Boolean,
    val inCharge: Boolean,
    val second: Boolean,
    val excepted: Boolean,
    val assignmentId: String?,
    val canMessage: Boolean,
)
