/*
 * Shows a sheet where the user picks one report reason, optionally describes the problem and
 * chooses whether to send the message content, then submits the report through Messaging. The
 * chosen reason, text, checkbox flag and last error are held in remembered Compose state. Sending
 * runs in a coroutine: success shows a toast and calls onDone, while failure shows the error
 * inline. Cancel and dismissing the sheet both just call onDone.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import net.zalledor.design.CheckBox
import net.zalledor.design.Eyebrow
import net.zalledor.design.NField
import net.zalledor.design.NListCard
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.QuietButton
import net.zalledor.design.localToast
import net.zalledor.shared.messaging.Messaging

@Composable
fun ReportSheet(
    m: Messaging,
    messageId: String?,
    employeeId: String?,
    onDone: () -> Unit,
) {
    // This scope is cancelled when the sheet leaves composition, so a report still being sent
    // stops with it.
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    // Holds the chosen reason's code, not the enum value, and stays null until a reason is tapped.
    var reason by remember { mutableStateOf<String?>(null) }
    var detail by remember { mutableStateOf("") }
    var includeContext by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var sending by remember { mutableStateOf(false) }
    NSheet(onDismiss = onDone) {
            Eyebrow("Report message")
            ReportReason.values().forEach { r ->
                NListCard(
                    title = r.label,
                    subtitle = r.hint,
                    show = reason == r.code,
                    selected = reason == r.code,
                    onClick = { reason = r.code })
            }
            NField(label = "What's going on?", value = detail, onValueChange = { detail = it }, minLines = 2, placeholder = "Describe what happened")
            NListCard(
                title = "Include the message content",
                subtitle = "Sent encrypted to moderators.",
                trailing = { CheckBox(checked = includeContext) },
                onClick = { includeContext = !includeContext },
                show = false,
                selected = false)
            // Last failure of the report request, cleared on each new attempt
            error?.let { Text(it) }
            // The button is enabled only once a reason is chosen, which is what keeps the reason!!
            // below from being null.
            PrimaryButton(text = "Send report", enabled = reason != null && !sending, onClick = onClick@{ if (sending) return@onClick; sending = true; scope.launch {
                error = null
                val res = runCatching {
                    // A blank description such as "   " is sent as null instead of as whitespace.
                    m.reportMessage(
                            messageId,
                            employeeId,
                            contentType = reason!!,
                            reasonText = detail.ifBlank { null },
                            includeContext = includeContext)
                }
                sending = false
                // The sheet is closed only on success, so after a failure the user's input stays
                // in place for a retry.
                res.fold(
                onSuccess = {
                    toaster.show(message = "Report sent to moderators.")
                    onDone() },
                onFailure = { error = it.message ?: "Couldn't send report." })} }, modifier = Modifier.fillMaxWidth())
            QuietButton(label = "Cancel", enabled = true, onClick = onDone)
    }
}
