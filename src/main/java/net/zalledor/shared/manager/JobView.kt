/*
 * Immutable job snapshot in which clash may be null while notices is always a list.
 */
package net.zalledor.shared.manager

data class JobView(
    val state: String,
    val stage: Int,
    val finished: Boolean,
    val terminal: Boolean,
    val timeLimited: Boolean,
    val clash: List<ClashRule>?,
    val notices: List<Notice>,
)
