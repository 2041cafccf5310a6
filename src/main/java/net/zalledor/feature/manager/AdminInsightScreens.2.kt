/*
 * Shows store reviews for one filter at a time, with a summary and, when the filter is in list
 * mode, a paged list of review cards. A one-time counts fetch must finish first, and only then
 * does the keyed effect load the summary and first page. Tab changes, retries and the help action
 * all end in `reload`, which bumps a key to restart that effect. Paging runs `list` from the
 * composition's coroutine scope, and replies patch the matching loaded row.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.LocalToast
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.ReviewSummary
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** Store reviews: a summary for the selected filter, a paged review list in list mode, and a reply sheet. */
@Composable
fun StoreReviewsScreen(
    r: StoreReviews,
    s: Strings,
    platform: String?,
    stars: String?,
    back: () -> Unit,
) {
    // Seeded once from `platform` and `stars`; because it is remembered, later changes to those
    // parameters leave the active filter as it is.
    val f = remember { mutableStateOf(r.start(platform, stars)) }
    // Stays false until `takeCounts` returns, so the summary and list effect starts doing work
    // only after that call.
    val booted = remember { mutableStateOf(false) }
    val summary = remember { mutableStateOf<ReviewSummary?>(null) }
    val summaryFail = remember { mutableStateOf<Load.Failed?>(null) }
    val items = remember { mutableStateOf<List<ReviewCard>>(emptyList()) }
    val page = remember { mutableIntStateOf(0) }
    val hasNext = remember { mutableStateOf(false) }
    val listLoading = remember { mutableStateOf(false) }
    val listFail = remember { mutableStateOf<Load.Failed?>(null) }
    val nextOffset = remember { mutableStateOf<Int?>(null) }
    val keyIssuesVisible = remember { mutableStateOf(false) }
    // The review being replied to; the [ReplySheet] is shown while set.
    val replyTarget = remember { mutableStateOf<ReviewCard?>(null) }
    // Used only as an effect key. Bumping it restarts loading even when the filter is unchanged.
    val reloadKey = remember { mutableIntStateOf(0) }
    val coroutine = rememberCoroutineScope()
    val toaster = LocalToast.current

    // Loads the current page of the active filter; with [append] the rows are added to the ones already shown.
    suspend fun list(append: Boolean) {
        // `onLoadMore` reads this flag to avoid starting a second page while one is loading.
        listLoading.value = true
        listFail.value = null
        r.list(f.value, page.intValue)
            .onSuccess {
                // With 20 rows shown and a 20-row next page, appending gives 40. A non-append call
                // replaces the rows.
                items.value = if (append) items.value + it.items else it.items
                hasNext.value = it.hasNext
            }
            .onFailure { listFail.value = Load.Failed(it) }
        listLoading.value = false
    }

    // Fetch the counts once; the loaders below wait for this.
    LaunchedEffect(Unit) {
        r.takeCounts()
        booted.value = true
    }
    // A change to any key cancels the running effect, including its summary child, and starts
    // again. A tab change sets the filter and bumps the key in one event, so there is a single
    // restart.
    LaunchedEffect(f.value, reloadKey.intValue, booted.value) {
        if (!booted.value) return@LaunchedEffect
        // The summary request runs as a child coroutine, alongside the list load below, rather
        // than before it.
        launch {
            summaryFail.value = null
            // The previous summary stays on screen until a new one succeeds. Only the error is
            // cleared up front.
            r.summary(f.value)
                .onSuccess { summary.value = it }
                .onFailure { summaryFail.value = Load.Failed(it) }
        }
        // Reload the first page when the filter shows a list.
        if (f.value.listMode) list(false)
    }
    fun reload() { reloadKey.intValue += 1 }

    TabPage(
        s.get(K.strTitle),
        back,
        s,
        { KeyIssuesHelpAction(s) { nextOffset.value = null; reload() } },
    ) { tabBarState, fullscreen ->
        AppStoreReviewsTabsScreen(
            strings = s,
            summary = summary.value,
            summaryFail = summaryFail.value,
            selectedTab = f.value,
            onTabChange = { f.value = it; page.intValue = 0; nextOffset.value = null; reload() },
            areaItems = items.value,
            isLoading = listLoading.value,
            isEndReached = !hasNext.value,
            listFail = listFail.value,
            onLoadMore = {
                if (!listLoading.value && hasNext.value) {
                    // The page number is raised before the launch so that `list` reads the new
                    // page.
                    val next = page.intValue + 1
                    page.intValue = next
                    coroutine.launch { list(true) }
                }
            },
            onRetry = {
                items.value = emptyList(); page.intValue = 0; nextOffset.value = null; reload()
            },
            onReply = { replyTarget.value = it },
            onKeyIssues = { keyIssuesVisible.value = true },
            tabBarState = tabBarState,
            isFullscreen = fullscreen,
        )
    }

    // Reply sheet; on success the returned card replaces the loaded row.
    replyTarget.value?.let { source ->
        ReplySheet(
            r, s, source,
            { replyTarget.value = null },
            { updated ->
                items.value = items.value.map { if (it.id == updated.id) updated else it }
                replyTarget.value = null
            },
        )
    }
}
