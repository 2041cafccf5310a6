/*
 * Builds the body of the message-delete sheet: a title, any notes the thread supplies for the
 * chosen messages, and one tappable row per delete scope. DeleteSheetContent decides which scopes
 * appear and in what order, then passes the picked DeleteScope to onChoice. Each row is drawn by
 * DeleteChoice. All text comes through messaging, and the sheet holds no state of its own.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.DeleteScope
import net.zalledor.shared.messaging.Message
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.QUICK_REACTIONS

// region ---- Row menu + reactions + reply ------------------------------------

/** Normalize a typed emoji token to its variation-selector-16 presentation form. */
internal fun emojiVS16(token: String): String = token.replace("\uFE0F", "") + "\uFE0F"

/** Whether [token] is one of the catalogue's quick reactions. */
internal fun isQuickEmoji(token: String) = token in QUICK_REACTIONS

// endregion

// region ---- Delete sheet ----------------------------------------------------

/**
 * Delete sheet content: title, per-thread notes and the
 * Delete-for-me / Delete-for-everyone choices.
 */
@Composable
fun DeleteSheetContent(
    single: Boolean,
    messaging: Messaging,
    messages: List<Message>,
    thread: ChatThread,
    peerId: Int?,
    onDelete: () -> Unit,
    onChoice: (DeleteScope) -> Unit,
) {
    // verticalScroll comes before the paddings, so the side and bottom insets scroll with the
    // content rather than staying fixed around it.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.s5)
            .padding(bottom = T.s8),
    ) {
        // With single set, the title is messaging.selectedCount for messages.size; otherwise it is
        // the fixed delete-title line.
        val title =
            if (single) messaging.selectedCount(messages.size) else messaging.line(
                K.chatDeleteTitle,
            )
        Text(text = title, style = TypeScale.heading, color = Ink.primary)

        // Per-thread notes shown above the choices.
        thread.deleteNotes(messages, single, peerId).forEach { note ->
            Text(
                text = note,
                style = TypeScale.caption,
                color = Ink.secondary,
                modifier = Modifier.padding(top = T.s1),
            )
        }

        Spacer(Modifier.size(T.s3))
        // Computed once so both branches use the same answer; when false, only Delete-for-me is
        // offered, so at least one choice always shows.
        val canEraseAny = thread.canEraseAny(messages)
        // Order depends on single: Delete-for-me comes first when single is true, and
        // Delete-for-everyone, when allowed, comes first otherwise.
        if (single) {
            DeleteChoice(messaging.line(K.chatDeleteForMe)) { onChoice(DeleteScope.Me) }
            if (canEraseAny) {
                DeleteChoice(messaging.line(K.chatDeleteForEveryone)) {
                    onChoice(DeleteScope.Everyone)
                }
            }
        } else {
            if (canEraseAny) {
                DeleteChoice(messaging.line(K.chatDeleteForEveryone)) {
                    onChoice(DeleteScope.Everyone)
                }
            }
            DeleteChoice(messaging.line(K.chatDeleteForMe)) { onChoice(DeleteScope.Me) }
        }

        // Cancel is end-aligned and its click runs onDelete, not onChoice, so no scope is
        // reported.
        TextButton(onClick = onDelete, modifier = Modifier.align(Alignment.End)) {
            Text(messaging.line(K.cancel))
        }
    }
}

/**
 * One full-width, rounded, tinted row with a red remove icon and a label; tapping anywhere on it
 * runs onClick.
 */
@Composable
private fun DeleteChoice(label: String, onClick: () -> Unit) {
    // Modifier order matters here. The bottom padding sits outside the clip and background, which
    // leaves an untinted gap between rows. The clip comes before background and clickable, so both
    // the fill and the ripple take the rounded shape. The last padding insets the content inside
    // the tinted area, and heightIn keeps the row at least T.tapMin tall.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = T.s2)
            .heightIn(min = T.tapMin)
            .clip(RoundedCornerShape(T.rSm))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .padding(horizontal = T.s4, vertical = T.s3),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label beside the icon carries the meaning, so the icon has no content description.
        Icon(NIcons.remove, contentDescription = null, modifier = Modifier.size(20.dp), tint = Ink.bad)
        Spacer(Modifier.width(T.s3))
        Text(text = label, style = TypeScale.label, color = Ink.bad)
    }
}

// endregion
