/*
 * Renders a join-requests list from state the caller owns: the selection, rows, paging flags,
 * failure and sheet all arrive as MutableState, so this composable only reads them and writes them
 * in response to events. A change of reloadKey increments retry, and choosing a different state
 * clears rows and hasMore. Tapping a card stores a sheet built from that row, and the load-more
 * button hands the same state objects to loadMore with the current selection. The body shown
 * follows a fixed precedence: loading, then failure with no rows, then no rows, then the list.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.PersonAvatar
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.JoinRequests
import net.zalledor.shared.manager.JoinRow
import net.zalledor.shared.manager.JoinSheet

// Content of the join-requests tab: the state selector, the loading, failure and empty
// states, the list of request cards, and the load-more button.
@Composable
internal fun ColumnScope.JoinRequestsTab(
    strings: Strings,
    requests: JoinRequests,
    reloadKey: Int,
    scope: CoroutineScope,
    page: MutableIntState,
    rows: MutableState<List<JoinRow>>,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    failure: MutableState<Load.Failed?>,
    retry: MutableIntState,
    selected: MutableState<String>,
    sheet: MutableState<JoinSheet?>,
) {
    // Reload the list whenever the tab's generation changes.
    LaunchedEffect(reloadKey) {
        // Runs on first composition as well as on each later reloadKey change, so retry is
        // incremented at least once; the failure view's retry action increments this same counter.
        retry.intValue = retry.intValue + 1
    }
    // The explanatory note appears only when the requests are scoped to a department.
    if (requests.forDepartment) {
        Text(
            strings.get(K.joinRequestsNote),
            color = Ink.secondary,
            style = TypeScale.body,
        )
        Spacer(Modifier.height(T.s4))
    }
    // Each state is paired with its label for the selector, and the chosen key is kept in the
    // caller's selected state.
    Segmented(
        options = requests.states.map { state -> state to requests.stateLabel(state) },
        selected = selected.value,
        onSelect = {
            if (it != selected.value) {
                // Picking the current state again does nothing; a real change clears rows and
                // hasMore so rows loaded for the previous state are neither shown nor extended
                // under the new one.
                selected.value = it
                rows.value = emptyList()
                hasMore.value = false
            }
        },
    )
    Spacer(Modifier.height(T.s5))
    val failed = failure.value
    // Order matters here: loading wins over every other case and hides rows already loaded, and a
    // failure takes over the whole body only when nothing has loaded. For example, a failed first
    // page shows Failed, while a failed second page keeps its rows and adds a caption below them.
    when {
        isLoading.value -> LoadingSkeleton(rows = 3, rowHeight = 96)
        failed != null && rows.value.isEmpty() -> {
            Failed(failed, strings) { retry.intValue = retry.intValue + 1 }
        }

        rows.value.isEmpty() -> {
            EmptyState(
                title = strings.get(K.adminVerificationsEmpty),
                icon = NIcons.check,
            )
        }

        else -> {
            // Tapping a card stores requests.sheet(row) in the shared sheet state.
            rows.value.forEach { row ->
                NCard(
                    modifier = Modifier.padding(bottom = T.s3),
                    onClick = { sheet.value = requests.sheet(row) },
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        PersonAvatar(row.gender, T.tapMin)
                        Spacer(Modifier.width(T.s4))
                        Column(Modifier.weight(1f)) {
                            LtrText(row.name, TypeScale.heading, Ink.primary)
                            Spacer(Modifier.height(T.s1))
                            Text(
                                row.place,
                                color = Ink.secondary,
                                style = TypeScale.body,
                            )
                            Spacer(Modifier.height(T.s1))
                            Text(
                                row.job,
                                color = Ink.secondary,
                                style = TypeScale.body,
                            )
                            Spacer(Modifier.height(T.s2))
                            LtrText(row.submitted, TypeScale.caption, Ink.quiet)
                        }
                    }
                }
            }
            // Rows are non-empty in this branch, so a failure appears as an inline caption under
            // the list instead of replacing it.
            failed?.let {
                Text(
                    it.text,
                    modifier = Modifier.fillMaxWidth(),
                    color = Ink.bad,
                    style = TypeScale.caption,
                )
                Spacer(Modifier.height(T.s2))
            }
            // The button passes selected.value as read at click time, so the next page is
            // requested for the state currently selected.
            if (hasMore.value) {
                TonalButton(
                    onClick = {
                        loadMore(
                            scope,
                            strings,
                            page,
                            rows,
                            hasMore,
                            failure,
                            isLoading,
                            requests,
                            selected.value,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(strings.get(K.adminLoadMore))
                }
            }
        }
    }
}
