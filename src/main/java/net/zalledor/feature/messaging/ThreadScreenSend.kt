/*
 * Sends a text-only message with an empty file list through the chat thread, reports the returned
 * result, then refreshes with the tick.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.ChatThread

/** Send a message without files and report the result. */
suspend fun sendThread(chat: ChatThread, words: String, id: String, toast: Toaster, tick: MutableIntState) {
    val result = chat.send(words, emptyList(), id)
    say(toast, result)
    refresh(tick)
}
