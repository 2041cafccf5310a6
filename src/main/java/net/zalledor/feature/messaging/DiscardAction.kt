/*
 * Callback that stores the bubble's id in the discardAsk state through setDiscardAsk; it discards
 * nothing itself.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState

import net.zalledor.shared.messaging.BubbleView

private class DiscardAction(
    private val bubble: BubbleView,
    private val discardAsk: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        setDiscardAsk(discardAsk, bubble.id)
    }
}
