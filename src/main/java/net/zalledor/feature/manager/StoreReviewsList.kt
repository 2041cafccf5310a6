/*
 * The store reviews' shared list loader: storeReviewsReloadList and storeReviewsLoadMore both
 * call it, with append false or true. A fresh load asks for page 1 and replaces the items; an
 * appended load asks for the page after the current one and adds its rows.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.ReviewFilter
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.l10n.Strings

/** Loads one page of reviews for the current filter into the list states. */
internal suspend fun storeReviewsList(
    strings: Strings, reviews: StoreReviews, page: MutableIntState,
    listLoading: MutableState<Boolean>, filter: MutableState<ReviewFilter>,
    items: MutableState<List<ReviewCard>>, hasNext: MutableState<Boolean>,
    listFail: MutableState<Load.Failed?>, append: Boolean,
) {
    val n = if (append) page.intValue + 1 else 1
    listLoading.value = true
    when (val l = load(strings) { reviews.page(filter.value, n) }) {
        is Load.Ready -> {
            items.value = if (append) items.value + l.value.rows else l.value.rows
            page.intValue = n
            hasNext.value = l.value.hasNext
            listFail.value = null
            // A fresh first page marks this filter's reviews as seen.
            if (!append) reviews.acknowledge(filter.value)
        }
        is Load.Failed -> listFail.value = l
        Load.Loading -> Unit
    }
    listLoading.value = false
}
