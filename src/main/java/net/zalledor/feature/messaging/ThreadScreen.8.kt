/*
 * Draws one chat message row in Compose. System rows are a single centered caption. Other rows get
 * an optional avatar gutter, a card that can be swiped to reply, retry and discard buttons for
 * failed sends, and reaction chips. The remembered `drag` offset links the parts: the pointer
 * handler writes it, and both the card's translation and the reply arrow's opacity and scale read
 * it on each frame. Releasing the drag past the threshold calls `onReply`, then animates the
 * offset back to zero.
 */
package net.zalledor.feature.messaging

import androidx.compose.animation.core.animate
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.PersonAvatar
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatDesign
import net.zalledor.shared.messaging.Messaging

// One chat bubble: its system-note form, its sender avatar, the reply drag area,
// the reply hint, the retry and discard actions, and its reactions.
@Composable
internal fun Bubble(
    m: Messaging,
    b: BubbleView,
    chosen: Boolean,
    lit: Boolean,
    design: ChatDesign,
    onTap: () -> Unit,
    onDouble: () -> Unit,
    onLong: () -> Unit,
    onQuote: () -> Unit,
    onToggle: (String) -> Unit,
    onReactors: () -> Unit,
    onCancelFile: (Int) -> Unit = {},
    onOpenOnce: () -> Unit = {},
    onPhoto: (List<String>, Int) -> Unit = { _, _ -> },
    onVideo: (String) -> Unit = {},
    onReply: (() -> Unit)? = null,
    cardModifier: Modifier = Modifier,
    onRetry: (() -> Unit)? = null,
    onDiscard: (() -> Unit)? = null,
) {
    // Drag callbacks are plain lambdas, so `animate` (a suspend function) needs this
    // composition-bound scope to run in.
    val scope = rememberCoroutineScope()
    if (b.system) {
        // System rows render as a quiet centered note.
        Text(b.text, Modifier.fillMaxWidth(), color = Ink.quiet, textAlign = TextAlign.Center, style = TypeScale.caption)
        // System rows stop here, so they never get the gutter, drag, failure actions or chips.
        return
    }
    // A chosen or flashed bubble tints the whole row behind the card —
    // selected is a tint, not a border.
    val tint = if (chosen || lit) Ink.accent.copy(alpha = 0.12f) else Color.Transparent
    // Own messages are aligned to the end edge and others to the start edge, so in RTL layouts own
    // messages sit on the left.
    Column(
        Modifier.fillMaxWidth().background(tint),
        horizontalAlignment = if (b.mine) Alignment.End else Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            if (b.gutter) {
                // The fixed-width box keeps card edges lined up across consecutive rows from one
                // sender, whether or not the avatar is drawn.
                Box(Modifier.width(T.s8)) {
                    // The gutter always keeps its width; only rows that carry the
                    // avatar show the face.
                    if (b.avatar) {
                        PersonAvatar(gender = b.senderGender, size = T.s7, photo = {
                            // The sender's profile photo, when there is one.
                            b.senderPhoto?.let { RemotePhoto(m, it, T.s7) }
                        })
                    }
                }
                Spacer(Modifier.width(T.s2))
            }
            // Direction in which the bubble is pulled outward for a reply.
            val ltr = LocalLayoutDirection.current == LayoutDirection.Ltr
            // Example: an own message in LTR sits on the right, so `tailward` is -1 and the card
            // is pulled left. Another sender's message in LTR gets +1 and is pulled right. RTL
            // flips both.
            val tailward = if (b.mine == ltr) -1f else 1f
            val density = LocalDensity.current
            // At density 2 this is 120 px. Releasing at or beyond this distance triggers a reply.
            val engagePx = with(density) { 60.dp.toPx() }
            // Hysteresis floor: the haptic only re-arms once the drag falls back under this
            // distance (40 px at density 2).
            val peekPx = with(density) { 20.dp.toPx() }
            // Kept at zero or above, so pulling toward the tail side never moves the card inward.
            var drag by remember { mutableFloatStateOf(0f) } // distance pulled outward
            val haptic = LocalHapticFeedback.current
            // Records whether the threshold haptic has already fired during the current pull.
            val primed = androidx.compose.runtime.remember { mutableStateOf(false) }
            // Deleted, pending and locally-numbered rows ("local-…") can't be
            // replied to by drag.
            val dragMod = if (onReply != null && !b.deleted && b.status == null && !b.id.startsWith("local-")) {
                // Keying on `b.id` restarts the gesture detector when the row shows a different
                // message. Because `drag` is state, the handler always reads its latest value.
                Modifier.pointerInput(b.id) {
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            if (drag >= engagePx) onReply()
                            primed.value = false
                            scope.launch {
                                // `onReply` has already run by this point, so the reply starts
                                // while the card is still sliding back.
                                animate(drag, 0f) { value, _ -> drag = value }
                            }
                        },
                        onDragCancel = {
                            primed.value = false
                            scope.launch { animate(drag, 0f) { value, _ -> drag = value } }
                        },
                    ) { _, amount ->
                        drag = (drag + amount * tailward).coerceAtLeast(0f)
                        // Edge-triggered: fires once when the engage threshold is
                        // newly crossed while dragging outward, never on return.
                        if (drag >= engagePx) {
                            // The 20–60 dp band keeps `primed` unchanged, so jitter around 60 dp
                            // cannot trigger repeated vibrations.
                            if (!primed.value) {
                                primed.value = true
                                haptic.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate)
                            }
                        } else if (drag < peekPx) {
                            primed.value = false
                        }
                    }
                }
            } else {
                Modifier
            }
            // Wrapping both layers in one box sizes `matchParentSize` on the arrow layer to the
            // card's bounds.
            Box(dragMod) {
                // The reply arrow sits behind the card and fades in as the
                // bubble is dragged away from it.
                if (drag > 0f) {
                    // Example: a 30 dp pull over a 60 dp threshold gives 0.5, so the arrow is half
                    // opaque at 75% scale. Past the threshold it stays at full opacity and full
                    // size.
                    val progress = (drag / engagePx).coerceIn(0f, 1f)
                    // Absolute alignment matches `translationX`, which ignores layout direction,
                    // so the arrow always sits on the edge the card moves away from.
                    val alignment = if (tailward > 0f) AbsoluteAlignment.CenterLeft else AbsoluteAlignment.CenterRight
                    Box(
                        Modifier.matchParentSize().padding(horizontal = T.s4),
                        contentAlignment = alignment,
                    ) {
                        Box(
                            Modifier
                                .graphicsLayer {
                                    alpha = progress
                                    scaleX = 0.5f + 0.5f * progress
                                    scaleY = 0.5f + 0.5f * progress
                                }
                                .clip(CircleShape)
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .padding(T.s2),
                        ) {
                            // The icon is decorative, so it has no content description.
                            Icon(NIcons.reply, contentDescription = null, Modifier.size(18.dp), tint = Ink.secondary)
                        }
                    }
                }
                // `translationX` moves the card only when drawing, not in layout, so neighbouring
                // rows stay put and the arrow behind is revealed.
                Box(Modifier.graphicsLayer { translationX = tailward * drag }) {
                    BubbleCard(m, b, design, cardModifier, onTap, onDouble, onLong, onQuote, onCancelFile, onOpenOnce, onPhoto, onVideo)
                }
            }
        }
        // Row-level actions for messages that failed to send.
        // Absent when no handler is wired.
        if (b.failed && (onRetry != null || onDiscard != null)) {
            // Each button appears only when its handler is non-null. A failed row with neither
            // handler shows no row at all.
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (onRetry != null) {
                    TextButton(onClick = onRetry) {
                        // Button labels come from the localized strings through `m.line`.
                        Text(m.line(K.retry), color = Ink.accent, style = TypeScale.caption)
                    }
                }
                if (onDiscard != null) {
                    TextButton(onClick = onDiscard) {
                        Text(m.line(K.chatDiscardConfirm), color = Ink.bad, style = TypeScale.caption)
                    }
                }
            }
        }
        // Reactions sit below the bubble, not on it.
        if (b.chips.isNotEmpty()) {
            // The small top gap separates the chips from the card above.
            Box(Modifier.padding(top = T.s1)) {
                // Chip taps go to `onToggle` with the chip's value, and the reactor-list request
                // goes to `onReactors`.
                ReactionChips(b.chips, onToggle, onReactors)
            }
        }
    }
}
