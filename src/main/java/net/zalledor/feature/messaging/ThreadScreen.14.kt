/*
 * Renders the report form for a message thread and submits it. All form state lives in
 * MutableState holders owned by the caller, so this body only reads and writes them. Picking a
 * radio sets selectedReason, typing sets note, and the send button launches submitReport in the
 * given scope. On failure it writes error; on success it shows a toast and calls onDone. In both
 * cases it then clears sending. ReportSheet holds that state and shows the body in a sheet.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging

/**
 * The report sheet body: a reason radio list, an optional note (at most 500
 * characters), the privacy line, an error line when one is set, and the
 * primary send button, enabled once a reason is picked.
 */
@Composable
@Suppress("LongParameterList")
private fun ColumnScope.ReportSheetBody(
    messaging: Messaging,
    scope: CoroutineScope,
    threadId: String?,
    subject: String?,
    toaster: Toaster,
    onDone: () -> Unit,
    selectedReason: MutableState<String?>,
    note: MutableState<String>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = T.gutter)
            .padding(bottom = T.s8),
    ) {
        Text(messaging.line(K.reportTitle), color = Ink.primary, style = TypeScale.heading)
        Text(
            messaging.line(K.reportPickReason),
            color = Ink.secondary,
            style = TypeScale.caption,
            modifier = Modifier.padding(vertical = T.s2),
        )
        // Each entry destructures into a reason key and its shown label; the key is what gets
        // stored and sent, never the label.
        messaging.reportReasons.forEach { (reason, label) ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only one radio shows as selected at a time, because each compares against the
                // single stored reason.
                RadioButton(
                    selected = selectedReason.value == reason,
                    onClick = { selectedReason.value = reason },
                )
                Text(label, style = TypeScale.body)
            }
        }
        // An edit that would exceed 500 characters is dropped whole rather than cut, so pasting
        // text that makes 510 characters leaves the note as it was.
        OutlinedTextField(
            value = note.value,
            onValueChange = { if (it.length <= 500) note.value = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(messaging.line(K.reportNoteHint)) },
            minLines = 2,
        )
        Text(
            messaging.line(K.reportPrivacyNote),
            color = Ink.quiet,
            style = TypeScale.caption,
            modifier = Modifier.padding(vertical = T.s2),
        )
        // The error line appears only while error holds a non-null string.
        error.value?.let { Text(it, color = Ink.bad, style = TypeScale.caption) }
        // The click handler returns early without a reason, which repeats the enabled check below.
        PrimaryButton(
            text = messaging.line(K.reportSend),
            loading = sending.value,
            onClick = {
                val chosen = selectedReason.value ?: return@PrimaryButton
                sending.value = true
                scope.launch {
                    // submitReport toasts and closes on success, keeps the reason in error
                    // otherwise, and clears sending either way.
                    submitReport(messaging, threadId, subject, chosen, toaster, onDone, note, sending, error)
                }
            },
            enabled = selectedReason.value != null,
        )
    }
}

/** Reporting [messageId], or the person [employeeId], with a reason and an optional note. */
@Composable
fun ReportSheet(m: Messaging, messageId: String?, employeeId: String?, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    val reason = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    NSheet(onDismiss = onDone) {
        ReportSheetBody(m, scope, messageId, employeeId, toaster, onDone, reason, note, error, sending)
    }
}
