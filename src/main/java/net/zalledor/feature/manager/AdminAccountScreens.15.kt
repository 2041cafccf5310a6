/*
 * The other copies: an AdminErrorsScreen over an AdminRepository and its panel parts (repo.errors
 * as state through PanelShell and StateSurface), which no file holds, and a private copy of
 * loadAdminOptions beside the one of AdminOptionsLoader.kt. The errors screen that is built, with
 * its FaultSheet, stands in AdminAccountScreens.kt; these stay out of the build.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.admin.AdminOptions
import net.zalledor.shared.admin.FaultRow
import net.zalledor.shared.admin.Faults
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

@Composable
fun AdminErrorsScreen(
    repo: AdminRepository,
    strings: Strings,
    error: String,
    onRequestReload: () -> Unit,
    onRetry: () -> Unit,
) {
    // Using `collectAsState` with no initial value means `repo.errors` is a `StateFlow`, so the
    // panel recomposes every time a new value is emitted.
    val state by repo.errors.collectAsState()
    // Null means no sheet is open. The sheet keeps the row object itself, not its position, so it
    // stays on the tapped fault even if the list reloads.
    var open by remember { mutableStateOf<FaultRow?>(null) }
    PanelShell(
        title = strings.get(K.adminErrorsTitle),
        eyebrow = strings.get(K.adminEyebrow),
        state = state, error = error,
        action = { NIconButton(NIcons.refresh, strings.get(K.commonRetry), ButtonVariant.Secondary, onRequestReload) },
    ) { s ->
        StateSurface(
            state = s, strings = strings,
            errorTitle = strings.get(K.adminErrorsLoadErrorTitle),
            errorBody = strings.get(K.adminErrorsLoadErrorBody),
            actionLabel = strings.get(K.commonRetry),
            onRetry = onRequestReload,
        ) { rows ->
            if (rows.isEmpty()) {
                // There is no `else` branch because the `forEach` below draws nothing for an empty
                // list.
                EmptyState(strings.get(K.adminErrorsEmptyTitle), strings.get(K.adminErrorsEmptyBody), hero = true, NIcons.check)
            }
            rows.forEach { row ->
                NCard(
                    modifier = Modifier.padding(bottom = T.s3),
                    onClick = { open = row },
                ) {
                    LtrText(row.type, TypeScale.label, Ink.primary)
                    // The spacer and message are drawn only when there is a message, so cards
                    // without one have no empty gap under the type.
                    if (row.message.isNotEmpty()) {
                        Spacer(Modifier.height(T.s1))
                        LtrText(row.message, TypeScale.caption, Ink.secondary)
                    }
                    Spacer(Modifier.height(T.s2))
                    Text(row.counts, color = Ink.quiet, style = TypeScale.caption)
                }
            }
        }
    }
    // Copying the delegated state into a local `val` allows the smart cast to non-null, which a
    // `by` property does not allow.
    val sheetRow = open
    if (sheetRow != null) {
        // A new `Faults` is built from `repo.client` on each recomposition while the sheet is
        // open. Dismissing clears `open`, which removes the sheet from composition.
        FaultSheet(Faults(repo.client), strings, sheetRow) { open = null }
    }
}

private suspend fun loadAdminOptions(accounts: AdminAccounts): AdminOptions = accounts.options()
