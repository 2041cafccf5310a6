/*
 * approves and publishes an answer in one step, handing the review the view's current state.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Review
import net.zalledor.shared.manager.ReviewView
import net.zalledor.shared.requests.Answer

suspend fun approveAndPublishAnswer(review: Review, id: String, view: ReviewView): Answer =
    review.approveAndPublish(id, view.state)
