/*
 * A suspending action that pages in earlier history. A failure is turned into toast text through
 * failureText, and the caller's olderBusy flag is reset afterwards in both outcomes.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import kotlin.coroutines.cancellation.CancellationException

/** Loads older messages; a failure toasts, then the busy flag clears. */
internal class LoadOlderAction(
    private val chat: ChatThread,
    private val messaging: Messaging,
    private val toaster: Toaster,
    private val olderBusy: MutableState<Boolean>,
    private val tick: MutableIntState,
) {
    suspend fun run() {
        runCatching { chat.loadOlder() }.onFailure { if (it is CancellationException) throw it; toaster.say(failureText(it, messaging.s)) }
        // Cleared only after loadOlder returns, so the flag stays true for the whole request.
        olderBusy.value = false
        tick.intValue++
    }
}
