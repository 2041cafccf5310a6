/*
 * Suspends while animating a pager from its current page to the next one.
 */
package net.zalledor.feature.auth

import androidx.compose.foundation.pager.PagerState

/** Advances a step pager by one page. */
internal suspend fun PagerState.scrollToNextPage() {
    animateScrollToPage(currentPage + 1)
}
