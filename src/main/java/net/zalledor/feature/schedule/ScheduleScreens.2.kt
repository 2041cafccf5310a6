/*
 * Builds the schedule tab's list content and the two small cards it reuses. scheduleLazyBody reads
 * the caller's MutableState holders for mode, view, date and load results, then adds lazy list
 * items to match. Toggles and buttons write back into those same holders, so changing one rebuilds
 * the body with a different set of items. Taps leave the screen through onSelect as an id string
 * built by Grid, such as the ward roster id or a handoff id.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import kotlinx.datetime.LocalDate
import net.zalledor.design.T
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NoteCard
import net.zalledor.design.EmptyState
import net.zalledor.design.Segmented
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.l10n.K
import net.zalledor.shared.schedule.MySchedule
import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.schedule.WardRoster

/**
 * Renders list-view entries as rows inside one card. Each row shows the day label, the title and a
 * subtitle, and the subtitle becomes a button when the entry has a handoff.
 */
@Composable
private fun ListCard(
    entries: List<net.zalledor.shared.schedule.ListEntry>,
    onSelect: (String) -> Unit,
) {
    net.zalledor.design.NCard {
        Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
            for (entry in entries) {
                // Each row is at least T.tapMin tall so it meets the touch-target size. Its
                // accessibility description is the entry title alone, not the day or subtitle.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = T.tapMin)
                        .semantics { contentDescription = entry.title },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(entry.dayLabel, style = TypeScale.label, color = Ink.tertiary)
                    Spacer(Modifier.width(T.s3))
                    Text(
                        entry.title,
                        style = TypeScale.label,
                        color = Ink.primary,
                        modifier = Modifier.weight(1f),
                    )
                    // Copying to a local lets the null check smart-cast, so the non-null id is
                    // captured by the click lambda.
                    val handoffId = entry.handoffId
                    if (handoffId != null) {
                        // The handoff id is wrapped by Grid.handoffId before being passed to
                        // onSelect, giving it the same id form as other selections.
                        TextButton(onClick = { onSelect(Grid.handoffId(handoffId)) }) {
                            Text(entry.subtitle)
                        }
                    } else {
                        // Without a handoff, the spacer and caption-styled subtitle take the
                        // button's place, keeping the gap after the title.
                        Spacer(Modifier.width(T.s2))
                        Text(entry.subtitle, style = TypeScale.caption, color = Ink.secondary)
                    }
                }
            }
        }
    }
}
