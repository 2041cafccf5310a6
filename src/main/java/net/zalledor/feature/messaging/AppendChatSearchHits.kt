/*
 * Fetches the next search page from the stored cursor, then appends those hits to the loaded list
 * and updates the has-more flag and cursor. When the search throws, none of the three states
 * change and the failure is shown as a toast.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState
import kotlin.coroutines.cancellation.CancellationException
import net.zalledor.design.Toaster
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.SearchHit

/** Appends one next-page result set, leaving the loaded hits unchanged and toasting when paging fails. */
@Suppress("LongParameterList")
suspend fun appendChatSearchHits(
  messaging: Messaging,
  conversationId: String,
  query: MutableState<String>,
  cursor: MutableState<String?>,
  h: Load<List<SearchHit>>,
  hits: MutableState<Load<List<SearchHit>>>,
  more: MutableState<Boolean>,
  toaster: Toaster,
) {
  val result = runCatching { messaging.search(conversationId, query.value, cursor.value) }
  result.exceptionOrNull()?.let { if (it is CancellationException) throw it; toaster.show(failureText(it, messaging.s)) }
  if (result.isSuccess) {
    val (pageHits, nextMore, nextCursor) = result.getOrThrow()
    // The new list is built from h, not from hits.value. The cast requires h to be Load.Ready and
    // throws for any other state.
    hits.value = Load.Ready((h as Load.Ready).value + pageHits)
    more.value = nextMore
    cursor.value = nextCursor
  }
}
