/*
 * Shows a paged list inside a tab page, loading rows through the caller's suspend fetch and
 * holding the rows, page index, has-next flag, loading flag and first-page failure in Compose
 * state that is rebuilt when key changes. All loading goes through pagedGo. A launched effect
 * loads page zero whenever key or the header's reload counter changes. The list's reload,
 * load-more and retry callbacks launch the same function in a remembered scope, and load-more and
 * retry ask for the next page.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import net.zalledor.shared.l10n.Strings

/**
 * fetch takes a zero-based page index and returns that page's rows plus whether another page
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
            s = s,
            pg = page,
            fetch = fetch,
            items = items,
            more = more,
            failure = failure,
            loading = loading,
            failedAppend = failedAppend,
            append = false,
        )
    }
    TabPage(
        title,
        back,
        s,
        actions,
    ) { _, _ ->
        if (header != null) header { reloadTick.intValue += 1 }
        PagedList(
            s = s,
            items = items.value,
            loading = loading.value,
            appending = more.value,
            failedAppend = failedAppend.value,
            retryAppend = {
                scope.launch {
                    pagedGo(
                        s = s,
                        pg = page,
                        fetch = fetch,
                        items = items,
                        more = more,
                        failure = failure,
                        loading = loading,
                        failedAppend = failedAppend,
                        append = true,
                    )
                }
            },
            error = failure.value,
            onReload = {
                scope.launch {
                    pagedGo(
                        s = s,
                        pg = page,
                        fetch = fetch,
                        items = items,
                        more = more,
                        failure = failure,
                        loading = loading,
                        failedAppend = failedAppend,
                        append = false,
                    )
                }
            },
            loadMore = {
                scope.launch {
                    pagedGo(
                        s = s,
                        pg = page,
                        fetch = fetch,
                        items = items,
                        more = more,
                        failure = failure,
                        loading = loading,
                        failedAppend = failedAppend,
                        append = true,
                    )
                }
            },
            body = rows,
        )
    }
}

/** Fetches the first page, or the next one when [append] is set. */
private suspend fun <R> pagedGo(
    s: Strings,
    pg: MutableIntState,
    fetch: suspend (Int) -> Pair<List<R>, Boolean>,
    items: MutableState<List<R>>,
    more: MutableState<Boolean>,
    failure: MutableState<Load.Failed?>,
    loading: MutableState<Boolean>,
    failedAppend: MutableState<Boolean>,
    append: Boolean,
) {
    // With pg at 2, an append fetches page 3, while a reload always fetches page 0.
    val nextPage = if (append) pg.intValue + 1 else 0
    try {
        val (rows, hasNext) = fetch(nextPage)
        // The page index is stored only after fetch returns, so a failed append leaves it
        // unchanged and a retry asks for the same page again.
        pg.intValue = nextPage
        items.value = if (append) items.value + rows else rows
        more.value = hasNext
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failed append keeps the rows already shown and only flags the append, while a failed
        // first page sets failure with a message from s.
        if (append) failedAppend.value = true
        else failure.value = Load.Failed(s.message(e), true)
    }
    // Reached after both success and ordinary failure, so the loading indicator clears either way.
    loading.value = false
}
