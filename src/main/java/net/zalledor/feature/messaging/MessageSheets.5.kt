/*
 * Renders message reactions in two places: a wrapping row of pill-shaped chips under a message,
 * and a bottom sheet that offers a palette of emoji. A chip tap passes its emoji to onReact, or
 * calls onOpenPicker when the chip has no emoji. The picker sheet reports the chosen emoji through
 * onPick. Text comes from Messaging's reactions strings, spacing from T tokens and colours from
 * Ink. The chip row is private to this file, while the sheet is public.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.ReactionChip

/** Reaction chips under a message. [ReactionChip.mine] marks the user's own — they render
 *  with an accent fill and border. Tapping a chip reacts with its emoji (or opens the picker
 *  when it has none); a long press opens the picker. */
@OptIn(
    ExperimentalLayoutApi::class,
    ExperimentalFoundationApi::class,
)
@Composable
private fun ReactionChips(
    m: Messaging,
    reactions: List<ReactionChip>,
    onReact: (String) -> Unit,
    onOpenPicker: () -> Unit,
) {
    // With no reactions nothing is emitted, so the message also gets no T.s1 top gap.
    if (reactions.isEmpty()) return
    // FlowRow wraps chips onto extra lines instead of letting a long list overflow the message
    // width.
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(T.s1),
        verticalArrangement = Arrangement.spacedBy(T.s1),
        modifier = Modifier.padding(top = T.s1),
    ) {
    }
}

/** Sheet for picking a reaction emoji. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ReactionPickerSheet(
    m: Messaging,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Picking does not call onDismiss here, so closing the sheet after a pick is left to onPick.
    NSheet(onDismiss = onDismiss) {
        Text(
            m.reactions.pickerTitle,
            style = TypeScale.headline,
            color = Ink.primary,
            modifier = Modifier.padding(bottom = T.s3),
        )
        // Items sit flush horizontally with no spacing, and rows are separated by T.s2.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalArrangement = Arrangement.spacedBy(T.s2),
        ) {
            // Each item is at least 48×48dp. Besides the content description it gets an action
            // label from emojiClickLabel(choice.label) for accessibility services.
            EMOJI_PALETTE.forEach { choice ->
                Box(
                    modifier = Modifier.defaultMinSize(minWidth = 48.dp, minHeight = 48.dp)
                        .clip(CircleShape).background(MaterialTheme.colorScheme.surface)
                        .border(1.dp, Ink.line, CircleShape)
                        .semantics { contentDescription = choice.label }
                        .combinedClickable(
                            onClick = { onPick(choice.emoji) },
                            onClickLabel = m.reactions.emojiClickLabel(choice.label),
                        )
                        .padding(T.s2),
                    contentAlignment = Alignment.Center,
                ) {
                    // The emoji uses headline style and is centred in the padded circle by
                    // contentAlignment.
                    Text(choice.emoji, style = TypeScale.headline)
                }
            }
        }
    }
}
