/*
 * publishes the answer with this id through the review, returning the resulting answer.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Review
import net.zalledor.shared.requests.Answer

suspend fun publishAnswer(review: Review, id: String): Answer = review.publish(id)
