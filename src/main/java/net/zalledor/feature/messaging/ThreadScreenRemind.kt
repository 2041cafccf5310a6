/*
 * Sets a reminder on one message through the chat thread, hands the returned result to the
 * toaster, then refreshes with the shared tick.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import kotlin.time.Instant
import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.ChatThread

/** Set a reminder on a message and report it. */
suspend fun remindThread(chat: ChatThread, id: String, at: Instant, toast: Toaster, tick: MutableIntState) {
    val result = chat.remind(id, at)
    say(toast, result)
    refresh(tick)
}
