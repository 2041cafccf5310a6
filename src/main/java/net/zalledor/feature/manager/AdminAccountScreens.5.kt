/*
 * Renders the admin account list and a bottom sheet for editing the account query. Each card
 * writes its row into a MutableState owned by the caller when tapped, so the selection travels
 * through that shared state rather than a callback. The filter sheet keeps its own draft of the
 * query and returns a query only through onApply, either the edited draft or a fresh default one.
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
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NButton
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.PersonAvatar
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.AccountQuery
import net.zalledor.shared.admin.AccountRow
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// Paged content of the account list: an empty state when there are no rows, then one card per account.
@Composable
private fun adminAccountsRows(strings: Strings, selected: MutableState<AccountRow?>, column: ColumnScope, rows: List<AccountRow>) {
    // The empty state is drawn in addition to the loop below, not instead of it; with no rows the
    // loop simply draws nothing.
    if (rows.isEmpty()) {
        EmptyState(strings[K.adminAccountsEmpty], strings[K.adminAccountsEmptyBody], icon = NIcons.Search)
    }
    // Cards follow the order of rows, and tapping one stores that exact row object as the
    // selection.
    rows.forEach { row ->

        NCard(modifier = Modifier.padding(bottom = T.S3), onClick = {
            selected.value = row
        }) {

            Row(verticalAlignment = Alignment.Top) {
                PersonAvatar(gender = row.gender, size = T.TapMin)
                Spacer(Modifier.width(T.S4))

                // Weight 1f gives the text column all the width left after the avatar and spacer,
                // so long text wraps instead of widening the row.
                Column(Modifier.weight(1f)) {
                    // Closed accounts use plain Text in quiet ink, while open ones go through
                    // LtrText in primary ink.
                    if (row.closed) {
                        Text(text = row.name, style = TypeScale.heading, color = Ink.quiet)
                    } else {
                        LtrText(row.name, TypeScale.heading, Ink.primary)
                    }
                    // Place and badges are each optional, and an empty string skips both the text
                    // and its spacer, so no blank gap is left.
                    if (row.place.isNotEmpty()) {
                        Spacer(Modifier.height(T.S1))
                        Text(text = row.place, style = TypeScale.caption, color = Ink.secondary)
                    }
                    if (row.badges.isNotEmpty()) {
                        Spacer(Modifier.height(T.S1))
                        Text(text = row.badges, style = TypeScale.caption, color = Ink.secondary)
                    }
                    Spacer(Modifier.height(T.S2))
                    // The chip colour comes from the row's tone, mapped through toneColor.
                    StatusChip(label = row.state, tone = row.tone.toneColor())
                }
            }

        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilterSheet(accounts: AdminAccounts, strings: Strings, initial: AccountQuery, onDismiss: () -> Unit, onApply: (AccountQuery) -> Unit) {

    // Working copy of the query, edited in the sheet until applied.
    var draft by remember { mutableStateOf(initial) }
    var tab by remember { mutableIntStateOf(0) }

    // With skipPartiallyExpanded set, the sheet opens fully instead of stopping at a partial
    // height.
    NSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                strings[K.adminAccountsFilter],
                style = TypeScale.heading,
                color = Ink.primary,
                modifier = Modifier.weight(1f)
            )
            // Reset ignores the draft and applies a default AccountQuery at once, discarding any
            // edits made in the sheet.
            NButton(strings[K.adminAccountsFilterReset], { onApply(AccountQuery()) }, variant = NButtonVariant.Ghost)
        }


        NButton(
            strings[K.adminAccountsApply],
            {
                // The edited draft leaves the sheet only here; initial is read once, when draft is
                // first remembered, so later changes to initial do not replace a draft already
                // being edited.
                onApply(draft)
            },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = T.S4)
        )
    }
}
