/*
 * Scrolls the pager to the requested page, capped at the last index of the staged list so it never
 * targets a page past its end.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import net.zalledor.shared.messaging.OutgoingFile

suspend fun scrollToStagedPage(
    pager: PagerState,
    at: Int,
    left: MutableState<List<OutgoingFile>>,
) {
    pager.scrollToPage(
        at.coerceAtMost(left.value.lastIndex),
    )
}
