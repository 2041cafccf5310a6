/*
 * Two messaging sheet bodies built with Compose. The reactors content draws a header and then one
 * of three states. It takes those states from a `Load` holder that the caller owns. It never loads
 * data itself: it only reads `loadState` and increments `retryState`; `ReactorsSheet` loads the
 * reactors into such a holder, again on each retry, and shows the content. `DeleteSheet` wraps
 * `DeleteSheetContent` in an `NSheet`, with the messages the ids name, and passes the scope pick
 * and the dismiss callback through unchanged.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.DeleteScope
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.Reactor
import net.zalledor.shared.messaging.reactionsHeader
import net.zalledor.shared.messaging.reactors

/**
 * The roster behind a reaction: one row per reactor with emoji, avatar, name and,
 * when known, the time. While loading it shows a skeleton; a failure offers a retry
 * that bumps [retryState]; an empty list shows an empty state.
 */
@Composable
fun ColumnScope.reactorsSheetContent(
    messaging: Messaging,
    count: Int,
    loadState: MutableState<Load<List<Reactor>>>,
    retryState: MutableState<Int>,
) {
    // The delegated var writes through to the caller's `MutableState`, so `retry += 1` turns 0
    // into 1 and recomposes anything that reads that counter.
    var retry by retryState
    // The header is drawn for every load state, so the count shows even while loading or after a
    // failure.
    Column(
        modifier = Modifier.padding(bottom = T.S8),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header naming the reaction count.
        Text(
            text = messaging.reactionsHeader(count),
            color = Ink.primary,
            style = TypeScale.heading,
            modifier = Modifier.padding(horizontal = T.S5, vertical = T.S2),
        )
        // Binding the value to a local lets the `Failed` and `Ready` branches smart-cast it. A
        // `MutableState.value` property cannot be smart-cast when read directly.
        when (val load = loadState.value) {
            // The skeleton is drawn with fixed arguments and does not depend on `count`.
            Load.Loading ->
                Box(Modifier.padding(horizontal = T.S5)) { LoadingSkeleton(3, 52) }

            is Load.Failed ->
                Failed(load, messaging) { retry += 1 }

            is Load.Ready ->
                if (load.value.isEmpty()) {
                    // A `Ready` result with no reactors shows this line in place of rows, even if
                    // the header's count is nonzero.
                    EmptyState(messaging.line(K.chatReactionsEmpty))
                } else {
                    // Rows are composed eagerly in list order inside the `Column` with no keys, so
                    // a duplicated reactor appears twice.
                    load.value.forEach { reactor ->
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = T.TapMin)
                                    .padding(horizontal = T.S5),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(text = reactor.emoji, style = TypeScale.heading)
                            Spacer(Modifier.width(T.S3))
                            // The avatar size is `T.S8`, with the reactor's photo, name and gender
                            // passed straight through.
                            Avatar(
                                messaging,
                                reactor.photoUrl,
                                reactor.name,
                                T.S8,
                                reactor.gender,
                            )
                            Spacer(Modifier.width(T.S3))
                            // `weight(1f)` gives the name all the width left over, which pushes
                            // any time to the row's end. `maxLines = 1` keeps each row to one
                            // line.
                            Text(
                                text = reactor.name,
                                color = Ink.primary,
                                style = TypeScale.label,
                                modifier = Modifier.weight(1f),
                                maxLines = 1,
                            )
                            // The time is drawn only when it is non-null; otherwise the name's
                            // weight fills the space.
                            reactor.time?.let { LtrText(it, TypeScale.caption, Ink.quiet) }
                        }
                    }
                }
        }
    }
}

/**
 * The delete sheet: the picked scope goes to [onPick]. [selection] tells whether a
 * selection is being deleted; [ids] are the ids the delete acts on.
 */
@Composable
fun DeleteSheet(
    m: Messaging,
    chat: ChatThread,
    ids: List<String>,
    selection: Boolean,
    settingsHours: Int?,
    onPick: (DeleteScope) -> Unit,
    onDismiss: () -> Unit,
) {
    // `onDismiss` goes both to the sheet and into its content, so either one can close it.
    NSheet(onDismiss) {
        // The arguments are positional and in a different order from `DeleteSheet`'s parameters.
        DeleteSheetContent(
            selection,
            m,
            ids.mapNotNull(chat::message),
            chat,
            settingsHours,
            onDismiss,
            onPick,
        )
    }
}

/** Who reacted to [messageId], under a header with [total]. */
@Composable
fun ReactorsSheet(
    m: Messaging,
    conversationId: String,
    messageId: String,
    total: Int,
    onDismiss: () -> Unit,
) {
    val state = remember { mutableStateOf<Load<List<Reactor>>>(Load.Loading) }
    val retry = remember { mutableStateOf(0) }
    LaunchedEffect(retry.value) {
        state.value = Load.Loading
        state.value = load(m) { m.reactors(conversationId, messageId) }
    }
    NSheet(onDismiss) { reactorsSheetContent(m, total, state, retry) }
}
