/*
 * Holds what the month grid shows: heads, day cells, legend and an optional note.
 */
package net.zalledor.shared.schedule

/**
 * The note is nullable, so a grid may carry none.
 */
data class MonthGridView(
    val heads: List<String>,
    val cells: List<MonthCellView>,
    val legend: List<Field>,
    val unpublishedNote: String?,
)
