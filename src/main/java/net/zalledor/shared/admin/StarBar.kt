/*
 * Immutable value pairing a star count and label with an integer value and a float fraction.
 */
package net.zalledor.shared.admin

data class StarBar(val stars: Int, val label: String, val value: Int, val fraction: Float)
