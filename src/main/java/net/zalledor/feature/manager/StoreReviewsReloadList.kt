/*
 * Starts the review list over through the shared list loader, handing it the page, loading,
 * filter, items, paging and failure states it reads and updates.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.ReviewFilter
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.l10n.Strings

/**
 * Reloads the review list, replacing the loaded items.
 */
internal suspend fun storeReviewsReloadList(
    strings: Strings, reviews: StoreReviews, page: MutableIntState,
    listLoading: MutableState<Boolean>, filter: MutableState<ReviewFilter>,
    items: MutableState<List<ReviewCard>>, hasNext: MutableState<Boolean>,
    listFail: MutableState<Load.Failed?>
) {
    // Passing append = false is the only difference from storeReviewsLoadMore.
    storeReviewsList(
        strings, reviews, page, listLoading, filter,
        items, hasNext, listFail, append = false
    )
}
