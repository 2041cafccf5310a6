/*
 * Shows a department's requests as a pull-to-refresh list with a filter switch, and draws the
 * loading, error and empty states from the HeadRequests model. The chosen filter survives
 * recreation. Pulling raises refreshKey, which gives every row a new key. An effect clears the
 * refresh flag and marks the filter as loaded once loadState leaves Loading. With no department,
 * only the header and a forbidden notice are shown.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.EmptyState
import net.zalledor.design.NScreen
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.pagePadding
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.requests.InboxFilter

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HeadRequestsScreen(
    requests: HeadRequests,
    strings: Strings,
    header: @Composable () -> Unit,
    open: (String) -> Unit,
) {
    val dept = requests.dept
    // Saved across configuration changes, and starts at Progress.
    var filter by rememberSaveable { mutableStateOf(InboxFilter.Progress) }
    // Reset whenever the selected filter changes.
    var loadedForFilter by remember(filter) { mutableStateOf(false) }
    // Part of every row key, so a pull drops and rebuilds each row's composition state.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Set by the pull gesture, and cleared only by the effect below once loadState is not Loading.
    var refreshing by remember { mutableStateOf(false) }
    NScreen(title = strings.get(K.inboxTitle)) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                refreshing = true
                refreshKey++
            },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            LazyColumn(
                contentPadding = pagePadding(horizontal = T.gutter, vertical = T.s4),
                verticalArrangement = Arrangement.spacedBy(T.s3),
            ) {
                item { header() }
                // A null department skips the filter, the rows and the paging trigger.
                if (dept == null) {
                    item { Forbidden(strings) }
                } else {
                    // Pairs each filter with its label, and a pick resets loadedForFilter through
                    // its remember key.
                    item { Segmented(InboxFilter.entries.map { it to requests.filterLabel(it) }, filter, onSelect = { picked ->
                        filter = picked
                    }) }

                    item {
                        // Reruns on each loadState change, so both a success and an Error end the
                        // refresh spinner.
                        LaunchedEffect(requests.loadState) {
                            if (requests.loadState !is LoadState.Loading) {
                                refreshing = false
                                loadedForFilter = true
                            }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(T.s3)) {
                            requests.visible.forEachIndexed { index, r ->
                                key("$filter $dept $refreshKey ${requests.localKey(r)}") {
                                    DeptRequestRow(r, strings, Modifier.fillMaxWidth(), onClick = { open(r.requestId) })
                                }
                                // Fires only on the last visible row and only after this filter
                                // has loaded once, so with 20 visible rows it runs at index 19.
                                if (loadedForFilter && index == requests.visible.size - 1) pageAppended(requests)
                            }
                            if (requests.loadState is LoadState.Loading) {
                                BusyIndicator(strings.get(K.commonLoading), Modifier.fillMaxWidth().padding(T.s3), maxWidth = 64.dp)
                            }
                            // An error with no items shows a full retry state that calls
                            // load(true), while an error with items shows a notice below the kept
                            // rows.
                            if (requests.loadState is LoadState.Error && requests.items.isEmpty()) {
                                ErrorState((requests.loadState as LoadState.Error).message, strings.get(K.commonTryAgain), onRetry = { requests.load(true) }, modifier = Modifier.fillMaxWidth())
                            } else if (requests.loadState is LoadState.Error) {
                                Notice((requests.loadState as LoadState.Error).message, Modifier.fillMaxWidth())
                            } else if (requests.exhausted && loadedForFilter && requests.visible.isEmpty()) {
                                EmptyState(
                                    title = strings.get(K.inboxEmptyTitle),
                                    body = strings.get(K.inboxEmptyBody),
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
