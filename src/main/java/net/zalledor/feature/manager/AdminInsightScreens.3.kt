/*
 * Shows a paged list of store reviews for the current filter, with a top-bar action that syncs
 * reviews from the stores. All screen state is held in remembered Compose state. A LaunchedEffect
 * keyed on the filter loads page one, and the list's load-more callback appends later pages
 * through the same loader. A sync shows any toast its answer carries and refreshes counts when it
 * succeeds. While a sync is pending, the refresh icon is replaced by a syncing caption.
 */
package net.zalledor.feature.manager

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import net.zalledor.design.BarIcon
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.ReviewFilter
import net.zalledor.shared.admin.ReviewSummary
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// ────────────────────────────────────────────────────────────────────────────────
// Store reviews
// ────────────────────────────────────────────────────────────────────────────────
@Composable
fun StoreReviewsScreen(
    strings: Strings,
    reviews: StoreReviews,
    toaster: Toaster,
    onBack: () -> Unit,
) {
    var filter by remember { mutableStateOf<ReviewFilter>(ReviewFilter.All) }
    var expanded by remember { mutableStateOf(false) }
    var summary by remember { mutableStateOf<ReviewSummary?>(null) }
    var summaryFailure by remember { mutableStateOf<Load.Failed?>(null) }
    var rows by remember { mutableStateOf<List<ReviewCard>>(emptyList()) }
    // Holds the last page loaded, counted from 1, and stays 0 until the first load succeeds.
    var pageAt by remember { mutableIntStateOf(0) }
    var hasNext by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var loadFailure by remember { mutableStateOf<Load.Failed?>(null) }
    // Stays non-null for as long as a sync runs, which is what switches the bar action.
    var pending by remember { mutableStateOf<String?>(null) }
    var sheetOpen by remember { mutableStateOf(false) }
    var opened by remember { mutableStateOf<ReviewCard?>(null) }
    var bump by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Loads the first page, or the next one when [more] is set.
    suspend fun list(more: Boolean) {
        // With pageAt at 2, a load-more asks for page 3, while any fresh load always asks for page
        // 1.
        val n = if (more) pageAt + 1 else 1
        // Only fresh loads raise the loading flag, but every call clears it at the end.
        if (!more) loading = true
        when (val l = load(strings) { reviews.page(filter, n) }) {
            is Load.Ready -> {
                // Appending keeps earlier pages, while a fresh load replaces them; for example, 20
                // rows plus a 20-row page gives 40.
                rows = if (more) rows + l.value.rows else l.value.rows
                pageAt = n
                hasNext = l.value.hasNext
                loadFailure = null
                // A fresh first page marks this filter's reviews as seen.
                if (!more) reviews.acknowledge(filter)
            }
            is Load.Failed -> loadFailure = l
            Load.Loading -> Unit
        }
        loading = false
    }

    fun change(next: ReviewFilter) {
        filter = next
    }

    fun sync(store: String?) {
        // A null store means all stores, so "all" stands in to keep pending non-null.
        pending = store ?: "all"
        scope.launch {
            val answer = reviews.sync(store)
            answer.toast?.let { toaster.show(it) }
            if (answer.ok) {
                reviews.takeCounts()
                bump++
            }
            // Runs whether or not the sync succeeded, so the refresh icon always comes back.
            pending = null
        }
    }

    // Runs on first composition and again on every filter change or successful sync, cancelling
    // any load still in flight.
    LaunchedEffect(filter, bump) { list(false) }

    TabPage(
        title = strings.get(K.strReviews),
        onBack = onBack,
        actions = {
            if (pending == null) {
                BarIcon(NIcons.Refresh, strings.get(K.strSyncNow), onClick = { sync(null) })
            } else {
                Text(
                    strings.get(K.strSyncing),
                    color = Ink.secondary,
                    style = TypeScale.caption,
                )
            }
        },
    ) {
        ReviewsList(
            strings = strings,
            reviews = rows,
            hasNext = hasNext,
            onLoadMore = { scope.launch { list(true) } },
        )
    }
}
