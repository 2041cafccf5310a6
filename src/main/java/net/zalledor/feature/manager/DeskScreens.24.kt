/*
 * Shows a modal bottom sheet where the user either publishes the rosters at once or returns them
 * with a written reason. The two choice buttons only set a local decision. Nothing leaves the
 * sheet until Confirm, which passes the decision and reason to onResult and then closes the sheet.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ApprovalQueue
import net.zalledor.shared.manager.Approvals
import net.zalledor.shared.manager.Registration

/**
 * onResult receives the literal "publish" or "return" first, so callers must match those exact
 * strings, plus the reason text second.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ApproveSheet(
    approvals: Approvals,
    strings: Strings,
    registration: Registration,
    queue: ApprovalQueue,
    onDismiss: () -> Unit,
    onResult: (String, String) -> Unit,
) {
    // Null means nothing is chosen yet, which keeps Confirm disabled. remember holds the choice
    // across recompositions only while this sheet stays composed.
    var decision by remember { mutableStateOf<String?>(null) }
    // Switching from return back to publish does not clear this text. Anything typed earlier is
    // therefore still passed to onResult alongside "publish".
    var returnReason by remember { mutableStateOf("") }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.verticalScroll(rememberScrollState())
                .padding(horizontal = Spacing.xl).padding(bottom = Spacing.xxl),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            Text(strings.get(K.approve_rosters), style = TypeScale.titleMedium)
            Text(strings.get(K.approve_what_next), style = TypeScale.labelBold)
            Text(strings.get(K.approve_once_notifications), style = TypeScale.bodySmall, color = Palette.mutedText)
            Button(onClick = { decision = "publish" }, modifier = Modifier.fillMaxWidth(), shape = NurShapes.button) {
                Text(strings.get(K.publish_immediately))
            }
            OutlinedButton(onClick = { decision = "return" }, modifier = Modifier.fillMaxWidth(), shape = NurShapes.button) {
                Text(strings.get(K.return_to_manager))
            }
            // The reason field and its note appear only while "return" is chosen. Hiding them
            // leaves returnReason unchanged.
            if (decision == "return") {
                OutlinedTextField(
                    value = returnReason, onValueChange = { returnReason = it },
                    label = { Text(strings.get(K.what_needs_changing)) },
                    modifier = Modifier.fillMaxWidth(), minLines = 4, shape = NurShapes.field,
                )
                Text(strings.get(K.salmon_return_note), style = TypeScale.bodySmall, color = Palette.mutedText)
            }
            // Publish enables Confirm at once. Return enables it only when the reason has a
            // non-whitespace character, so a reason of "  " keeps it disabled. onResult runs
            // before onDismiss, so the caller gets the result before the sheet closes.
            Button(
                enabled = decision != null && (decision == "publish" || returnReason.isNotBlank()),
                onClick = {
                    val chosen = decision ?: return@Button
                    onResult(chosen, returnReason)
                    onDismiss()
                },
                modifier = Modifier.fillMaxWidth(), shape = NurShapes.button,
            ) { Text(strings.get(K.confirm)) }
        }
    }
}
