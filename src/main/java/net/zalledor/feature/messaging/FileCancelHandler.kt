/*
 * A callback taking an attachment index that cancels synchronously on the caller's thread, with no
 * coroutine or error handling, and then bumps the tick.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread

/** Cancels the bubble's attachment at the given index. */
internal class FileCancelHandler(
    private val chat: ChatThread,
    private val bubble: BubbleView,
    private val tick: MutableIntState,
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        chat.cancelFile(bubble.id, index); tick.intValue++
    }
}
