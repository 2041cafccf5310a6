/*
 * Immutable text line paired with a flag that marks it as a warning.
 */
package net.zalledor.shared.manager

data class CheckLine(val text: String, val warning: Boolean)
