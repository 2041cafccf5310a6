/*
 * As a () -> Unit it can be handed straight to a click callback; its only effect is writing the
 * bubble id into the shared reactorsOf state.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState
import net.zalledor.shared.messaging.BubbleView

/** Opens the who-reacted list for this bubble. */
internal class ReactorsOpener(
    private val bubble: BubbleView,
    private val reactorsOf: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        reactorsOf.value = bubble.id
    }
}
