/*
 * Immutable pairing of a code string with a line string, compared by both values.
 */
package net.zalledor.shared.manager

data class CodeLine(val code: String, val line: String)
