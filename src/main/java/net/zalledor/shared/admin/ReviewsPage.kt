/*
 * One page of review cards, plus a flag saying whether more rows follow.
 */
package net.zalledor.shared.admin

data class ReviewsPage(
    val rows: List<ReviewCard>,
    val hasNext: Boolean,
)
