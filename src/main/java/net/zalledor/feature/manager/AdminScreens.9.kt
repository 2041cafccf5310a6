/*
 * Shows a paged list inside a tab and loads its pages. Paged is the tab page of such a list: it
 * holds the rows, page, has-next, loading and failure state (rebuilt when its key changes), loads
 * the first page whenever the key or the header's reload counter changes, and appends pages on
 * load-more. pagedTabContent draws one of three states:
 * a loading skeleton, a full error view, or the items with an inline error and a load-more button.
 * pagedGo fetches a page and writes the result into MutableState holders that the caller owns and
 * both functions share. Here, reloads are only requested by incrementing retries, and pagedGo is
 * called here only to append.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Fetches the first page, or the page after the current one when [append] is set,
 * and clears both loading flags once the request has finished.
 */
internal suspend fun <R> pagedGo(
    strings: Strings,
    pagedPage: MutableIntState,
    fetch: suspend (Int) -> Pair<List<R>, Boolean>,
    pagedItems: MutableState<List<R>>,
    pagedHasMore: MutableState<Boolean>,
    pagedFailure: MutableState<Load.Failed?>,
    pagedLoading: MutableState<Boolean>,
    pagedLoadMore: MutableState<Boolean>,
    append: Boolean
) {
    // For example, with page 2 loaded, appending requests page 3, while a non-append call always
    // restarts at page 1.
    val target = if (append) pagedPage.intValue + 1 else 1
    // An append whose rows were replaced by a first-page load meanwhile is dropped.
    val before = pagedItems.value
    when (val result = load(strings) { fetch(target) }) {
        is Load.Ready -> if (!append || pagedItems.value === before) {
            // An append concatenates the new rows onto the existing ones, and a first-page load
            // replaces them.
            pagedItems.value = if (append) pagedItems.value + result.value.first else result.value.first
            // The page number advances only on success, so after a failure the next append asks
            // for the same page again.
            pagedPage.intValue = target
            pagedHasMore.value = result.value.second
            pagedFailure.value = null
        }
        is Load.Failed -> if (!append || pagedItems.value === before) pagedFailure.value = result
        // This branch changes no state, but both flags below are still cleared.
        Load.Loading -> Unit
    }
    // Both flags are reset whatever the outcome, so the skeleton goes away and the load-more
    // button is re-enabled even after a failure.
    pagedLoading.value = false
    pagedLoadMore.value = false
}

@Composable
internal fun <R> ColumnScope.pagedTabContent(
    generation: Int,
    header: @Composable ColumnScope.(() -> Unit) -> Unit,
    body: @Composable ColumnScope.(List<R>) -> Unit,
    strings: Strings,
    scope: CoroutineScope,
    pagedPage: MutableIntState,
    fetch: suspend (Int) -> Pair<List<R>, Boolean>,
    pagedItems: MutableState<List<R>>,
    pagedHasMore: MutableState<Boolean>,
    pagedFailure: MutableState<Load.Failed?>,
    pagedLoading: MutableState<Boolean>,
    retries: MutableIntState,
    pagedLoadMore: MutableState<Boolean>
) {
    // Bumping the retry counter triggers a fresh load.
    LaunchedEffect(generation) {
        retries.intValue += 1
    }
    header(remember { { retries.intValue += 1 } })
    val failure = pagedFailure.value
    if (pagedLoading.value) {
        LoadingSkeleton(3, 96)
    } else if (failure != null && pagedItems.value.isEmpty()) {
        Failed(failure, strings, remember { { retries.intValue += 1 } })
    } else {
        body(pagedItems.value)
        if (pagedItems.value.isNotEmpty()) {
            if (failure != null) {
                Spacer(Modifier.height(T.s2))
                Text(failure.text, Modifier.fillMaxWidth(), color = Ink.bad, style = TypeScale.caption)
            }
            if (pagedHasMore.value) {
                Spacer(Modifier.height(T.s3))
                // The click handler is rebuilt only when one of the listed inputs changes.
                val loadMore = remember(
                    scope, pagedPage, strings, fetch, pagedItems, pagedHasMore, pagedFailure, pagedLoading
                ) {
                    {
                        // This is set before launching, so the button disables on the next
                        // recomposition and a second tap cannot start a duplicate append.
                        pagedLoadMore.value = true
                        scope.launch {
                            pagedGo(
                                strings, pagedPage, fetch, pagedItems, pagedHasMore, pagedFailure,
                                pagedLoading, pagedLoadMore, true
                            )
                        }
                        Unit
                    }
                }
                TonalButton(loadMore, Modifier.fillMaxWidth(), !pagedLoadMore.value) {
                    Text(strings[K.adminLoadMore], style = TypeScale.label)
                }
            }
        }
    }
}

/**
 * fetch takes a one-based page index and returns that page's rows plus whether another page
 * follows.
 */
@Composable
fun <R> Paged(
    title: String, s: Strings, back: (() -> Unit)?, key: Any?,
    fetch: suspend (Int) -> Pair<List<R>, Boolean>,
    actions: (@Composable RowScope.() -> Unit)? = {},
    header: (@Composable ColumnScope.(() -> Unit) -> Unit)? = {},
    rows: @Composable ColumnScope.(List<R>) -> Unit,
) {
    val items = remember(key) { mutableStateOf(emptyList<R>()) }
    val page = remember(key) {
        mutableIntStateOf(0)
    }
    val more = remember(key) { mutableStateOf(false) }
    // Starts true so the first frame shows loading before the effect has fetched anything.
    val loading = remember(key) { mutableStateOf(true) }
    // Unlike its neighbours it has no key, so a key change keeps its current value.
    val failedAppend = remember { mutableStateOf(false) }
    val failure = remember(key) {
        mutableStateOf(null as Load.Failed?)
    }
    /** bumped by the header's callback → a full reload from the first page */
    val reloadTick = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // a key change or a header-triggered bump reloads from the first page
    LaunchedEffect(key, reloadTick.intValue) {
        pagedGo(
            strings = s,
            pagedPage = page,
            fetch = fetch,
            pagedItems = items,
            pagedHasMore = more,
            pagedFailure = failure,
            pagedLoading = loading,
            pagedLoadMore = failedAppend,
            append = false,
        )
    }
    TabPage(
        title,
        back,
        s,
        actions ?: {},
    ) { generation, _ ->
        // The page's refresh key and the header's callback both bump reloadTick, which reloads
        // from the first page; load-more appends through the same pagedGo.
        pagedTabContent(
            generation, header ?: {}, rows, s, scope, page, fetch, items, more, failure, loading,
            reloadTick, failedAppend,
        )
    }
}
