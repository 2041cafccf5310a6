/*
 * The manager-side screens' shared page: TabPage wraps any body in a titled NScreen with
 * pull-to-refresh. Refreshing runs through one integer key owned by TabPage: a pull increments
 * it, and bodies restart effects keyed on it.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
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
import net.zalledor.design.NScreen
import net.zalledor.design.T
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Screen with a title bar and a pull-to-refresh, scrollable column as its body.
 * The body gets a refresh key that grows on every refresh, and a callback to request one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("ComposableLambdaParameterNaming", "ComposableLambdaParameterPosition")
fun TabPage(
    title: String,
    onBack: (() -> Unit)? = null,
    s: Strings? = null,
    actions: @Composable RowScope.() -> Unit = {},
    body: @Composable ColumnScope.(refreshKey: Int, refresh: () -> Unit) -> Unit,
) {
    // Only TabPage writes this key; bodies get it as a value, and its changes are what relaunch
    // their keyed effects.
    var refreshKey by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    // Runs on the first composition and again whenever the key changes, so the indicator clears as
    // soon as the new key is composed rather than when a body's load completes.
    LaunchedEffect(refreshKey) { refreshing = false }
    NScreen(
        title = title,
        onBack = onBack,
        backLabel = s?.get(K.back),
        actions = actions,
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                refreshing = true
                refreshKey++
            },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            // The body column fills the refresh box and scrolls through pageScroll, so content
            // taller than the screen stays reachable under the pull gesture.
            Column(
                modifier = Modifier.fillMaxSize().pageScroll()
                    .padding(horizontal = T.gutter, vertical = T.s4),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The refresh callback given to the body only increments the key without setting
                // refreshing, so body-triggered reloads show no pull indicator.
                body(refreshKey) { refreshKey++ }
                // Fixed trailing space keeps the last body item off the bottom edge.
                Spacer(Modifier.height(T.s8))
            }
        }
    }
}
