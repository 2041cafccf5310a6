/*
 * Holds a code, its label and whether that option is selected.
 */
package net.zalledor.shared.manager

data class OptionRow(val code: String, val label: String, val selected: Boolean)
