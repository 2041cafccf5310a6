/*
 * Immutable value holding a name, a noRoster flag, an optional chip string and a Tint tone.
 */
package net.zalledor.shared.manager

data class WardCoverage(val name: String, val noRoster: Boolean, val chip: String?, val tone: Tint)
