/*
 * submits the answer with this id through the review and returns the resulting answer.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Review
import net.zalledor.shared.requests.Answer

suspend fun submitAnswer(review: Review, id: String): Answer = review.submit(id)
