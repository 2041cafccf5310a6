/*
 * Fetches the first starred page, stores its more flag and next cursor in Compose state, and
 * returns the items.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.StarredItem

internal suspend fun loadStarredFirstPage(
    messaging: Messaging,
    more: MutableState<Boolean>,
    cursor: MutableState<String?>,
): List<StarredItem> {
    // A null cursor asks for the first page; if this throws, both states stay untouched.
    val (items, starredMore, pageCursor) = messaging.starred(null)
    more.value = starredMore
    cursor.value = pageCursor
    return items
}
