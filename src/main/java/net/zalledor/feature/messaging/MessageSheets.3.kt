/*
 * Shows a full-screen dialog that lifts a message bubble over a scrim, with a reaction bar
 * directly above it and an action card that slides out below it, and maps each message action to
 * an icon. MessageMenuPopup puts three slots (the caller's bubble, the reaction bar and the card)
 * into one Layout, and its measure policy places them relative to the bubble's rect origin after
 * shifting that rect by the layout's anchor offset. One Animatable, visible, is shared by the
 * reaction bar, the card's alpha and the card's slide, and messageMenuPopupEffect drives it once
 * the dialog is composed. Tapping the scrim or choosing an action calls onDismiss.
 */
package net.zalledor.feature.messaging

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import kotlin.math.roundToInt
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Message
import net.zalledor.shared.messaging.MessageAction
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.actionLabel
import net.zalledor.shared.messaging.isDestructive

// Context menu for a single message.

@Composable
private fun MessageMenuPopup(
    message: Message,
    origin: Rect,
    messaging: Messaging,
    thread: ChatThread,
    bubble: @Composable () -> Unit,
    onReact: (String) -> Unit,
    onAction: (MessageAction) -> Unit,
    onDismiss: () -> Unit,
) {
    // The same nowIso feeds both sentAt and actionsFor, so the header time and the offered actions
    // come from one instant.
    val nowIso = rememberMessagingNowIso()
    val mine = message.mine
    val runner = rememberCoachRunner()
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // The scrim is drawn by the layout below, so the dialog window itself must not dim.
        (LocalView.current.parent as? DialogWindowProvider)?.window?.setDimAmount(0f)
        // Starts at 0, so the card begins fully transparent with its top level with the bubble's
        // top; at 1 it is opaque and sits just below the bubble.
        val visible = remember { Animatable(0f) }
        val context = LocalContext.current
        // Keyed on Unit, so the effect starts once when the dialog content enters composition and
        // is cancelled when it leaves.
        LaunchedEffect(Unit) {
            messageMenuPopupEffect(context = context, visible = visible, runner = runner)
        }
        // Example: an own message in a left-to-right locale gives alignLeft false, so every slot
        // lines up with the bubble's right edge; in a right-to-left locale the same message gives
        // true.
        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        // Physical side the menu is pinned to: own bubbles sit at the end edge.
        val alignLeft = if (message.mine) rtl else !rtl
        // Holds the Offset reported by androidxOnPositioned and is subtracted from origin in the
        // measure policy. It starts at Offset.Zero, so the first pass uses origin unchanged.
        // Because it is state read during measuring, each update triggers a new layout pass.
        var anchor by remember { mutableStateOf(Offset.Zero) }
        // Read here in composition and only resolved to pixels inside the measure policy, where
        // density and layout direction are available.
        val safeDrawing = WindowInsets.safeDrawing
        // The measure policy destructures the measurables in this list order: bubble, bar, card.
        // Reordering the list swaps their roles.
        Layout(
            contents = listOf(
                {
                    Box {
                        bubble()
                    }
                },
                {
                    MessageReactionBar(
                        message = message,
                        visible = visible,
                        messaging = messaging,
                        onReact = onReact,
                        onDismiss = onDismiss,
                    )
                },
                {
                    // verticalScroll lets the card scroll when its actions are taller than the
                    // height the loose constraints allow.
                    Column(
                        modifier = Modifier
                            .graphicsLayer { alpha = visible.value }
                            .coachTarget(runner.targets, "menu.card")
                            .clip(RoundedCornerShape(T.r))
                            .background(MaterialTheme.colorScheme.surface)
                            .semantics { contentDescription = messaging.line(K.chatMenuLabel) }
                            .verticalScroll(rememberScrollState()),
                    ) {
                        LtrText(
                            thread.sentAt(nowIso),
                            style = TypeScale.caption,
                            color = Ink.quiet,
                            modifier = Modifier.padding(horizontal = T.s4, vertical = T.s2),
                        )
                        HorizontalDivider(color = Ink.line)
                        // Each row calls onDismiss before onAction, so the menu closes before the
                        // chosen action runs.
                        for (action in thread.actionsFor(nowIso, mine)) {
                            val destructive = action.isDestructive
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .heightIn(min = T.tapMin)
                                    .clickable { onDismiss(); onAction(action) }
                                    .padding(horizontal = T.s4, vertical = T.s2),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    actionIcon(action),
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = if (destructive) Ink.bad else Ink.secondary,
                                )
                                Spacer(Modifier.width(T.s3))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        action.actionLabel(messaging.s),
                                        style = TypeScale.label,
                                        color = if (destructive) Ink.bad else Ink.primary,
                                    )
                                    // Only the CancelRemind row shows the reminder time, and only
                                    // when the message has a reminder.
                                    if (action == MessageAction.CancelRemind) {
                                        message.reminder?.let { reminder ->
                                            LtrText(Format.stamp(reminder.remindAt, messaging.s), style = TypeScale.caption, color = Ink.quiet)
                                        }
                                    }
                                }
                            }
                        }
                    }
                },
            ),
            modifier = Modifier
                .fillMaxSize()
                .background(T.scrim)
                .androidxOnPositioned { anchor = it }
                .pointerInput(Unit) {
                    // Taps anywhere on the full-size layout that reach this detector dismiss the
                    // menu.
                    detectTapGestures { onDismiss() }
                },
            measurePolicy = { (bubbleMeasurables, barMeasurables, cardMeasurables), constraints ->
                val loose = constraints.copy(minWidth = 0, minHeight = 0)
                val bubbles = bubbleMeasurables.map { it.measure(loose) }
                val bars = barMeasurables.map { it.measure(loose) }
                val cards = cardMeasurables.map { it.measure(loose) }
                val safeLeft = safeDrawing.getLeft(this, layoutDirection)
                val safeRight = constraints.maxWidth - safeDrawing.getRight(this, layoutDirection)
                val safeTop = safeDrawing.getTop(this)
                val safeBottom = constraints.maxHeight - safeDrawing.getBottom(this)
                val barHeight = bars.maxOfOrNull { it.height } ?: 0
                val bubbleHeight = bubbles.maxOfOrNull { it.height } ?: 0
                val cardHeight = cards.maxOfOrNull { it.height } ?: 0
                // Keep the bubble where it was, pushed inside the safe area so the bar
                // above and the card below stay visible.
                val bubbleTop = (origin.top - anchor.y).roundToInt()
                    .coerceAtMost(safeBottom - bubbleHeight - cardHeight)
                    .coerceAtLeast(safeTop + barHeight)
                val edge = if (alignLeft) (origin.left - anchor.x).roundToInt() else (origin.right - anchor.x).roundToInt()
                fun xFor(width: Int): Int {
                    // edge is the bubble's left x when alignLeft is true, otherwise its right x.
                    // In the second case x = edge - width; for example, edge 1000 and width 300
                    // give x 700, so the slot's right side lines up with the bubble's.
                    val x = if (alignLeft) edge else edge - width
                    // coerceIn throws if its lower bound exceeds its upper bound. maxOf keeps the
                    // range valid when a slot is wider than the safe span and pins such a slot to
                    // safeLeft.
                    return x.coerceIn(safeLeft, maxOf(safeLeft, safeRight - width))
                }
                layout(constraints.maxWidth, constraints.maxHeight) {
                    // bubbleTop was coerced to the bottom limit first and then to the top limit,
                    // so the top limit wins when both cannot hold. For example, with safeTop 50,
                    // bar 40, safeBottom 800, bubble 100, card 300 and a raw top of 600, the
                    // result is min(600, 400) = 400, then max(400, 90) = 400.
                    bubbles.forEach { it.place(xFor(it.width), bubbleTop) }
                    // Each bar sits flush above the bubble. Since bubbleTop is at least safeTop +
                    // barHeight, the tallest bar stays inside the safe top.
                    bars.forEach { it.place(xFor(it.width), bubbleTop - it.height) }
                    // The card slides out from behind the bubble as the menu appears.
                    val cardTop = lerp(bubbleTop.toFloat(), (bubbleTop + bubbleHeight).toFloat(), visible.value).roundToInt()
                    cards.forEach { it.place(xFor(it.width), cardTop) }
                }
            },
        )
        // Composed after the Layout inside the same dialog and given the same runner that the card
        // registers with under "menu.card".
        CoachHost(runner = runner)
    }
}

/**
 * The when is an expression without an else branch, so it must cover every MessageAction. Adding
 * an action fails to compile until it is given an icon here.
 */
fun actionIcon(action: MessageAction): ImageVector = when (action) {
    // The AutoMirrored arrows flip horizontally in right-to-left layouts, so the back and forward
    // directions follow the reading direction.
    MessageAction.RoomTab -> Icons.AutoMirrored.Filled.ArrowBack
    MessageAction.Copy -> Icons.Filled.ContentCopy
    MessageAction.Edit -> Icons.Filled.Edit
    MessageAction.Delete -> Icons.Filled.Delete
    MessageAction.CancelRemind -> Icons.Filled.Close
    MessageAction.RemindAtEta -> Icons.Filled.Schedule
    MessageAction.CarryTab -> Icons.AutoMirrored.Filled.ArrowForward
}
