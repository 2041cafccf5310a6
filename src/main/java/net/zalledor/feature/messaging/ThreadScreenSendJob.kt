/*
 * Sends a message with its files and reply target on the thread, passes the result to say, then
 * calls refresh with the tick state.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.OutgoingFile

private suspend fun threadScreenSendJob(
    thread: ChatThread,
    body: String,
    out: List<OutgoingFile>,
    replyTo: String,
    once: Boolean,
    toast: Toaster,
    tick: MutableIntState,
) {
    say(toast, thread.send(body, out, replyTo, once))
    // Refresh runs only after send returns, so an exception from send skips it.
    refresh(tick)
}
