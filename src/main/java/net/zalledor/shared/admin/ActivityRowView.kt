/*
 * Holds one row of four strings; only at may be null.
 */
package net.zalledor.shared.admin

data class ActivityRowView(
    val id: String,
    val label: String,
    val who: String,
    val at: String?,
)
