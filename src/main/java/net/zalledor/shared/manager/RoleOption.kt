/*
 * Holds one role as an immutable id, code and name.
 */
package net.zalledor.shared.manager

/**
 * Equality and hashing compare all three fields.
 */
data class RoleOption(val id: String, val code: String, val name: String)
