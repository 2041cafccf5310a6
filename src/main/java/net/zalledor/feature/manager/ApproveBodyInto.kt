/*
 * fetches approval text and stores it in compose state so readers of it recompose.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.Review
import net.zalledor.shared.manager.ReviewView

// loads the approval body for the view's department and writes it into the body state.
suspend fun approveBodyInto(review: Review, id: String, view: ReviewView, state: MutableState<String>) {
    // assigned only after the suspend call returns, so a throw leaves the old body in place.
    state.value = review.approveBody(id, view.departmentId)
}
