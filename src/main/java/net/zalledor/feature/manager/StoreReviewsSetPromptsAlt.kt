/*
 * Applies the prompt setting through the store reviews service, then updates the busy, toast and
 * refresh states from its answer.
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
internal suspend fun storeReviewsSetPromptsAlt(
    reviews: StoreReviews, on: Boolean, toaster: Toaster,
    promptsBusy: MutableState<Boolean>, bump: MutableIntState
) {
    val answer = reviews.setPrompts(on)
    promptsBusy.value = false
    answer.toast?.let { toaster.show(it) }
    // Only a successful answer moves the refresh counter, and a null toast shows nothing.
    if (answer.ok) bump.intValue += 1
}
