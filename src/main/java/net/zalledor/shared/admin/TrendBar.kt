/*
 * Immutable value holding a week label, a line of text and a float fraction.
 */
package net.zalledor.shared.admin

data class TrendBar(val week: String, val line: String, val fraction: Float)
