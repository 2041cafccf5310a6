/*
 * Fetches the summary for the filter current at call time and writes the outcome into Compose
 * states the UI reads.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.admin.ReviewFilter
import net.zalledor.shared.admin.ReviewSummary
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.l10n.Strings

/**
 * Loads the summary for the current filter; a success clears any earlier failure.
 */
internal suspend fun storeReviewsLoadSummary(
    strings: Strings, reviews: StoreReviews,
    filter: MutableState<ReviewFilter>, summary: MutableState<ReviewSummary?>,
    summaryFail: MutableState<Load.Failed?>
) {
    // A failure keeps the earlier summary on screen, and other Load states touch neither state.
    when (val loaded = load(strings) { reviews.summary(filter.value) }) {
        is Load.Ready -> { summary.value = loaded.value; summaryFail.value = null }
        is Load.Failed -> summaryFail.value = loaded
        else -> Unit
    }
}
