/*
 * Fetches the next page of a conversation's shared media and appends it to the list already
 * loaded, or shows a toast if the fetch fails.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.SharedItem
import net.zalledor.shared.messaging.sharedMedia

internal suspend fun loadSharedMediaPage(
    messaging: Messaging,
    conversationId: String,
    docs: MutableState<Boolean>,
    next: MutableState<String?>,
    st: Load<List<SharedItem>>,
    items: MutableState<Load<List<SharedItem>>>,
    toast: Toaster,
) {
    val v =
        runCatching { messaging.sharedMedia(conversationId, docs.value, next.value) }
    v.onSuccess { p ->
        items.value = Load.Ready((st as Load.Ready).value + p.items)
        // Stores the returned cursor so the following call asks for the page after this one.
        next.value = p.next
    }
    // On failure, items and next are left unchanged.
    v.exceptionOrNull()?.let { e -> toast.show(failureText(e, messaging.s)) }
}
