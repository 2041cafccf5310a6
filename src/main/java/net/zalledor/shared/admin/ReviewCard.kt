/*
 * Immutable value holding one review ready for display: its numeric rating, optional text fields,
 * and reply state flags.
 */
package net.zalledor.shared.admin

data class ReviewCard(
    val id: String,
    val platform: String,
    val rating: Int,
    val stars: String,
    val date: String,
    val reviewer: String?,
    val title: String?,
    val body: String?,
    val meta: String,
    val reply: String?,
    val pending: Boolean,
    val canReply: Boolean,
    val replyLabel: String,
    val limit: Int,
)
