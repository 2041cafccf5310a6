/*
 * Holds label, before and now strings, plus a change string that may be null.
 */
package net.zalledor.shared.admin

data class BaselineLine(
    val label: String,
    val before: String,
    val now: String,
    val change: String?,
)
