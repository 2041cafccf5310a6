/*
 * loads the review view for an id with one suspend call to the review.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Review
import net.zalledor.shared.manager.ReviewView

suspend fun loadReview(review: Review, id: String): ReviewView = review.load(id)
