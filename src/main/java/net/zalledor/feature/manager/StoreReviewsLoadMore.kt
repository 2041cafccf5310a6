/*
 * Requests the following page of reviews through the shared list loader, which uses the same page,
 * loading, items, paging and failure states as storeReviewsReloadList.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.ReviewFilter
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.l10n.Strings

/**
 * Loads the next page of reviews, appending to the loaded items.
 */
internal suspend fun storeReviewsLoadMore(
    strings: Strings, reviews: StoreReviews,
    page: MutableIntState, listLoading: MutableState<Boolean>,
    filter: MutableState<ReviewFilter>, items: MutableState<List<ReviewCard>>,
    hasNext: MutableState<Boolean>, listFail: MutableState<Load.Failed?>
) {
    // Passing append = true is all that separates this call from a reload.
    storeReviewsList(
        strings, reviews, page, listLoading, filter,
        items, hasNext, listFail, append = true
    )
}
