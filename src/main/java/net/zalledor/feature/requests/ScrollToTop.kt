/*
 * Wraps a lazy list state so a coroutine can run the animated scroll.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the list back to its first item.
 */
private class ScrollToTop(
    private val list: LazyListState,
) {
    suspend fun run() {
        // Suspends until the animation ends.
        list.animateScrollToItem(0)
    }
}
