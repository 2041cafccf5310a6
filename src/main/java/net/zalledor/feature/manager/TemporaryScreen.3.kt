/*
 * Shows a pull-to-refresh screen for a Temporary, choosing its content from the state of a Load of
 * TemporaryView: a skeleton while loading, a failure view with a retry callback, or the body once
 * ready. Pull-to-refresh, retry and the body's refresh callback all increment the same local
 * counter, which keys the load.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.T
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.Temporary

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemporaryScreen(
    temporary: Temporary,
    text: String,
    strings: Strings,
    modifier: Modifier = Modifier,
) {
    // Bumped on every retry or refresh request, which loads the view again.
    var refresh by remember { mutableIntStateOf(0) }
    val load = rememberLoad(strings, refresh, text) { loadTemporaryView(temporary, text) }
    // Holds the latest ItemDraft passed up by the body; it stays null until the body reports one
    // and survives recomposition through remember.
    var draft by remember { mutableStateOf<ItemDraft?>(null) }

    // The indicator is shown only while load equals Load.Loading, so it hides as soon as the load
    // becomes Failed or Ready.
    PullToRefreshBox(
        isRefreshing = load == Load.Loading,
        onRefresh = { refresh++ },
        modifier = modifier,
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.fillMaxSize().pageScroll()
                .padding(horizontal = T.gutter, vertical = T.s4),
        ) {
        // Exactly one branch renders per composition, and the spacer below follows whichever one
        // it is.
        when (load) {
            Load.Loading -> LoadingSkeleton(4, 84)
            is Load.Failed -> Failed(load, strings, remember { { refresh++ } })
            is Load.Ready -> {
                // Both callbacks are wrapped in remember, so the body gets the same lambda
                // instances on every recomposition.
                Body(
                    temporary,
                    strings,
                    text,
                    load.value,
                    remember { { refresh++ } },
                    remember { { it: ItemDraft -> draft = it } },
                )
            }
        }
        // Bottom space sized as the sum of the T.s12 and T.s8 tokens.
        Spacer(modifier = Modifier.height(T.s12 + T.s8))
        }
    }

}
