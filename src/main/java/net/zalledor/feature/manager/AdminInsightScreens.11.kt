/*
 * Builds pieces of the manager's review screens: an app-bar back button and a bottom sheet for
 * replying to one store review. The sheet keeps the draft, two progress flags and the latest
 * suggestion in remembered Compose state. It can ask StoreReviews for a suggested rewrite of the
 * draft, which the user may copy into the text field. It then sends the draft through
 * replyToReview. Both calls run in a scope tied to the sheet's composition.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.admin.Suggestion
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// ── Shared app-bar back button ───────────────────────────────────────────────

@Composable
private fun BackAction(onBack: () -> Unit) {
    // Only forwards the tap to the caller; what "back" does is decided by whoever passes onBack.
    IconButton(onClick = {
        onBack()
    }) {
        Icon(NIcons.back, contentDescription = null)
    }
}

// ── Reply / suggest-fix sheet ────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ReplySheet(
    card: ReviewCard,
    reviews: StoreReviews,
    toaster: Toaster,
    strings: Strings,
    onDismiss: () -> Unit,
    onSend: (note: String?) -> Unit,
) {
    // Any edit to the draft also clears the suggestion, so a suggestion never stays on screen
    // after the text it was made from has changed.
    var draft by remember { mutableStateOf("") }
    // busy gates the send button and rewriting gates the rewrite button; each is set before its
    // coroutine starts and reset in finally, so the button re-enables after success or failure
    // alike.
    var busy by remember { mutableStateOf(false) }
    var rewriting by remember { mutableStateOf(false) }
    var suggestion by remember { mutableStateOf<Suggestion?>(null) }
    // rememberCoroutineScope cancels its jobs when the sheet leaves composition, so dismissing the
    // sheet cancels pending rewrite or send calls.
    val scope = rememberCoroutineScope()

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
            Text(strings.get(K.strReply), style = TypeScale.titleMd)
            Surface(color = T.border, shape = T.radiusXs) {
                Text(card.excerpt, style = TypeScale.meta, modifier = Modifier.padding(T.s2))
            }
            OutlinedTextField(
                value = draft,
                onValueChange = {
                    draft = it
                    suggestion = null
                },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(strings.get(K.strReplyNote)) },
                minLines = 3,
            )
            // The enabled check looks at the review's own comment, not the draft, so a rewrite can
            // be requested while the draft is still empty.
            TonalButton(
                onClick = {
                    rewriting = true
                    suggestion = null
                    // Runs the current draft through the AI rewrite.
                    scope.launch {
                        try {
                            // Sends the card id with the draft as it was at tap time; a successful
                            // result replaces the cleared suggestion.
                            suggestion = reviews.suggestReply(card.id, draft)
                        } catch (_: Exception) {
                            // On failure the suggestion stays null, because it was cleared before
                            // launch, so no stale panel is shown.
                            toaster.show("Could not rewrite")
                        } finally {
                            rewriting = false
                        }
                    }
                },
                enabled = card.comment.isNotBlank() && !rewriting,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(NIcons.sparkle, null, Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2))
                Text(strings.get(if (rewriting) K.strAiRewriting else K.strAiRewrite), style = TypeScale.label)
            }
            suggestion?.let { s ->
                SuggestionPanelForItem(s.text, s.source) {
                    // A suggestion with empty text is ignored on tap: the draft is unchanged and
                    // the panel stays.
                    if (s.text.isNotEmpty()) {
                        draft = s.text
                        suggestion = null
                        toaster.show(strings.get(K.strAiUsed))
                    }
                }
            }
            Button(
                onClick = {
                    busy = true
                    scope.launch {
                        try {
                            // onSend runs only after replyToReview returns without throwing, and
                            // it receives the same draft text that was sent.
                            reviews.replyToReview(card.id, draft)
                            onSend(draft)
                        } catch (_: Exception) {
                            toaster.show("Could not send")
                        } finally {
                            busy = false
                        }
                    }
                },
                enabled = draft.isNotBlank() && !busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(NIcons.send, null, Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2))
                Text(strings.get(if (busy) K.strSendingReply else K.strSendReply), style = TypeScale.label)
            }
        }
    }
}
