/*
 * Renders the message composer at the bottom of a chat thread, or a centred notice instead when
 * the thread carries a blocked line. The caller owns the draft text and the staged files and gets
 * every change back through callbacks. The only local state is the index of the selected staged
 * attachment. Selecting a tray item sets that index, which opens the inline caption preview, and
 * finishing the preview clears it again. The input row switches between an attach button with a
 * text field, a send or save button, and a caller-supplied mic slot, depending on recording,
 * editing and what is staged.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.OutgoingFile

/**
 * recording hides the attach button and the text field, mic fills the trailing slot when no send
 * button is shown, and onSendNow receives a caption but by default ignores it and calls onSend.
 */
@Composable
internal fun Composer(
    messaging: Messaging,
    chat: ChatThread,
    draft: String,
    onDraft: (String) -> Unit,
    files: List<OutgoingFile>,
    onFiles: (List<OutgoingFile>) -> Unit,
    replyTo: BubbleView?,
    onCancelReply: () -> Unit,
    editing: Boolean,
    onCancelEdit: () -> Unit,
    onAttach: () -> Unit,
    onSend: () -> Unit,
    recording: Boolean = false,
    mic: (@Composable () -> Unit)? = null,
    coach: CoachTargets? = null,
    maxCaption: Int? = null,
    onSendNow: (String) -> Unit = { onSend() },
) {
    // Index of the selected staged attachment, or null when none is selected.
    var staged by remember { mutableStateOf<Int?>(null) }

    // A non-null blocked line replaces the whole composer, so no banners, tray or input are drawn.
    val blocked = chat.blockedLine
    if (blocked != null) {
        Text(
            blocked,
            modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(T.S4),
            style = TypeScale.body,
            color = Ink.secondary,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
        // The early return happens after staged is remembered, so the selected index survives
        // while the thread is blocked.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = T.S3, vertical = T.S2),
    ) {
        // Editing-own-message banner with a cancel.
        if (editing) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(NIcons.edit, null, modifier = Modifier.size(16.dp), tint = Ink.accent)
                Text(
                    " " + messaging.line(K.chatEditing),
                    style = TypeScale.caption,
                    color = Ink.accent,
                    modifier = Modifier.weight(1f),
                )
                TextButton(onClick = onCancelEdit) {
                    Text(messaging.line(K.chatEditCancel), style = TypeScale.caption)
                }
            }
        }
        // Reply context banner with a cancel ("Replying to · <snippet> · Cancel").
        if (replyTo != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(messaging.line(K.chatReplyingTo), style = TypeScale.caption, color = Ink.accent)
                    // A reply to a message with no text shows its first attachment's label, and an
                    // empty line if it has no attachments either.
                    Text(
                        replyTo.text.ifEmpty { replyTo.attachments.firstOrNull()?.label ?: "" },
                        style = TypeScale.caption,
                        color = Ink.secondary,
                        maxLines = 1,
                    )
                }
                TextButton(onClick = onCancelReply) {
                    Text(messaging.line(K.chatReplyCancel), style = TypeScale.caption)
                }
            }
        }
        // Staged-attachments tray. Selecting an item opens the inline caption
        // preview; removing one drops it from the staged files.
        if (files.isNotEmpty()) {
            // Remembered with no keys because it only writes the staged state, which is read fresh
            // on every recomposition.
            val onSelect = remember { { i: Int -> staged = i } }
            // Keyed on files so the filter works on the current list, for example removing index 1
            // from [a, b, c] hands [a, c] to onFiles.
            val onRemove = remember(onFiles, files) {
                { i: Int ->
                    staged = staged?.let { s -> if (s == i) null else if (s > i) s - 1 else s }
                    onFiles(files.filterIndexed { index, _ -> index != i })
                }
            }
            AttachTray(messaging, files, onSelect, onRemove)
        }
        // Inline staged caption editor shown above the composer once an
        // item is selected.
        val idx = staged
        if (idx != null) {
            // Order matters: the remaining files are handed back first, then the preview closes,
            // then the caption is either sent at once or kept as the draft.
            val onStaged = remember(onFiles, onDraft, onSendNow) {
                { left: List<OutgoingFile>, caption: String, send: Boolean ->
                    onFiles(left)
                    staged = null
                    if (send) onSendNow(caption) else onDraft(caption)
                }
            }
            // Receives the full staged list, the selected index, the current draft and the
            // optional caption limit, and reports back through onStaged.
            StagedPreview(messaging, files, idx, draft, maxCaption, onStaged)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While recording, the attach button and the field are hidden.
            if (!recording) {
            // No attach button while editing.
            if (!editing) {
                // Shown only when not recording and not editing.
                IconButton(
                    onClick = onAttach,
                    modifier = Modifier.coachTarget(coach, "thread.attach"),
                ) {
                    Icon(NIcons.attach, messaging.line(K.messageAttach))
                }
            }
            // The field only reports edits through onDraft and shows whatever draft the caller
            // passes back, growing up to five lines.
            OutlinedTextField(
                value = draft,
                onValueChange = onDraft,
                modifier = Modifier.weight(1f),
                placeholder = { Text(messaging.line(K.messageHint)) },
                maxLines = 5,
            )
            }
            // Send/check while typing, with staged files, while editing, or
            // when there is no mic; otherwise the mic slot, which takes the
            // field's place while recording.
            if (!recording && (draft.isNotBlank() || files.isNotEmpty() || editing || mic == null)) {
                // Enabled only when there is non-blank text or a staged file, so editing with a
                // blank draft, or having no mic, shows a disabled button.
                IconButton(
                    onClick = onSend,
                    modifier = Modifier.coachTarget(coach, "thread.send"),
                    enabled = draft.isNotBlank() || files.isNotEmpty(),
                ) {
                    // While editing, the same button saves the edit and shows a check instead of
                    // the send icon.
                    if (editing) {
                        Icon(
                            NIcons.check,
                            contentDescription = messaging.line(K.chatEditSave),
                            tint = Ink.accent,
                        )
                    } else {
                        Icon(
                            NIcons.send,
                            contentDescription = messaging.line(K.messageSend),
                            tint = Ink.accent,
                        )
                    }
                }
            } else {
                // Recording gives this slot weight 1f so the mic takes the field's width; it
                // shares the "thread.send" coach key with the send button, and with a null mic the
                // box stays empty.
                Box((if (recording) Modifier.weight(1f) else Modifier).coachTarget(coach, "thread.send")) { mic?.invoke() }
            }
        }
    }
}
