/*
 * Renders message bottom sheets in NSheet, and two of them follow the same loading path. The
 * reactors sheet and the edit-history sheet each fetch through load(...) into a Load value,
 * starting from Load.Loading. They pass that value to LoadOutcome with a lambda that draws the
 * loaded list, plus an empty-list message. The reactors sheet reruns its fetch when its reload
 * counter changes, while the history sheet refetches only when the message id changes. All visible
 * and spoken text comes from Messaging lookups keyed by K entries.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import net.zalledor.design.NSheet
import net.zalledor.design.T.S1
import net.zalledor.design.T.S12
import net.zalledor.design.T.S2
import net.zalledor.design.T.S3
import net.zalledor.design.T.S4
import net.zalledor.design.T.S5
import net.zalledor.design.T.S6
import net.zalledor.design.T.S7
import net.zalledor.design.T.S8
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.QUICK_REACTIONS
import net.zalledor.shared.messaging.Reactor

/**
 * Bottom sheets for messages: the react-with-emoji picker, the reactors list, and the
 * edit-history diff, each shown in the shared [NSheet].
 */

/**
 * Lists who reacted to one message; total feeds only the title, so the title count comes from the
 * caller and not from the size of the loaded list.
 */
@Composable
fun ReactorsSheet(
    m: Messaging,
    conversationId: String,
    messageId: String,
    total: Int,
    onDismiss: () -> Unit,
) {
    // Retry increments this counter, which changes the LaunchedEffect key below; the running fetch
    // is cancelled and a new one starts.
    var reload by remember { mutableStateOf(0) }
    // Held with remember, so it survives recomposition but resets to Load.Loading when the sheet
    // leaves composition.
    var state by remember { mutableStateOf<Load<List<Reactor>>>(Load.Loading) }
    LaunchedEffect(reload) {
        // Resetting to Loading before each fetch makes a retry after a failure show the loading
        // state instead of the old outcome.
        state = Load.Loading
        // The result of load, which gets m and the provider call as a lambda, replaces state in
        // one assignment once the fetch finishes.
        state = load(m) { m.provider.reactors(conversationId, messageId) }
    }
    NSheet(onDismiss = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(horizontal = S5).padding(bottom = S6)) {
            Text(
                text = m.s.fill(K.chatReactorsTitle, "n" to total),
                style = TypeScale.bodyLargeEmphasized,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(horizontal = S1).padding(bottom = S3),
            )
            // The retry callback only bumps reload, so all refetching goes through the
            // LaunchedEffect above; the trailing lambda receives the loaded list.
            LoadOutcome(
                m,
                load = state,
                onRetry = { reload++ },
            ) { list ->
                if (list.isEmpty()) {
                    // An empty reactor list shows the chatEmpty text, centred, instead of an empty
                    // column.
                    Text(
                        text = m.line(K.chatEmpty),
                        style = TypeScale.body,
                        color = MaterialTheme.colorScheme.outline,
                        modifier = Modifier.fillMaxWidth().padding(vertical = S4),
                        textAlign = TextAlign.Center,
                    )
                } else {
                    Column {
                        list.forEach { reactor ->
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .semantics {
                                            // Name and emoji share one label, so a screen reader
                                            // reads each reactor row as a single phrase.
                                            contentDescription =
                                                "${reactor.profile.name} ${reactor.emoji}"
                                        },
                            ) {
                                // The avatar shows the profile initials at size S7, with an S2
                                // spacer before the name.
                                ContactAvatar(reactor.profile.initials, size = S7)
                                Spacer(Modifier.size(S2))
                                // weight(1f) gives the name all leftover width and pushes the
                                // emoji to the row's end; long names are cut to one ellipsized
                                // line so the emoji always stays visible.
                                Text(
                                    text = reactor.profile.name,
                                    style = TypeScale.bodyEmphasized,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    modifier = Modifier.weight(1f),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Text(text = reactor.emoji, style = TypeScale.body)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * The "edited" diff: every recorded revision rendered as a readable line diff against its
 * predecessor (or against the current body, for the newest revision).
 */
@Composable
private fun EditHistorySheet(
    messaging: Messaging,
    provider: ChatProvider,
    message: Message,
    onDismiss: () -> Unit,
) {
    // produceState is keyed on message.id, so a different message restarts the fetch; until it
    // finishes the value stays Load.Loading.
    val revisions by produceState<Load<List<Revision>>>(Load.Loading, message.id) {
        value = load(messaging) { provider.revisions(message.conversationId, message.id) }
    }
    // Passes Dp.Unspecified as maxHeight in place of NSheet's default for that parameter.
    NSheet(onDismiss = onDismiss, maxHeight = androidx.compose.ui.unit.Dp.Unspecified) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = S5)
                    .padding(bottom = S6),
            verticalArrangement = Arrangement.spacedBy(S3),
        ) {
            Text(
                text = messaging.line(K.chatEditHistory),
                style = TypeScale.bodyLargeEmphasized,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.padding(horizontal = S1),
            )
            LoadOutcome(messaging, load = revisions, onRetry = {}) { list ->
                if (list.isEmpty()) {
                    Text(
                        text = messaging.line(K.chatNoRevisions),
                        style = TypeScale.body,
                        color = MaterialTheme.colorScheme.outline,
                        modifier = Modifier.fillMaxWidth().padding(vertical = S4),
                        textAlign = TextAlign.Center,
                    )
                } else {
                    // Each revision is paired with the body of the entry after it, and the last
                    // entry with the current message body; for [r0, r1, r2] this gives r0 against
                    // r1, r1 against r2, and r2 against message.body.
                    list.forEachIndexed { index, revision ->
                        // The newest revision diffs against the current body; each further
                        // one against its predecessor.
                        val next = list.getOrNull(index + 1)?.body ?: message.body
                        // diffLines gets the earlier text first and the later text second, and
                        // returns pairs of DiffKind and line text.
                        val diff = diffLines(revision.body, next)
                        Column {
                            // The stamp fills in the revision time and the editor's initials; when
                            // editedBy is null, the safe call passes null on to orDash.
                            Text(
                                text =
                                    messaging.t(
                                        K.chatRevisionStamp,
                                        "time" to revision.createdAt.time(),
                                        "who" to revision.editedBy?.initials.orDash(),
                                    ),
                                style = TypeScale.callout,
                                color = MaterialTheme.colorScheme.outline,
                            )
                            // Each diff entry is destructured into kind and line; added lines use
                            // tertiary, removed lines use error, and unchanged lines use
                            // onSurfaceVariant.
                            diff.forEach { (kind, line) ->
                                val color =
                                    when (kind) {
                                        DiffKind.Added -> MaterialTheme.colorScheme.tertiary
                                        DiffKind.Removed -> MaterialTheme.colorScheme.error
                                        DiffKind.Same -> MaterialTheme.colorScheme.onSurfaceVariant
                                    }
                                // Unchanged lines get no prefix, while added and removed lines get
                                // their symbol and a space; monospace keeps the lines aligned. The
                                // spoken label always includes the symbol, even for unchanged
                                // lines.
                                Text(
                                    text = (if (kind == DiffKind.Same) "" else "${kind.symbol} ") + line,
                                    style = TypeScale.callout.copy(fontFamily = FontFamily.Monospace),
                                    color = color,
                                    modifier =
                                        Modifier.fillMaxWidth()
                                            .semantics { contentDescription = "${kind.symbol} $line" },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
