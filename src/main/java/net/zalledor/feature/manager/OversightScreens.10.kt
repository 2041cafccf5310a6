/*
 * Composables for the manager audit trail, reading and writing hoisted Compose state only through
 * helper accessors such as auditLoad, auditFilters, setAuditFilters, setQuery and auditPage. The
 * sheet turns a Load state into a loading skeleton, a retry prompt or a list of action rows.
 * Picking an action clears the text query and stores a copy of the filters carrying that action
 * code, where null means all actions. Item helpers cover an empty result, a failed page and the
 * load-more content.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.AuditAction
import net.zalledor.shared.manager.AuditFilters
import net.zalledor.shared.manager.Oversight


// ── Audit trail ──────────────────────────────────────────────────────

@Composable
private fun ColumnScope.AuditSheet(
    strings: Strings,
    scope: CoroutineScope,
    oversight: Oversight,
    loadState: MutableState<Load<List<AuditAction>>>,
    filtersState: MutableState<AuditFilters>,
    queryState: MutableState<String?>,
) {
    // Scrolls vertically because the action list can be taller than the sheet.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5)
            .padding(bottom = T.S6),
    ) {
        when (val state = auditLoad(loadState)) {
            Load.Loading -> LoadingSkeleton(rows = 6, rowHeight = 44)

            is Load.Failed -> Failed(state, strings) {
                // The click handler launches a coroutine in the supplied scope and runs
                // reloadAudit there, passing loadState and oversight so the action list is fetched
                // again.
                scope.launch { reloadAudit(strings, loadState, oversight) }
            }

            is Load.Ready -> {
                val options = state.value
                // The "all actions" row counts as selected only when the filter's action is null.
                // Tapping it also clears the query.
                PickRow(
                    label = strings.get(K.auditAllActions),
                    selected = auditFilters(filtersState).action == null,
                    onClick = {
                        setQuery(queryState, null)
                        setAuditFilters(filtersState, auditFilters(filtersState).withAction(null))
                    },
                )
                // Each row is marked selected by comparing its code with the current action
                // filter, so two options sharing a code would both show as selected.
                options.forEach { option ->
                    PickRow(
                        label = option.label,
                        selected = option.code == auditFilters(filtersState).action,
                        onClick = {
                            setQuery(queryState, null)
                            setAuditFilters(filtersState, auditFilters(filtersState).withAction(option.code))
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun ActionLabelText(
    oversight: Oversight,
    options: List<AuditAction>,
    filters: AuditFilters,
) {
    // When actionLabel returns null, an empty string is shown instead.
    Text(text = oversight.actionLabel(options, filters.action) ?: "")
}

@Composable
private fun LazyItemScope.FailedItem(
    state: Load.Failed,
    strings: Strings,
    pageState: MutableIntState,
) {
    // Retry raises the page counter by one, for example from 3 to 4, rather than setting it
    // directly.
    Failed(state = state, strings = strings) { setAuditPage(pageState, auditPage(pageState) + 1) }
}

@Composable
private fun LazyItemScope.EmptyAuditItem(
    strings: Strings,
    filtersState: MutableState<AuditFilters>,
) {
    // With no filters the message reports an empty trail. With filters it reports no matches and
    // adds a button to clear them.
    EmptyState(
        title = strings.get(
            if (auditFilters(filtersState).isEmpty()) K.auditEmpty else K.auditNoMatch,
        ),
        icon = NIcons.history,
        action = if (auditFilters(filtersState).isEmpty()) {
            null
        } else {
            {
                // Clearing replaces the whole filter object with a default AuditFilters instead of
                // resetting single fields.
                TextButton(onClick = { setAuditFilters(filtersState, AuditFilters()) }) {
                    Text(strings.get(K.auditClearFilters), style = TypeScale.label)
                }
            }
        },
    )
}

@Composable
private fun RowScope.LoadMoreContent(
    strings: Strings,
    loadingMoreState: MutableState<Boolean>,
) {
    // While another page is loading, an 18 dp spinner takes the place of the label.
    if (isLoadingMore(loadingMoreState)) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text(strings.get(K.auditLoadMore), style = TypeScale.label)
    }
}
