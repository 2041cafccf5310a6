/*
 * Composable helpers for a message menu: one pair reads and writes an Offset state, one shows a
 * reaction bar that fades in with the menu's entrance animation, a modifier reports an element's
 * window top-left, and ReactionChips lays out reaction chips.
 */
package net.zalledor.feature.messaging

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import net.zalledor.design.T
import net.zalledor.shared.messaging.Message
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.ReactionChip

/**
 * Reading the state's value from composition subscribes the caller to later Offset changes.
 */
private fun messageMenuPopupLambda33(state: MutableState<Offset>): Offset = state.value

/**
 * The write makes any composition that read this state recompose.
 */
private fun messageMenuPopupLambda34(state: MutableState<Offset>, value: Offset) { state.value = value }

/** Reaction bar fading in with the menu; deleted messages get an empty box instead. */
@Composable
private fun messageMenuPopupLambda36(
    message: Message,
    entrance: Animatable<Float, AnimationVector1D>,
    messaging: Messaging,
    onReact: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    if (!message.deleted) {
        // The alpha is read inside the layer block, so entrance progress only redraws the layer
        // and does not recompose the bar.
        Box(Modifier.graphicsLayer { alpha = entrance.value }) {
            // Picking a reaction first reports it, then dismisses the menu.
            ReactionBar(messaging, message.reactions.mine, { onReact(it); onDismiss() })
        }
    } else {
        Box {}
    }
}

/** Reports the top-left of the element's bounds in window coordinates. */
private fun Modifier.androidxOnPositioned(onOrigin: (Offset) -> Unit): Modifier = onGloballyPositioned { c ->
    onOrigin(c.boundsInWindow().topLeft)
}

/**
 * Chips wrap onto new rows, with T.S1 spacing between them horizontally and vertically.
 */
@Composable
fun ReactionChips(chips: List<ReactionChip>, onToggle: (String) -> Unit, onShowAll: () -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(T.S1),
        verticalArrangement = Arrangement.spacedBy(T.S1)
    ) {
        // The FlowRow scope is passed on so the helper can emit its chips as row children.
        reactionChipsLambda0(chips, onShowAll, onToggle, this)
    }
}
