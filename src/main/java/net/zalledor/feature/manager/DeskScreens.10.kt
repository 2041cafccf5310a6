/*
 * Renders the announcements tab inside a column by loading announcements through rememberLoad and
 * branching on the resulting Load state. The caller shares two pieces of state with it. Bumping
 * reloadCount, or changing gen, starts a new load. Composing is set to true from the empty-state
 * button. Each loaded entry becomes one card with a title and chip row, an optional scope line,
 * the message, counts, and a sender and stamp footer.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Announcements

// Announcements tab page content: loading, failed, empty or the list of sent cards.
@Composable
internal fun ColumnScope.AnnouncementsTab(
    strings: Strings,
    announcements: Announcements,
    reloadCount: MutableIntState,
    composing: MutableState<Boolean>,
    gen: Int,
    reload: () -> Unit,
) {
    // The key passed to rememberLoad is the sum of reloadCount and gen, so a change to either one
    // changes the key and triggers a fresh load; for example, reloadCount 2 with gen 1 gives key
    // 3.
    val load = rememberLoad(strings, reloadCount.intValue + gen) { loadSentAnnouncements(announcements) }
    // Binding the result to state lets the Failed and Ready branches smart-cast and read their
    // payloads.
    when (val state = load) {
        Load.Loading -> LoadingSkeleton(4, 96)
        is Load.Failed -> Failed(state, strings, reload)
        is Load.Ready -> {
            if (state.value.isEmpty()) {
                EmptyState(
                    strings[K.announcementsEmpty],
                    icon = NIcons.send,
                    action = {
                        Button(onClick = { composing.value = true }) {
                            Text(announcements.newLabel, style = TypeScale.label)
                        }
                    },
                )
            } else {
                state.value.forEach { card ->
                    NCard(Modifier.padding(bottom = T.s3)) {
                        // Top alignment keeps the chip level with the first line of the title when
                        // a long title wraps.
                        Row(verticalAlignment = Alignment.Top) {
                            // The weight gives the title whatever width is left after the spacer
                            // and chip are measured, so a long title wraps instead of squeezing
                            // the chip.
                            Text(
                                card.title,
                                style = TypeScale.label,
                                color = Ink.primary,
                                modifier = Modifier.weight(1f),
                            )
                            Spacer(Modifier.width(T.s3))
                            // Pending cards show their chip in the warning colour and all others
                            // in secondary.
                            StatusChip(
                                card.chip,
                                if (card.pending) Ink.warn else Ink.secondary,
                            )
                        }
                        // The scope line and the spacer above it appear only when scope is
                        // non-null.
                        card.scope?.let {
                            Spacer(Modifier.height(T.s1))
                            Text(it, style = TypeScale.caption, color = Ink.secondary)
                        }
                        Spacer(Modifier.height(T.s2))
                        // The message is capped at three lines with an ellipsis, so a long text
                        // cannot stretch the card.
                        Text(
                            card.message,
                            style = TypeScale.caption,
                            color = Ink.primary,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Spacer(Modifier.height(T.s3))
                        Text(card.counts, style = TypeScale.label, color = Ink.primary)
                        Spacer(Modifier.height(T.s1))
                        Row {
                            // The sender takes the remaining width, which keeps the stamp pinned
                            // to the end of the row.
                            Text(
                                card.sender,
                                style = TypeScale.caption,
                                color = Ink.secondary,
                                modifier = Modifier.weight(1f),
                            )
                            Spacer(Modifier.width(T.s3))
                            LtrText(card.stamp, TypeScale.caption, Ink.secondary)
                        }
                    }
                }
            }
        }
    }
}
