/*
 * Callback that opens the bubble's menu by storing its id when nothing is selected, and otherwise
 * toggles the id in the selection for non-local bubbles.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState

import net.zalledor.shared.messaging.BubbleView

private class SelectOrMenuAction(
    private val bubble: BubbleView,
    private val local: Boolean,
    private val selected: MutableState<List<String>>,
    private val menu: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        if (getSelected(selected).isEmpty()) {
            setMenu(menu, bubble.id)
        } else if (!local) {
            val contains = getSelected(selected).contains(bubble.id)
            setSelected(
                selected,
                if (contains) getSelected(selected) - bubble.id else getSelected(selected) + bubble.id,
            )
        }
    }
}
