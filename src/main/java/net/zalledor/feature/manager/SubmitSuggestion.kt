/*
 * Asks StoreReviews for a suggested reply from the sheet's text and target, then writes the
 * outcome back into Compose state.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.admin.Suggestion

// Ask for a suggested reply for the open card, store it in the sheet and toast any message.
suspend fun submitSuggestion(
    reviews: StoreReviews,
    card: ReviewCard,
    toast: Toaster,
    text: MutableState<String>,
    target: MutableState<String>,
    suggesting: MutableState<Boolean>,
    suggestion: MutableState<Suggestion?>,
) {
    val (result, message) = reviews.suggest(card, text.value, target.value)
    suggesting.value = false
    // A null result replaces any earlier suggestion.
    suggestion.value = result
    // The message is shown even when a suggestion came back.
    if (message != null) {
        toast.show(message)
    }
}
