/*
 * A job option keyed by code, with a display name and an active flag.
 */
package net.zalledor.shared.admin

data class OptJob(val code: String, val name: String, val active: Boolean)
