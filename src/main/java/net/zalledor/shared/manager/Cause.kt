/*
 * A cause text with its fixes, note flag, and item ids (none by default).
 */
package net.zalledor.shared.manager

data class Cause(
    val text: String,
    val fixes: List<Fix>,
    val note: Boolean,
    val itemIds: List<String> = emptyList(),
)
