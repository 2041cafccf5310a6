/*
 * Shows a titled page whose body can be reloaded by a pull gesture or by the body itself, plus a
 * department workforce page built on it. Page keeps an integer counter as the reload signal and
 * hands it to the body with a callback that bumps it. WorkforceScreen keeps the filter and search
 * text, a coroutine scope and the toast handle, and passes them to workforceBody along with Page's
 * counter and refresh callback.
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
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.LocalToast
import net.zalledor.design.NScreen
import net.zalledor.design.T
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Workforce

/** One page — scaffold + its own pull-to-refresh (reloads its body) + padding. */
@Composable
fun Page(
    title: String,
    s: Strings,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    body: @Composable ColumnScope.(count: Int, onRefresh: () -> Unit) -> Unit,
) {
    // Starts at 0 and only ever grows; the body gets it as tick and can key its loading on it, so
    // going from 2 to 3 is one reload request.
    var count by remember { mutableIntStateOf(0) }
    // True only from a pull gesture until the effect below sees the new count.
    var refreshing by remember { mutableStateOf(false) }
    // A new count means the body has been asked to reload; hide the indicator again.
    LaunchedEffect(count) { refreshing = false }
    NScreen(title, onBack, s[K.back], actions) { pad ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { refreshing = true; count++ },
            modifier = Modifier.padding(pad).fillMaxSize(),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().pageScroll().padding(horizontal = T.gutter, vertical = T.s4),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This callback bumps count without setting refreshing, so a reload the body asks
                // for shows no pull indicator, though the effect above still runs.
                body(count) { count++ }
                // Leaves fixed space after the last body item at the scroll end.
                Spacer(Modifier.height(T.s8))
            }
        }
    }
}
/** A dept's workforce page, built on [Page]. */
@Composable
fun WorkforceScreen(w: Workforce, s: Strings, onBack: () -> Unit, open: (moduleId: String) -> Unit) {
    val dept = w.dept
    // Filter and search start empty and live here, outside Page's counter, so a reload keeps them.
    var filter by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    // Both are taken in composition, because LocalToast.current can only be read inside a
    // composable, and then passed down with the tick.
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    Page(
        title = w.title,
        s = s,
        onBack = onBack,
        body = { tick, refresh ->
            workforceBody(dept, s, w, filter, { filter = it }, search, { search = it }, open,
                scope, toast, tick, refresh)
        },
    )
}
