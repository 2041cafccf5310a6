/*
 * Holds one report as plain strings plus an optional status and its Tone.
 */
package net.zalledor.shared.admin

import net.zalledor.shared.requests.Tone

data class ReportRow(
    val id: String,
    val reason: String,
    val about: String,
    val from: String,
    val facts: String,
    val status: String?,
    val statusTone: Tone,
)
