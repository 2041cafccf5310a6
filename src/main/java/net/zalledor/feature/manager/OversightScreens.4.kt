/*
 * Shows the manager's ward attention list, built from one oversight.attention() result that
 * rememberLoad fetches with the current generation. The load state picks what appears: a skeleton
 * while loading, a failure view that can call reload, an empty-state card when there are no rows,
 * or one clickable card per ward row. Each card shows, from top to bottom, the ward name with a
 * level icon and chip, a headline, the published period or a no-roster note, and then a wrapping
 * set of figures.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.zalledor.design.T
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.EmptyState
import net.zalledor.design.HairLine
import net.zalledor.design.LtrText
import net.zalledor.design.StatusChip
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.l10n.K
import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.manager.WardAttentionRow

// Ward attention tab content: loading, failed, empty and ready states, one card per ward row.
@Composable
internal fun WardAttentionScreenContent(
    strings: Strings,
    oversight: Oversight,
    onRowClick: (WardAttentionRow) -> Unit,
    generation: Int,
    reload: () -> Unit,
) {
    // The caller passes generation and reload, and the Failed branch receives reload, so a failed
    // fetch can be tried again from that view.
    val load = rememberLoad(strings, generation) { oversight.attention() }
    // Binding the state to l lets the Failed and Ready branches read their own payloads.
    when (val l = load) {
        Load.Loading -> LoadingSkeleton(4, 150)
        is Load.Failed -> Failed(l, strings, reload)
        is Load.Ready -> {
            // With no rows, EmptyState takes the place of everything else, so the asOf caption
            // appears only when at least one card follows.
            if (l.value.rows.isEmpty()) {
                EmptyState(
                    title = strings[K.wardAttentionNone],
                    body = strings[K.wardAttentionNoneBody],
                    icon = NIcons.building,
                )
            } else {
            Text(l.value.asOf, style = TypeScale.caption, color = Ink.secondary)
            Spacer(Modifier.height(T.s4))
            // Each onClick lambda is remembered with onRowClick and row as keys, so a card keeps
            // the same lambda across recompositions until either key changes.
            l.value.rows.forEach { row ->
                NCard(
                    modifier = Modifier.padding(bottom = T.s3),
                    onClick = remember(onRowClick, row) { { onRowClick(row) } },
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) gives the name all the width the icon and chip leave, so
                        // those stay at the end of the row and a long name is cut to one line with
                        // an ellipsis.
                        Text(
                            row.name,
                            style = TypeScale.heading,
                            color = Ink.primary,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(T.s3))
                        // Both "bad" and "warn" show the warning icon and "info" shows the info
                        // icon; any other value, such as "ok" or an unknown string, falls back to
                        // the check icon.
                        val lvlIcon = when (row.levelIcon) {
                            "bad" -> NIcons.warn; "warn" -> NIcons.warn; "info" -> NIcons.info; else -> NIcons.check
                        }
                        // The icon has no content description and uses the same tone tint as the
                        // chip next to it, whose label carries the level in words.
                        Icon(lvlIcon, null, Modifier.size(14.dp), tint = toneColor(row.level.tone))
                        Spacer(Modifier.width(T.s1))
                        StatusChip(
                            label = row.level.label,
                            tone = toneColor(row.level.tone),
                        )
                    }
                    Spacer(Modifier.height(T.s2))
                    Text(row.headline, style = TypeScale.label, color = Ink.primary)
                    Spacer(Modifier.height(T.s1))
                    // Published period, or a note that no roster is published.
                    row.period?.let { LtrText(it, TypeScale.caption, Ink.secondary) }
                        ?: Text(strings[K.noPublishedRoster], style = TypeScale.caption, color = Ink.secondary)
                    Spacer(Modifier.height(T.s4))
                    HairLine()
                    Spacer(Modifier.height(T.s4))
                    // Key figures; values flagged as LTR are forced left-to-right.
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(T.s5),
                        verticalArrangement = Arrangement.spacedBy(T.s3),
                    ) {
                        // FlowRow puts as many figures on a line as fit and wraps the rest, with
                        // T.s5 between columns and T.s3 between lines.
                        row.numbers.forEach { num ->
                            Column {
                                if (num.ltr) {
                                    LtrText(num.value, TypeScale.heading, Ink.primary)
                                } else {
                                    Text(num.value, style = TypeScale.heading, color = Ink.primary)
                                }
                                // Each figure's caption sits under its value, whichever text
                                // direction the value used.
                                Text(num.label, style = TypeScale.caption, color = Ink.secondary)
                            }
                        }
                    }
                }
            }
            }
        }
    }
}
