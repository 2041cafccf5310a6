/*
 * Shows a titled page whose body can be reloaded by a pull gesture or by the body itself, plus a
 * department workforce page built on it. Page keeps an integer counter as the reload signal and
 * hands it to the body with a callback that bumps it. WorkforceScreen keeps the filter and search
 * text, a coroutine scope and the toast handle, and passes them to workforceContent along with Page's
 * counter and refresh callback.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.StaffRowView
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
    val filter = remember { mutableStateOf("") }
    val search = remember { mutableStateOf("") }
    // Both are taken in composition, because LocalToast.current can only be read inside a
    // composable, and then passed down with the tick.
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    Page(
        title = w.title,
        s = s,
        onBack = onBack,
        body = { tick, refresh ->
            workforceContent(dept, s, w, filter, search, open, scope, toast, tick, refresh)
        },
    )
}

/*
 * Renders the manager's workforce tab into a surrounding column. It shows a staff search field,
 * loads staff rows for the current site and query, and draws each row as a tappable card. Two
 * pieces of state are shared with the caller. `queryInput` holds the live text, and
 * `submittedQuery` is committed only when the keyboard's search action fires, so only a committed
 * query changes what is loaded. Loading, failure and empty results each get their own placeholder.
 * A card opens the employee's page through `open`, and its mail button starts a message through
 * `workforceScreenMessage`.
 */
/* ────────────────────── Workforce ────────────────────── */

@Composable
private fun ColumnScope.workforceContent(
    site: String?,
    s: Strings,
    workforce: Workforce,
    queryInput: MutableState<String>,
    submittedQuery: MutableState<String>,
    open: (String) -> Unit,
    scope: CoroutineScope,
    toaster: Toaster,
    generation: Int,
    reload: () -> Unit,
) {
    // With no site, the no-staff empty state is shown and the function returns early, so neither
    // the search field nor a loader is composed.
    if (site == null) {
        EmptyState(s.get(K.noStaff), icon = NIcons.building)
        return
    }
    // Typing only updates `queryInput`. The search action copies a trimmed value into
    // `submittedQuery`, so "  ann " is submitted as "ann".
    OutlinedTextField(
        value = queryInput.value,
        onValueChange = { queryInput.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(s.get(K.searchStaff)) },
        leadingIcon = { Icon(NIcons.search, null) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = {
            submittedQuery.value = queryInput.value.trim()
        }),
    )
    Spacer(Modifier.height(T.s6))

    // One fused key (site + submitted query): a re-search re-fetches, a
    // keystroke does not.
    val key = arrayOf(site, submittedQuery.value)
    // The loader is re-created only when `workforce` or `site` changes. It receives the
    // `submittedQuery` state holder itself rather than its current string, so a new query does not
    // rebuild the loader.
    val loader = remember(workforce, site) { suspend { workforceScreenRoll(workforce, site, submittedQuery) } }
    // `generation` and `key` both go to `rememberLoad`, and `reload` is handed to the failure
    // view.
    when (val load = rememberLoad(s, generation, key, loader = loader)) {
        Load.Loading -> LoadingSkeleton(rows = 6, rowHeight = 76)
        is Load.Failed -> Failed(load, s, reload)
        is Load.Ready -> {
            // The empty message is built from the submitted query, not from the text still being
            // edited.
            if (load.value.isEmpty()) {
                EmptyState(workforce.emptyLine(submittedQuery.value))
            } else {
                // Rows are composed eagerly in a plain loop inside the column, one card each, with
                // bottom padding between them.
                load.value.forEach { row ->
                    NCard(
                        modifier = Modifier.padding(bottom = T.s3),
                        onClick = { open("/m/employee/${row.id}") },
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Weight 1 gives the name and detail column whatever width is left
                            // after the optional mail button and the chevron.
                            Column(modifier = Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // `fill = false` lets a long name shrink and truncate to one
                                    // line while the lead star stays directly beside it.
                                    Text(
                                        row.name,
                                        style = TypeScale.heading,
                                        color = Ink.primary,
                                        maxLines = 1,
                                        modifier = Modifier.weight(1f, fill = false),
                                    )
                                    // Only rows flagged as lead get the small accent star.
                                    if (row.lead) {
                                        Spacer(Modifier.width(T.s2))
                                        Icon(NIcons.star, null, modifier = Modifier.size(14.dp), tint = Ink.accent)
                                    }
                                }
                                Spacer(Modifier.height(2.dp))
                                Text(row.detail, style = TypeScale.caption, color = Ink.secondary, maxLines = 1)
                            }
                            // The mail button exists only for rows whose `canMessage` is true.
                            if (row.canMessage) {
                                // workforceScreenMessage runs in the coroutine scope, with the
                                // toaster and `open` as well as the row.
                                IconButton(onClick = { scope.launch { workforceScreenMessage(workforce, row, toaster, open) } }) {
                                    Icon(
                                        NIcons.mail,
                                        contentDescription = s.get(K.messageColleague),
                                        tint = Ink.primary,
                                    )
                                }
                            }
                            // The trailing chevron is decorative, with no content description,
                            // because the whole card is the click target.
                            Icon(NIcons.next, null, modifier = Modifier.size(17.dp), tint = Ink.quiet)
                        }
                    }
                }
            }
        }
    }
}
