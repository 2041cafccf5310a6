/*
 * Immutable value holding three strings: a platform, its text and a link.
 */
package net.zalledor.shared.admin

data class StoreLine(val platform: String, val text: String, val link: String)
