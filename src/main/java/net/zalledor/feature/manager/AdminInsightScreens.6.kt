/*
 * Helpers for the admin store-reviews screen, driven by button taps. Drill helpers read the
 * current ReviewFilter from shared state, ask StoreReviews for a narrowed filter and write it
 * back. Refresh marks the screen busy, then loads in a coroutine. Prompts renders a titled card
 * with a footer caption.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.PromptsView
import net.zalledor.shared.admin.ReviewSummary
import net.zalledor.shared.admin.StarBar
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.admin.VersionBar
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

private fun storeReviewsDrillStars(reviews: StoreReviews, bar: StarBar, state: MutableState<ReviewFilter>) {
    // The new filter is derived from the current one plus the bar's stars, so drills build on the
    // existing filter.
    changeStoreReviewsFilter(state, reviews.drillStars(storeReviewsFilter(state), bar.stars))
}

private fun storeReviewsDrillVersion(reviews: StoreReviews, bar: VersionBar, state: MutableState<ReviewFilter>) {
    // Same pattern, but the whole VersionBar goes to drillVersion.
    changeStoreReviewsFilter(state, reviews.drillVersion(storeReviewsFilter(state), bar))
}

private fun storeReviewsRefresh(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    reviews: StoreReviews,
    toaster: Toaster,
    revision: MutableIntState,
    enabled: Boolean,
) {
    // The flag is set before launching, so busy shows at once rather than when the coroutine
    // starts.
    setStoreReviewsFlag(state, true)
    scope.launch {
        storeReviewsLoad(reviews, enabled, toaster, state, revision)
    }
}

@Composable
private fun Prompts(
    reviews: StoreReviews,
    strings: Strings,
    summary: ReviewSummary,
    busy: Boolean,
    set: (Boolean) -> Unit,
) {
    val prompts: PromptsView = summary.prompts
    OpsTitle(strings[K.strPromptsTitle])
    NCard {
        // The card's own scope is passed as this, along with busy and the set callback.
        promptsCardContent(strings, prompts, set, busy, this)
    }
    var str = strings[K.strPromptsFooter]
    var modifier = Modifier.padding(horizontal = T.s2, vertical = T.s1)
    var caption = TypeScale.caption
    Text(
        text = str,
        style = caption,
        color = Ink.quiet,
        modifier = modifier,
    )
}
