/*
 * Callback that, when the bubble quotes another message, passes the quoted id together with the
 * scope, chat thread, list state, toaster, tick and highlight state to goTo.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread

private class GoToQuoteAction(
    private val bubble: BubbleView,
    private val scope: CoroutineScope,
    private val chat: ChatThread,
    private val list: LazyListState,
    private val toast: Toaster,
    private val tick: MutableIntState,
    private val highlight: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val quoteId = bubble.quoteId
        // A bubble without a quote makes the call a no-op.
        if (quoteId != null) {
            goTo(scope, chat, list, toast, tick, highlight, quoteId)
        }
    }
}
