/*
 * Holds one join sheet: id, name, facts, an optional flag, an optional gender and a pending state.
 */
package net.zalledor.shared.manager

data class JoinSheet(val id: String, val name: String, val facts: List<JoinFact>, val flag: String?, val pending: Boolean, val gender: String? = null)
