/*
 * Holds a label, a value and an average, all kept as strings, so no arithmetic happens here.
 */
package net.zalledor.shared.manager

data class Compare(val label: String, val value: String, val average: String)
