/*
 * Shows a sheet listing who has seen one message in a chat, fetching the receipts asynchronously
 * through the messaging service. A nullable Result state drives the UI: null shows a spinner,
 * success shows the receipts, and failure shows an error with a Retry button. The loading effect
 * is keyed on a counter, so bumping it cancels any running load and starts a new one.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlin.Result
import net.zalledor.design.NProgressSpinner
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.SeenBy
import net.zalledor.shared.messaging.seenBy

@Composable
fun SeenBySheet(
    m: Messaging,
    chat: ChatThread,
    messageId: String,
    onDismiss: () -> Unit
) {
    // Bumped by "Retry" to restart the loading effect.
    var count by remember { mutableStateOf(0) }
    // Null means a load is in progress; otherwise it holds either the receipts or the exception
    // caught while loading them.
    var result by remember { mutableStateOf<Result<SeenBy>?>(null) }
    LaunchedEffect(count) {
        // Clearing first means a retry shows the spinner again instead of leaving the old error on
        // screen.
        result = null
        // Any exception thrown by seenBy is captured here and becomes the failure branch below.
        result = runCatching { m.seenBy(chat.conversationId, messageId) }
    }
    // This is null when the chat has no message with this id, and it is passed on unchanged.
    val sentAt = chat.message(messageId)?.sentAt
    NSheet(onDismiss = onDismiss) {
        Text("Seen by", style = TypeScale.heading)
        Spacer(Modifier.height(T.s4))
        // Binding to a local value lets the compiler smart-cast the delegated state.
        when (val current = result) {
            null ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(T.s2)
                ) {
                    NProgressSpinner()
                    Text("Loading receipts…", style = TypeScale.caption)
                }
            else ->
                current.fold(
                    onSuccess = { SeenByContent(it, sentAt) },
                    onFailure = {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(T.s2)
                        ) {
                            Text("Couldn't load receipts.", style = TypeScale.caption)
                            // Changing count changes the LaunchedEffect key, so the effect is
                            // relaunched from the top.
                            TonalButton(onClick = { count++ }) { Text("Retry") }
                        }
                    }
                )
        }
    }
}
