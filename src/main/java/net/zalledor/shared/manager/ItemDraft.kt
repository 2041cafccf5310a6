/*
 * Holds a draft item's fields as one immutable value, where copy() yields edited drafts and
 * equality compares every field.
 */
package net.zalledor.shared.manager

data class ItemDraft(
    val editing: String?,
    val nurse: String?,
    val nurseName: String?,
    val kind: String,
    val shift: String?,
    val reason: OffWardReason?,
    val days: List<String>,
    val from: String?,
    val to: String?,
    val picking: Boolean,
    val note: String,
    val maxCount: Int?,
)
