/*
 * Sends the prompt setting to the store reviews service and reflects its answer in the busy, toast
 * and refresh states.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.admin.StoreReviews

/**
 * Turns review prompts on or off, shows the answer's toast and bumps the
 * refresh generation on success.
 */
internal suspend fun storeReviewsSetPrompts(
    reviews: StoreReviews, on: Boolean, toaster: Toaster,
    promptsBusy: MutableState<Boolean>, bump: MutableIntState
) {
    val answer = reviews.setPrompts(on)
    // Busy clears once the answer arrives, whether or not it succeeded.
    promptsBusy.value = false
    answer.toast?.let { toaster.show(it) }
    if (answer.ok) bump.intValue += 1
}
