/*
 * cancels the answer with this id, passing the reason text along to the review.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Review
import net.zalledor.shared.requests.Answer

suspend fun cancelAnswer(review: Review, id: String, reason: String): Answer = review.cancel(id, reason)
