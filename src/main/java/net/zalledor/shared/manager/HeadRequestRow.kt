/*
 * Immutable row of display text plus a Tint and an urgency flag; code, extra and route may be
 * null.
 */
package net.zalledor.shared.manager

public data class HeadRequestRow(
    val key: String,
    val kind: String,
    val kindLabel: String,
    val status: String,
    val tone: Tint,
    val urgent: Boolean,
    val who: String,
    val code: String?,
    val dates: String,
    val extra: String?,
    val route: String?
)
