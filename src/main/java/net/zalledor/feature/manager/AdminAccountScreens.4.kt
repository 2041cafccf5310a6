/*
 * Draws the controls above an admin account list: a search box, a quick state picker, and a row
 * holding a filters button and a conditional clear button. The composable keeps no state of its
 * own, since the search text, the current AccountQuery and the filter-sheet flag all come from the
 * caller. Every edit goes back out through onSearch, onQuery or onQueryOpen as a new value, so the
 * caller must store it for the picker and the clear button to show the change on the next
 * recomposition. As a ColumnScope extension it must be called inside a Column.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.NIcons
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.AccountQuery
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * The account list's SEARCH FIELD + STATE SEGMENTED + FILTERS/Clear row.
 */
@Composable
private fun ColumnScope.AccountListControls(
    accounts: AdminAccounts, strings: Strings,
    search: String, onSearch: (String) -> Unit,
    query: AccountQuery, onQuery: (AccountQuery) -> Unit,
    onQueryOpen: (Boolean) -> Unit
) {
    // SEARCH - its text is held apart from the query.
    OutlinedTextField(value = search, onValueChange = { onSearch(it) },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(strings.get(K.adminAccountsSearchHint), style = TypeScale.body) },
        leadingIcon = { Icon(NIcons.search, null) })
    Spacer(Modifier.height(T.s3))
    // The QUICK STATE picker; picking the state already selected leaves the query alone.
    Segmented(options = accounts.quickStates, selected = query.state, onSelect = {
        if (it != query.state) onQuery(query.copy(state = it))
    })
    // The gap after the picker uses T.s2, narrower than the T.s3 gap after the search field.
    Spacer(Modifier.height(T.s2))
    // FILTERS opens the filter sheet. "Clear" only exists while something is filtered.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Within this file onQueryOpen only ever receives true, so closing the sheet is left to
        // the caller.
        TextButton(onClick = { onQueryOpen(true) }) {
            Icon(NIcons.settings, null, Modifier.size(18.dp))
            Spacer(Modifier.width(T.s2))
            Text(strings.get(K.adminFilters), style = TypeScale.label)
        }
        // accounts.filtered decides visibility from the query passed in, so the button follows
        // each new query from the caller.
        if (accounts.filtered(query)) {
            // The reset query comes from accounts.cleared applied to the current query and goes
            // out through onQuery like any other change.
            TextButton(onClick = { onQuery(accounts.cleared(query)) }) {
                Text(strings.get(K.adminFilterClear), style = TypeScale.label)
            }
        }
    }
    // The trailing spacer separates these controls from whatever the caller places below them.
    Spacer(Modifier.height(T.s2))
}
