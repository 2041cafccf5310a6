/*
 * Sends the reply text through StoreReviews and applies the answer to Compose state and the
 * caller's callback.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.StoreReviews

// Publish the reply for the open card. Clears the busy flag, toasts the answer's message if
// any, and hands the updated card to onDone when the client returned one.
suspend fun submitReply(
    reviews: StoreReviews,
    card: ReviewCard,
    toast: Toaster,
    onDone: (ReviewCard) -> Unit,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // reply yields a pair: an answer with an optional toast, and the updated card or null.
    val (answer, updated) = reviews.reply(card, text.value)
    busy.value = false
    val message = answer.toast
    if (message != null) {
        toast.show(message)
    }
    // When the card is null, onDone is not called.
    if (updated != null) {
        onDone(updated)
    }
}
