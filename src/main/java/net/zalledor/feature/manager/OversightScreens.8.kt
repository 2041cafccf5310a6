/*
 * Shows the audit tab: a row of filter chips above a server-paged list of audit events.
 * AuditScreen keeps every piece of state in remembered holders and runs a first-page load whenever
 * the filters or the reload counter change. auditScreenBody draws that state and picks one of four
 * views: loading, failure, empty, or the event cards. The body's load-more button calls
 * loadNextAuditPage, which adds the next page to the same rows, page and pageHasNext holders.
 * Pull-to-refresh and retry only bump the counter, so the effect alone starts every fresh load.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.Toaster
import net.zalledor.design.pagePadding
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.AuditAction
import net.zalledor.shared.manager.AuditFilters
import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.manager.Ward

/**
 * Lets the boolean holders loading, busy and pageHasNext be written as loading.set(true).
 */
private fun MutableState<Boolean>.set(value: Boolean) { this.value = value }

/** Audit tab — filter row plus a server-paged event list with explicit
 * load-more and pull-to-refresh. */
@Composable
internal fun AuditScreen(
    strings: Strings,
    oversight: Oversight,
    wards: List<Ward>,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    val toaster = Toaster.current
    // Only a change in this counter matters, because it is a key of the first-page effect. Bumping
    // it from 3 to 4 restarts the load even when the filters have not changed.
    val reloadPage: MutableIntState = remember { mutableIntStateOf(0) }
    val refreshing: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Zero-based index of the last page added to rows. The effect resets it to 0, and load-more
    // requests the page after it.
    val page: MutableIntState = remember { mutableIntStateOf(0) }

    val filters: MutableState<AuditFilters> = remember { mutableStateOf(AuditFilters()) }
    // Starts as Loading and is only passed to the chip row.
    val rowSelection: MutableState<Load<List<AuditAction>>> = remember {
        mutableStateOf(Load.Loading)
    }
    val search: MutableState<String> = remember { mutableStateOf("") }
    // Rows gathered from every page loaded so far, combined through oversight.merge, and shown in
    // the order it returns.
    val rows: MutableState<List<JsonObject>> = remember { mutableStateOf(emptyList()) }
    val pageHasNext: MutableState<Boolean> = remember { mutableStateOf(false) }
    val loading: MutableState<Boolean> = remember { mutableStateOf(false) }
    // True while a load-more request is in flight. It disables the load-more button.
    val busy: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Set only by the first-page load. A failed load-more shows a toast instead, so rows already
    // on screen stay visible.
    val failure: MutableState<Load.Failed?> = remember { mutableStateOf(null) }

    // Reloads the first page whenever the filters change or a refresh/retry bumps the reload key.
    LaunchedEffect(filters.value, reloadPage.intValue) {
        // The refresh indicator goes away as soon as the effect restarts, and the loading
        // placeholder takes its place.
        setRefreshing(refreshing, false)
        setPage(page, 0)
        loading.set(true)
        failure.value = null
        // Rows and hasNext are cleared before the request, so rows from the old filters never
        // appear under the new ones.
        setRows(rows, emptyList())
        pageHasNext.set(false)
        try {
            // If the filters change during this call, Compose cancels this coroutine and starts a
            // new one, so a stale first page never lands.
            val first = oversight.auditPage(filters.value, 0)
            setRows(rows, oversight.merge(emptyList(), first.rows))
            pageHasNext.set(first.hasNext)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            failure.value = Load.Failed(e)
        }
        // Reached after both success and failure, but not after cancellation.
        loading.set(false)
    }

    Scaffold(modifier = modifier) { padding ->
        auditScreenBody(
            strings = strings,
            oversight = oversight,
            wards = wards,
            scope = scope,
            toaster = toaster,
            refreshing = refreshing,
            page = page,
            filters = filters,
            rowSelection = rowSelection,
            search = search,
            pageHasNext = pageHasNext,
            reloadPage = reloadPage,
            failure = failure,
            loading = loading,
            rows = rows,
            busy = busy,
            padding = padding,
        )
    }
}

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setRefreshPage(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setRows(state: MutableState<List<JsonObject>>, value: List<JsonObject>) {
    state.value = value
}

private fun setPage(state: MutableIntState, value: Int) {
    state.intValue = value
}

/** Loads the page after the current one and appends its rows; the result is
 * dropped if the filters changed while the request was in flight. */
private fun loadNextAuditPage(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    filters: MutableState<AuditFilters>,
    oversight: Oversight,
    toaster: Toaster,
    strings: Strings,
    page: MutableIntState,
    rows: MutableState<List<JsonObject>>,
    pageHasNext: MutableState<Boolean>,
) {
    busy.set(true)
    // The filters are captured at click time and compared after the request. The scope comes from
    // rememberCoroutineScope, so a filter change does not cancel this request.
    val requested = filters.value
    scope.launch {
        try {
            // page is read when the request starts. For example, after pages 0 and 1 are loaded,
            // page is 1 and page 2 is requested.
            val next = oversight.auditPage(requested, page.intValue + 1)
            // If the filters changed meanwhile, the effect has already reset rows and page, so
            // adding this page would mix result sets. In that case the page is dropped.
            if (requested == filters.value) {
                setRows(rows, oversight.merge(rows.value, next.rows))
                // page moves forward only after the rows have landed, so a failed request can be
                // retried for the same page.
                setPage(page, page.intValue + 1)
                pageHasNext.set(next.hasNext)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The toast is skipped when the filters changed, since the error belongs to a list
            // that is no longer shown.
            if (requested == filters.value) toaster.show(failureText(e, strings))
        }
        // Cleared after success, failure or a dropped result alike, so the button is enabled
        // again.
        busy.set(false)
    }
}

/** Audit-screen body. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun auditScreenBody(
    strings: Strings,
    oversight: Oversight,
    wards: List<Ward>,
    scope: CoroutineScope,
    toaster: Toaster,
    refreshing: MutableState<Boolean>,
    page: MutableIntState,
    filters: MutableState<AuditFilters>,
    rowSelection: MutableState<Load<List<AuditAction>>>,
    search: MutableState<String>,
    pageHasNext: MutableState<Boolean>,
    reloadPage: MutableIntState,
    failure: MutableState<Load.Failed?>,
    loading: MutableState<Boolean>,
    rows: MutableState<List<JsonObject>>,
    busy: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // Pull-to-refresh bumps the reload key, which restarts the first-page load.
    val onRefresh = remember {
        {
            // The indicator stays on until the restarted effect clears it. The lambda is
            // remembered without keys because the holders it captures are stable across
            // recompositions.
            setRefreshing(refreshing, value = true)
            // Changing the effect key restarts the first-page load.
            setRefreshPage(reloadPage, reloadPage.intValue + 1)
        }
    }
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = onRefresh,
        modifier = Modifier.padding(padding).fillMaxSize(),
    ) {
        val gutter = pagePadding(T.gutter, T.s4)
        val arrangement = Arrangement.spacedBy(T.s3)
        LazyColumn(
            modifier = Modifier,
            contentPadding = gutter,
            verticalArrangement = arrangement,
            content = {
                item(
                    content = {
                        FlowRow(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.spacedBy(T.s2),
                            verticalArrangement = Arrangement.spacedBy(T.s2),
                            content = auditChipFlowRowLambda(oversight, filters, rowSelection, strings, wards, search),
                        )
                    },
                )

                val currentFailure = failure.value
                when {
                    // Checked in order: loading, then failure, then empty, then cards. The effect
                    // clears failure before it sets loading, so an old error never appears during
                    // a reload.
                    loading.value -> {
                        item(content = { auditLoadingPlaceholder() })
                    }

                    currentFailure != null -> {
                        item(content = { auditFailedItem(failure = currentFailure, strings = strings, reloadPage = reloadPage) })
                    }

                    // Reached only after a successful load that returned no rows.
                    rows.value.isEmpty() -> {
                        item(content = { auditEmptyItem(strings = strings, filters = filters) })
                    }

                    else -> {
                        // Cards are rebuilt from rows and the current filters on each
                        // recomposition. Their ids are used as lazy keys and must be unique within
                        // the list.
                        val cards = oversight.auditCards(rows.value, filters.value)
                        items(
                            cards,
                            key = { it.id },
                            itemContent = auditCardListItemLambda(
                                strings = strings,
                                filters = filters,
                            ),
                        )

                        // The button appears only when the most recently loaded page reported
                        // hasNext.
                        if (pageHasNext.value) {
                            item {
                                val onLoadMore = remember(scope, oversight, toaster, strings) {
                                    {
                                        loadNextAuditPage(scope, busy, filters, oversight, toaster, strings, page, rows, pageHasNext)
                                    }
                                }
                                // Disabled while busy, so a second tap cannot request the same
                                // page twice.
                                TonalButton(
                                    onClick = onLoadMore,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy.value,
                                    content = { auditLoadMoreLabel(strings = strings, busy = busy) },
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}
