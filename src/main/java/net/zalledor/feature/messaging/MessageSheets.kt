/*
 * Maps message actions to icons and draws a horizontally scrolling row of quick-reaction emoji,
 * highlighting the one the user already chose. actionIcon is a plain lookup. ReactionBar walks
 * QUICK_REACTIONS in order, compares each emoji with selected to style it, and hands the tapped
 * emoji to onPick. ReactionPickerSheet offers the same set in a sheet. Spoken labels come from the
 * Messaging instance's localized strings.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.MessageAction
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.QUICK_REACTIONS
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import net.zalledor.design.NSheet
import net.zalledor.design.T.S12
import net.zalledor.design.T.S5
import net.zalledor.design.T.S8

/**
 * With no else branch the when must cover every MessageAction, so a new action will not compile
 * until it is given an icon here.
 */
internal fun actionIcon(a: MessageAction): ImageVector = when (a) {
    MessageAction.React -> NIcons.react
    MessageAction.Reply -> NIcons.reply
    MessageAction.Copy -> NIcons.copy
    MessageAction.Save -> NIcons.save
    MessageAction.Edit -> NIcons.edit
    // Toggle pairs share one icon, so only the action itself tells Star from Unstar, Pin from
    // Unpin and Remind from CancelRemind.
    MessageAction.Star, MessageAction.Unstar -> NIcons.star
    MessageAction.Pin, MessageAction.Unpin -> NIcons.pin
    MessageAction.Forward -> NIcons.forward
    MessageAction.Info -> NIcons.info
    MessageAction.Remind, MessageAction.CancelRemind -> NIcons.alarm
    MessageAction.Translate -> NIcons.language
    MessageAction.Report -> NIcons.flag
    MessageAction.Select -> NIcons.select
    MessageAction.Delete -> NIcons.remove
}

/** The quick-reaction row over the shared [QUICK_REACTIONS] set. */
@Composable
internal fun ReactionBar(
    m: Messaging,
    /** The reaction the user has already made to this message, if any. */
    selected: String?,
    onPick: (String) -> Unit,
) {
    Row(
        Modifier
            .semantics(mergeDescendants = false) {
                // The row gets one label for the whole bar; mergeDescendants is false, so each
                // chip below keeps its own node and label.
                contentDescription = m.line(K.chatQuickReactions)
            }
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.surface)
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = T.s2, vertical = T.s1),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        for (emoji in QUICK_REACTIONS) {
            // When selected is null no emoji matches, so every chip is drawn plain.
            val isSelected = emoji == selected
            // The minimum size keeps every tap target at least T.s10 square. Clipping before the
            // background and click makes the tint and ripple circular.
            Box(
                Modifier
                    .sizeIn(minWidth = T.s10, minHeight = T.s10)
                    .clip(CircleShape)
                    .then(
                        if (isSelected)
                            Modifier
                                .background(Ink.accent.copy(alpha = 0.12f))
                                .border(1.5.dp, Ink.accent, CircleShape)
                        else Modifier
                    )
                    .clickable { onPick(emoji) }
                    .semantics(mergeDescendants = false) {
                        // The label flips between the remove and add wording. Yet the tap always
                        // calls onPick with the same emoji, so whatever onPick does decides what a
                        // tap on the chosen chip means.
                        contentDescription = m.s.fill(
                            if (isSelected) K.chatReactionRemove
                            else K.chatReactionAdd,
                            "emoji" to emoji,
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                Text(emoji, style = TypeScale.heading)
            }
        }
    }
}

/** Sheet for picking a reaction from the shared [QUICK_REACTIONS] set. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ReactionPickerSheet(
    messaging: Messaging,
    onReact: (String) -> Unit,
    onDismiss: () -> Unit,
) = NSheet(onDismiss = onDismiss) {
    // FlowRow wraps the emoji onto extra rows when they do not fit the width and centres each row;
    // the outer semantics label names the whole group for screen readers.
    FlowRow(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = S5)
                .padding(bottom = S8)
                .semantics { contentDescription = messaging.line(K.chatQuickReactions) },
        horizontalArrangement = Arrangement.Center,
    ) {
        // Draws one S12-sized tap target per QUICK_REACTIONS entry, in list order; a tap passes
        // the emoji string itself to onReact, and nothing here calls onDismiss, so closing after a
        // pick is up to the caller.
        QUICK_REACTIONS.forEach { emoji ->
            Box(
                modifier =
                    Modifier
                        .size(S12)
                        .clickable { onReact(emoji) }
                        .semantics {
                            // The spoken label is the chatReactionAdd template with the emoji
                            // filled into its "emoji" placeholder.
                            contentDescription =
                                messaging.s
                                    .fill(K.chatReactionAdd, "emoji" to emoji)
                        },
                contentAlignment = Alignment.Center,
            ) { Text(text = emoji, style = TypeScale.title) }
        }
    }
}
