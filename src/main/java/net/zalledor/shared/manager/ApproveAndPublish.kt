/*
 * Advances a schedule to published by posting each remaining transition, then returns a localized
 * confirmation.
 */
package net.zalledor.shared.manager

import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K

/**
 * Runs the transition steps still needed from [state], in order: submit -> approve -> publish.
 */
internal suspend fun approveAndPublish(state: String, review: Review, id: String): String {
    // Counts steps already done: UNDER_REVIEW drops submit, posting approve then publish; other
    // states throw NotFound.
    val steps = when (state) {
        "APPROVED" -> 2
        "UNDER_REVIEW" -> 1
        "DRAFT" -> 0
        else -> throw Failure.NotFound(null)
    }
    for (action in listOf("submit", "approve", "publish").drop(steps)) {
        review.api.post("/schedules/$id/$action")
    }
    return review.s[K.approvedAndSent]
}
