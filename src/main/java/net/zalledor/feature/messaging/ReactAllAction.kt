/*
 * Applies one emoji across a batch of message ids with a single reactAll call and toasts the note
 * it returns. Nothing is caught, so a throw skips both the toast and the tick.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.ChatThread

/** Reacts to every id in the batch and toasts the returned note. */
internal class ReactAllAction(
    private val chat: ChatThread,
    private val ids: List<String>,
    private val emoji: String,
    private val toaster: Toaster,
    private val tick: MutableIntState,
) {
    suspend fun run() {
        val note = chat.reactAll(ids, emoji)
        toaster.say(note)
        tick.intValue++
    }
}
