/*
 * A ward option with an id, a display name and an active flag.
 */
package net.zalledor.shared.admin

data class OptWard(val id: String, val name: String, val active: Boolean)
