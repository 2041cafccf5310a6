/*
 * Holds eight read-only values: day alone may be null, while date and has are flags.
 */
package net.zalledor.shared.admin

data class BaselineEntry(
    val key: String,
    val label: String,
    val date: Boolean,
    val unit: String,
    val number: String,
    val day: String?,
    val note: String,
    val has: Boolean,
)
