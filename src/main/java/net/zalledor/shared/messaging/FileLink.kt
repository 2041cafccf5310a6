package net.zalledor.shared.messaging

/**
 * A media URL, and its poster when one exists.
 */
data class FileLink(val url: String, val posterUrl: String?)
