/*
 * Extends an already loaded starred list by one page from the stored cursor, and reports failures
 * as a toast.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.StarredItem

// "Load more": appends the next page to the already loaded items and
// stores the new paging state.
internal suspend fun appendStarredPage(
    messaging: Messaging,
    starredCursor: MutableState<String?>,
    items: Load<List<StarredItem>>,
    starredData: MutableState<Load<List<StarredItem>>>,
    starredMore: MutableState<Boolean>,
    toaster: Toaster,
) {
    // The cursor is read once, before the suspending call, so the request uses the value current
    // at that moment.
    val cursor = starredCursor.value
    // The items must already be Load.Ready; for example, 20 loaded plus 10 fetched gives 30. A
    // failure writes no state.
    runCatching { messaging.starred(cursor) }
        .onSuccess { (more, moreAvailable, nextCursor) ->
            starredData.value = Load.Ready((items as Load.Ready).value + more)
            starredMore.value = moreAvailable
            starredCursor.value = nextCursor
        }
        .onFailure { toaster.show(failureText(it, messaging.s)) }
}
