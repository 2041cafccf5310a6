/*
 * Immutable display facts: tone, who, text lines, plus optional status, code, note, reason.
 */
package net.zalledor.shared.manager

data class FactsView(
    val status: String?,
    val tone: Tint,
    val who: String,
    val lines: List<String>,
    val code: String? = null,
    val note: String? = null,
    val reason: String?,
)
