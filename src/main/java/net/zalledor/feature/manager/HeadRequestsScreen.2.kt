/*
 * Adds a lazy-list item that loads head requests for a key and filter and shows them as cards.
 * Loading shows a skeleton, failure shows a retry, and success shows the list or an empty state.
 * The caller owns the filter, retry counter, total and show-all state, and this code reads and
 * writes them.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector
import net.zalledor.design.EmptyState
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRequestRow
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.requests.InboxFilter

// Loads the head requests for the current filter and lists them; outside the Progress
// filter only the first 30 rows are shown until the user asks for the older ones.
private fun LazyListScope.headRequestsItem(
    strings: Strings,
    key: String,
    requests: HeadRequests,
    filter: MutableState<InboxFilter>,
    retry: MutableIntState,
    total: MutableState<Int>,
    showAll: MutableState<Boolean>,
    open: (String) -> Unit,
) = item {
    val f = filter.value
    val r = retry.intValue
    // The retry count and filter are passed as arguments, so bumping the counter or changing the
    // filter can start a new load.
    val load = rememberLoad(strings, r, key, f) {
        requests.fetch(key, filter.value)
    }
    // Runs again for each new load result and copies the loaded row count into the caller's total.
    LaunchedEffect(load) {
        if (load is Load.Ready) total.value = load.value.size
    }
    when (val l = load) {
        Load.Loading -> LoadingSkeleton(3, 96)
        is Load.Failed -> Failed(l, strings) { retry.intValue = retry.intValue + 1 }
        is Load.Ready -> {
            if (l.value.isEmpty()) {
                EmptyState(title = requests.emptyLine(f), calm = f == InboxFilter.Progress, icon = NIcons.check)
            } else {
                // With 45 rows outside Progress and showAll false, the first 30 show with a button
                // below them. Tapping it sets showAll and all 45 appear.
                val expanded = f == InboxFilter.Progress || showAll.value
                Column(verticalArrangement = Arrangement.spacedBy(T.s3)) {
                    val visible = if (expanded) l.value else l.value.take(30)
                    visible.forEach { row -> RequestRow(requests, row, open) }
                    if (!expanded && l.value.size > 30) {
                        TextButton(onClick = { showAll.value = true }) {
                            Text(requests.showOlder, style = TypeScale.label)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Any kind other than these three gets the roster icon.
 */
private fun kindIcon(requestsKind: String): ImageVector = when (requestsKind) {
    "join" -> NIcons.add
    "swap" -> NIcons.swap
    "leave" -> NIcons.date
    else -> NIcons.roster
}

@Composable
private fun RequestRow(requests: HeadRequests, row: HeadRequestRow, open: (String) -> Unit) {
    // A row without a route passes a null onClick. Otherwise a tap opens that route.
    NCard(onClick = row.route?.let { route -> { open(route) } }) {
        requestRowContent(row, requests)
    }
}
