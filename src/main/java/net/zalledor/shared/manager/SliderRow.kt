/*
 * Pairs a key and label with a numeric value, its text form and an optional documented string.
 */
package net.zalledor.shared.manager

data class SliderRow(
    val key: String,
    val label: String,
    val documented: String?,
    val value: Double,
    val text: String,
)
