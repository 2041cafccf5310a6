/*
 * Runs the first search page with a null cursor, then stores the returned has-more flag and cursor
 * into the caller's states.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.SearchHit

/** Runs a first-page chat-history search from the current input. */
suspend fun chatSearchRequest(
  messaging: Messaging,
  conversationId: String,
  query: MutableState<String>,
  more: MutableState<Boolean>,
  cursor: MutableState<String?>,
): List<SearchHit> {
  val result = messaging.search(conversationId, query.value, null)
  val (hits, nextMore, nextCursor) = result
  // The next-page call reads these two values to continue.
  more.value = nextMore
  cursor.value = nextCursor

  return hits
}
