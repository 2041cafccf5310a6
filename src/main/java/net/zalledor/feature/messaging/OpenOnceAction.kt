/*
 * Wraps the arguments needed to open a bubble's view-once content in a no-argument callable, so it
 * can be passed as a click handler.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.ViewOnceOpen

/**
 * Opens the bubble's view-once content.
 */
internal class OpenOnceAction(
    private val bubble: BubbleView, private val guard: CaptureGuard,
    private val scope: CoroutineScope, private val chat: ChatThread,
    private val tick: MutableIntState, private val toast: Toaster,
    private val messaging: Messaging,
    private val viewing: MutableState<Pair<String, ViewOnceOpen>?>,
) : () -> Unit {
    override fun invoke() {
        // Forwards all the held dependencies to openOnce along with this bubble's id, which
        // identifies the content to open.
        openOnce(guard, scope, chat, tick, toast, messaging, viewing, bubble.id)
    }
}
