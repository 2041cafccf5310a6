/*
 * sends the answer with this id back, attaching the reply text for the review.
 */
package net.zalledor.feature.manager

import net.zalledor.shared.manager.Review
import net.zalledor.shared.requests.Answer

suspend fun sendBackAnswer(review: Review, id: String, reply: String): Answer = review.sendBack(id, reply)
