/*
 * Shows a message's context menu in a full-screen dialog, looking the message up in the chat by
 * id. Reactions and dismissal go straight to the caller's callbacks. Menu actions pass through a
 * remembered CoachRunner, which can fall back to the caller's handler or send a phrase into the
 * chat.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.MessageAction
import net.zalledor.shared.messaging.Messaging

// Context menu for a single message, shown in a full-screen dialog anchored to the bubble.
// Dismisses right away when the message is no longer in the chat.
@Composable
fun MessageMenuPopup(
    m: Messaging,
    chat: ChatThread,
    messageId: String,
    anchor: Rect,
    canSave: Boolean,
    bubble: @Composable () -> Unit,
    onReact: (String) -> Unit,
    onAction: (MessageAction) -> Unit,
    onDismiss: () -> Unit,
) {
    // The lookup repeats on every recomposition, so a message removed while the menu is open also
    // closes it.
    val message = chat.message(messageId) ?: run { onDismiss(); return }

    // Long-press haptic once when the menu opens.
    val haptic = LocalHapticFeedback.current
    LaunchedEffect(Unit) { haptic.performHapticFeedback(HapticFeedbackType.LongPress) }

    // This is created once while the popup stays in composition, and with no key a later m never
    // reaches it.
    val runner = remember { CoachRunner(m) }

    androidx.compose.ui.window.Dialog(
        onDismissRequest = onDismiss,
        // Full-screen, edge-to-edge dialog window.
        properties = androidx.compose.ui.window.DialogProperties(
            usePlatformDefaultWidth = false,
            decorFitsSystemWindows = false,
        ),
    ) {
        messageMenuPopupContent(
            runner = runner,
            message = message,
            anchor = anchor,
            bubble = { bubble() },
            onReact = onReact,
            onAction = { action ->
                runner.handle(
                    action = action,
                    messageId = messageId,
                    fallback = onAction,
                    fallbackChat = { phrase -> chat.sendChat(m, phrase) },
                )
            },
            canSave = canSave,
            onDismiss = onDismiss,
        )
    }
}
