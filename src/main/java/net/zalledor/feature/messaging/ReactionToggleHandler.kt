/*
 * Wraps a per-bubble reaction toggle as a (String) -> Unit callback that launches the request on
 * the given scope. The tick is bumped after the attempt whether the toggle succeeded or failed, so
 * composables reading it recompose.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Toaster
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging

/** Toggles a reaction on a bubble; a failure toasts and the tick re-renders. */
internal class ReactionToggleHandler(
    private val scope: CoroutineScope,
    private val chat: ChatThread,
    private val bubble: BubbleView,
    private val messaging: Messaging,
    private val toaster: Toaster,
    private val tick: MutableIntState,
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        scope.launch {
            runCatching { chat.toggleReaction(bubble.id, emoji) }
                .onFailure { toaster.say(failureText(it, messaging.s)) }
            // Runs after the failure branch too, so the bubble re-reads its reactions in either
            // case.
            tick.intValue++
        }
    }
}
