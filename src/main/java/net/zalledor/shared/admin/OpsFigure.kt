/*
 * A labelled figure whose value, reason and link may each be null.
 */
package net.zalledor.shared.admin

data class OpsFigure(
    val label: String,
    val value: String?,
    val reason: String?,
    val link: String?,
)
