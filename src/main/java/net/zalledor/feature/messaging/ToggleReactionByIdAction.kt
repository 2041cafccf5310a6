/*
 * A suspending form of the reaction toggle that takes a message id and emoji up front instead of a
 * bubble and leaves the coroutine to the caller. Failures are shown as a toast rather than thrown.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import net.zalledor.design.Toaster
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging

/** Toggle a reaction by message id. */
internal class ToggleReactionByIdAction(
    private val chat: ChatThread,
    private val id: String,
    private val emoji: String,
    private val messaging: Messaging,
    private val toaster: Toaster,
    private val tick: MutableIntState,
) {
    suspend fun run() {
        runCatching { chat.toggleReaction(id, emoji) }
            .onFailure { toaster.say(failureText(it, messaging.s)) }
        // Bumped even after a failure.
        tick.intValue++
    }
}
