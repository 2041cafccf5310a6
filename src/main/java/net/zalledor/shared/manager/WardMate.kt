/*
 * Immutable value of employee id, name and optional code, where generated equality compares all
 * three fields.
 */
package net.zalledor.shared.manager

data class WardMate(val employeeId: String, val name: String, val code: String?)
