/*
 * Composable helpers for a message menu: one pair reads and writes an Offset state, one shows a
 * reaction bar that fades in with the menu's entrance animation, a modifier reports an element's
 * window top-left, and ReactionChips lays out reaction chips. MessageMenuPopup is the menu: the
 * reaction bar, the message, and a card with its send time and the actions it offers.
 */
package net.zalledor.feature.messaging

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Message
import net.zalledor.shared.messaging.MessageAction
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.ReactionChip
import net.zalledor.shared.messaging.actionLabel
import net.zalledor.shared.messaging.isDestructive
import net.zalledor.shared.messaging.menuActions
import net.zalledor.shared.messaging.sentAtLine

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

/** The chips themselves, in order, as children of the row [scope] lays out. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun reactionChipsLambda0(
    reactions: List<ReactionChip>,
    onOpenPicker: () -> Unit,
    onReact: (String) -> Unit,
    scope: FlowRowScope,
) {
    // Own chips get a 12% accent fill and a 1.5dp accent border, while others get a surface
    // fill and a 1dp line border. Clip comes before background so the fill stays circular.
    // Padding comes last, so the horizontal inset sits inside the border and the clickable
    // area.
    reactions.forEach { r ->
        Row(
            modifier =
                Modifier.heightIn(min = T.s8)
                    .clip(CircleShape)
                    .background(if (r.mine) Ink.accent.copy(alpha = 0.12f) else MaterialTheme.colorScheme.surface)
                    .border(
                        if (r.mine) 1.5.dp else 1.dp,
                        if (r.mine) Ink.accent else Ink.line,
                        CircleShape,
                    )
                    .combinedClickable(
                        onClick = { r.emoji?.let(onReact) ?: onOpenPicker() },
                        onLongClick = onOpenPicker,
                    )
                    .semantics { contentDescription = r.label }
                    .padding(horizontal = T.s3),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A chip may carry an emoji, a count, both or neither, and each part is drawn only
            // when present.
            r.emoji?.let { Text(it, style = TypeScale.label) }
            r.count?.let {
                // The gap appears only when both parts exist, so a count-only chip has no
                // leading space; emoji plus count "3" renders as emoji, a T.s1 gap, then "3".
                if (r.emoji != null) Spacer(Modifier.width(T.s1))
                LtrText(it, style = TypeScale.caption, color = Ink.secondary)
            }
        }
    }
}

/**
 * The menu of one message over a dimmed screen: the reaction bar (none on a deleted message), the
 * message as [bubble] draws it, and a card with the time it was sent and the actions it offers,
 * each closing the menu before it runs. Closes at once when the message is no longer in the chat.
 */
@Composable
fun MessageMenuPopup(
    m: Messaging,
    chat: ChatThread,
    messageId: String,
    anchor: Rect,
    canSave: Boolean,
    bubble: @Composable () -> Unit,
    onReact: (String) -> Unit,
    onAction: (MessageAction) -> Unit,
    onDismiss: () -> Unit,
) {
    val message = chat.message(messageId) ?: run { onDismiss(); return }
    val entrance = remember { Animatable(0f) }
    LaunchedEffect(Unit) { entrance.animateTo(1f) }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth(),
            horizontalAlignment = if (message.mine) Alignment.End else Alignment.Start,
        ) {
            messageMenuPopupLambda36(message, entrance, m, onReact, onDismiss)
            bubble()
            Column(
                Modifier.padding(top = T.s2).clip(RoundedCornerShape(T.r))
                    .background(MaterialTheme.colorScheme.surface).verticalScroll(rememberScrollState()),
            ) {
                LtrText(m.sentAtLine(message.sentAt), TypeScale.caption, Ink.quiet, Modifier.padding(horizontal = T.s4, vertical = T.s2))
                for (action in menuActions(message, canSave)) {
                    val destructive = isDestructive(action)
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = T.tapMin)
                            .clickable { onDismiss(); onAction(action) }
                            .padding(horizontal = T.s4, vertical = T.s2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(actionIcon(action), null, Modifier.size(20.dp), tint = if (destructive) Ink.bad else Ink.secondary)
                        Spacer(Modifier.width(T.s3))
                        Text(actionLabel(action, m.s), style = TypeScale.label, color = if (destructive) Ink.bad else Ink.primary)
                    }
                }
            }
        }
    }
}
