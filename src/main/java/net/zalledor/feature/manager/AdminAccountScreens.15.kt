/*
 * Lists recorded fault rows for an admin and lets one fault type be resolved from a bottom sheet.
 * Rows come from `repo.errors` as state and pass through `PanelShell` and `StateSurface` before
 * each becomes a tappable card. The tapped row is kept in local state: a non-null value shows
 * `FaultSheet`, and dismissing the sheet sets it back to null. The sheet runs `faults.resolve`
 * through `AsyncResultProgress` and shows Idle, Running, Success or Failure next to the resolve
 * button.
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

@Composable
private fun FaultSheet(faults: Faults, strings: Strings, row: FaultRow, onDismiss: () -> Unit) {
    // The counter lives only while this sheet is in composition, so each reopening starts again at
    // 0.
    var runs by remember { mutableIntStateOf(0) }
    NSheet(onDismiss = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        EyebrowText(strings.get(K.adminErrorsEyebrow))
        Text(
            strings.get(K.adminErrorsSheetTitle),
            style = MaterialTheme.typography.headlineLarge,
            color = Ink.primary,
        )
        Spacer(Modifier.height(T.s4))
        LtrText(row.type, TypeScale.label, Ink.primary)
        Spacer(Modifier.height(T.s1))
        LtrText(row.message, TypeScale.caption, Ink.secondary)
        Spacer(Modifier.height(T.s4))
        // key includes the run counter, so resolving the same type twice in a
        // row re-fetches the list instead of silently deduplicating
        AsyncResultProgress(
            key = row.type to runs,
            work = { faults.resolve(row.type) },
            running = strings.get(K.adminErrorsResolving),
            onDone = { runs++ },
            failed = strings.get(K.adminErrorsResolveFailed),
        ) { runTask, result ->
            RowBetween(Modifier.fillMaxWidth()) {
                // The button is disabled while a resolve is running, so a second tap cannot start
                // an overlapping call for the same type.
                Button(
                    onClick = runTask,
                    enabled = !result.running,
                ) { Text(strings.get(K.adminErrorsResolveButton)) }
                when (result) {
                    is ActionResult.Success -> {
                        Spacer(Modifier.width(T.s3))
                        // The `{n}` placeholder is replaced by the affected count. For example,
                        // with `affected` = 3, every `{n}` in the localized text becomes "3".
                        StatusLozenge(strings.get(K.adminErrorsResolved).replace("{n}", result.value.affected.toString()), tone = LozengeTone.Neutral)
                    }
                    is ActionResult.Failure -> {
                        Spacer(Modifier.width(T.s3))
                        Text(result.message, color = Ink.secondary, style = MaterialTheme.typography.bodyMedium)
                    }
                    ActionResult.Running -> {
                        Spacer(Modifier.width(T.s3))
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Ink.accent, strokeWidth = 2.dp)
                        Spacer(Modifier.width(T.s3))
                        Text(strings.get(K.adminErrorsResolving), style = MaterialTheme.typography.bodyMedium, color = Ink.secondary)
                    }
                    // Before the first run only the button is shown.
                    ActionResult.Idle -> {}
                }
            }
        }
    }
}
