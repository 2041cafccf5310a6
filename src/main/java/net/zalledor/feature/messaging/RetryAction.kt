/*
 * Callback that launches a coroutine in the given scope to retry one bubble's message by its id
 * and passes the retry result to say for the toaster.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread

private class RetryAction(
    private val scope: CoroutineScope,
    private val chat: ChatThread,
    private val bubble: BubbleView,
    private val toast: Toaster,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            val toaster = toast
            val id = bubble.id
            say(toaster, chat.retry(id))
            // Runs only after retry returns, so the tick bump follows the reported result.
            refresh(tick)
        }
    }
}
