/*
 * Callable with no arguments, so it can be passed wherever a click lambda is expected.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState

import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread

/** Starts a reply to the bubble, clearing any chosen reply media. */
internal class ClearReplyAction(
    private val chat: ChatThread, private val bubble: BubbleView,
    private val replyTo: MutableState<BubbleView?>,
) : () -> Unit {
    override fun invoke() {
        // Any chosen reply media index is cleared first, so the new reply starts without earlier
        // media.
        chat.replyMediaIndex = null
        replyTo.value = bubble
    }
}
