/*
 * Shows one review, picked by id, on a screen with back navigation, loading its view inside a
 * pull-to-refresh container. One integer counter drives every reload. Pull to refresh, retry after
 * a failure and the callback given to the loaded body all increment it, which restarts the load
 * effect. The load state picks the page body and decides whether the versions action appears.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.BarIcon
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.T
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.Review
import net.zalledor.shared.manager.ReviewView

@Composable
fun ReviewScreen(
    review: Review,
    roster: HeadRoster,
    strings: Strings,
    id: String,
    onBack: () -> Unit,
    open: (String) -> Unit,
    onApproved: () -> Unit,
) {
    // Used only as an effect key: each increment from 0 to 1, 2 and so on relaunches the load.
    var attempt by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    // Only the effect assigns this, and never back to Loading, so a refresh keeps the old content
    // or error until the new result arrives.
    var data by remember { mutableStateOf<Load<ReviewView>>(Load.Loading) }
    // Reloads whenever the attempt counter is bumped (pull to refresh or retry).
    LaunchedEffect(attempt) {
        data = load(strings) { reviewLoader(review, id) }
        // Cleared only after the new result is stored, so the refresh indicator stays until data
        // is in place.
        refreshing = false
    }
    NScreen(
        title = strings.get(K.reviewTitle),
        onBack = onBack,
        backLabel = strings.get(K.back),
        // The versions entry, shown once the review has loaded.
        actions = {
            if (data is Load.Ready) {
                // The route uses the same id the review was loaded with.
                BarIcon(
                    NIcons.history,
                    strings.get(K.versionsTitle),
                    onClick = { open("/m/schedule/$id/versions") },
                )
            }
        },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                refreshing = true
                attempt++
            },
            modifier = Modifier.padding(padding),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .pageScroll()
                    .padding(horizontal = T.gutter, vertical = T.s4),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Binding to a local lets the branches smart-cast the delegated state.
                when (val current = data) {
                    // Seen only on the first load, since reloads keep the previous state.
                    Load.Loading -> LoadingSkeleton(rows = 3, rowHeight = 118)

                    is Load.Failed -> Failed(current, strings) { attempt++ }

                    is Load.Ready -> Body(
                        review,
                        roster,
                        strings,
                        id,
                        current.value,
                        open,
                        onApproved,
                    ) { attempt++ }
                }
            }
        }
    }
}
