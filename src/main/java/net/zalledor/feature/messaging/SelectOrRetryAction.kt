/*
 * Tap handler for a bubble that either toggles the bubble's id in the selection or, if the message
 * failed, retries it in a coroutine and reports the result through say.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread

private class SelectOrRetryAction(
    private val local: Boolean,
    private val bubble: BubbleView,
    private val scope: CoroutineScope,
    private val selected: MutableState<List<String>>,
    private val chat: ChatThread,
    private val toast: Toaster,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // A local bubble never joins the selection, so a tap on a failed local bubble while a
        // selection is active falls through to the retry branch.
        if (getSelected(selected).isNotEmpty() && !local) {
            val contains = getSelected(selected).contains(bubble.id)
            // Example: with selection [a, b], id b gives [a] and id c gives [a, b, c].
            setSelected(
                selected,
                if (contains) getSelected(selected) - bubble.id else getSelected(selected) + bubble.id,
            )
        } else if (bubble.failed) {
            scope.launch {
                val toaster = toast
                val id = bubble.id
                say(toaster, chat.retry(id))
                refresh(tick)
            }
        }
    }
}
