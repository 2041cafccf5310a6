/*
 * Shows the admin account list and keeps its state: search text, the active query, whether the
 * filter sheet is open, the selected row and a refresh counter. Typing changes the query after a
 * pause. The filter sheet replaces the query. The account sheet bumps the counter. Paged receives
 * the loader, the toolbar and row content, and the query paired with the counter.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import net.zalledor.shared.admin.AccountRow
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// ── Common shell ──────────────────────────────────────────────

@Composable
fun AdminAccountsScreen(
    a: AdminAccounts,
    s: Strings,
    initialState: String,
    initialHospital: String?,
    initialDepartment: String?,
    actions: @Composable RowScope.() -> Unit,
) {
    // Screen state
    var queryText by remember { mutableStateOf("") }
    var query by remember {
        // Built once, with empty text, from the initial filters; remember ignores later changes to
        // those arguments.
        mutableStateOf(a.query("", initialState, initialHospital, initialDepartment, null))
    }
    var filterOpen by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<AccountRow?>(null) }
    // The account sheet increments this, which changes the pair given to Paged even when the query
    // is unchanged.
    var refreshKey by remember { mutableIntStateOf(0) }

    // Debounced auto-apply: update the query 350 ms after the user stops typing.
    LaunchedEffect(queryText) {
        // Each change to queryText restarts this effect and cancels the pending delay.
        delay(350)
        // Comparing trimmed text means typing "ann " after "ann" creates no new query.
        if (queryText.trim() != query.q) query = query.copy(q = queryText.trim())
    }

    // The loader reads the current query each time it runs.
    val load = remember(a) {
        // Keyed only on a, yet the lambda reads query through its state delegate, so each call
        // sees the current query.
        val loader: suspend (Int) -> Pair<List<AccountRow>, Boolean> = { offset ->
            val page = a.page(query, offset)
            page.rows to page.hasNext
        }
        loader
    }

    Paged(
        s.get(K.adminAccountsTitle),
        s,
        null,
        query to refreshKey,
        load,
        actions,
        { onOpenFilter ->
            pagedToolbar(a, queryText, s, query, filterOpen, { queryText = it }, { query = it }, onOpenFilter)
        },
        { rows ->
            pagedRows(s, selected, rows) { selected = it }
        },
    )

    if (filterOpen) {
        FilterSheet(
            a,
            s,
            query,
            { filterOpen = false },
            { query = it; filterOpen = false },
        )
    }

    selected?.let { row ->
        AccountSheet(
            a,
            s,
            row.id,
            row.name,
            row.closed,
            { selected = null },
            { refreshKey++ },
        )
    }
}

// ── Filter sheet ──────────────────────────────────────────────

// Tapping the already selected option clears the selection.
private fun optionGroupSelect(onSelect: (String?) -> Unit, option: String, selected: String) {
    // With "open" selected, tapping "open" gives null and tapping "closed" gives "closed".
    onSelect(if (option == selected) null else option)
}
