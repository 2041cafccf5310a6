/*
 * Tap handler that likes a bubble only when nothing is selected and the bubble is neither deleted
 * nor local, adding haptic feedback and a burst count.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import net.zalledor.design.Toaster
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging

private class LikeAction(
    private val bubble: BubbleView,
    private val local: Boolean,
    private val feel: HapticFeedback,
    private val scope: CoroutineScope,
    private val selected: MutableState<List<String>>,
    private val burst: MutableIntState,
    private val chat: ChatThread,
    private val messaging: Messaging,
    private val toast: Toaster,
    private val tick: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        val shouldLike = getSelected(selected).isEmpty() && !bubble.deleted && !local
        if (shouldLike) {
            feel.performHapticFeedback(HapticFeedbackType.ContextClick)
            // burst grows by one on each accepted tap, for example 3 becomes 4, before the like is
            // sent, so it rises even if the like fails.
            val i = getBurst(burst)
            setBurst(burst, i + 1)
            scope.launch {
                // runCatching turns a failed like into a toast built by failureText instead of
                // ending the coroutine, so refresh still runs.
                runCatching { chat.like(bubble.id) }
                    .onFailure { e -> say(toast, failureText(e, messaging.s)) }
                refresh(tick)
            }
        }
    }
}
