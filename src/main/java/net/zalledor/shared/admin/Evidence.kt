/*
 * Carries read-only id, url and type strings with an image flag.
 */
package net.zalledor.shared.admin

data class Evidence(
    val id: String,
    val url: String,
    val image: Boolean,
    val type: String,
)
