/*
 * Renders the staff-leave board from a Load result: a skeleton while loading, a failure view with
 * a retry, an empty state when there are no groups, or grouped member cards otherwise. The
 * composable keeps no state of its own. The board, strings and retry counter all come from the
 * caller, and tapping a card only calls openMember. Retrying works by incrementing the shared
 * MutableIntState, so whatever reads that counter decides when to load again.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.StaffLeaveBoard
import net.zalledor.shared.manager.StaffLeaveView

/* ── Staff leave ─────────────────────────────────────────────────────────── */

/**
 * A read-only board of team members on leave, in groups. It carries no action: a row
 * only opens the member through [openMember].
 */
@Composable
private fun BoxScope.staffLeaveContent(
    load: Load<StaffLeaveBoard>,
    strings: Strings,
    retry: MutableIntState,
    openMember: (StaffLeaveView) -> Unit,
) {
    // The whole board, with every group and card, sits in this one column, so it scrolls as a
    // single page rather than per group.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .pageScroll()
            .padding(horizontal = T.gutter, vertical = T.s4),
    ) {
        // Each Load state gets its own branch. The Failed lambda only bumps the counter, for
        // example from 2 to 3, and never calls a loader itself.
        when (load) {
            // Four placeholder rows, each of height 110, stand in while the board loads.
            Load.Loading -> LoadingSkeleton(rows = 4, rowHeight = 110)
            is Load.Failed -> Failed(load, strings) { retry.intValue = retry.intValue + 1 }
            is Load.Ready -> {
                val board = load.value
                // Only an empty group list picks the empty state. A board with groups still shows
                // its summary and titles even if a group has no rows.
                if (board.groups.isEmpty()) {
                    EmptyState(
                        title = strings.get(K.staffLeaveNone),
                        body = strings.get(K.staffLeaveNoneBody),
                        true,
                        icon = NIcons.date,
                    )
                } else {
                    // The summary is shown once, above all the groups, and only when at least one
                    // group exists.
                    Text(
                        text = board.summary,
                        color = Ink.secondary,
                        style = TypeScale.label,
                        modifier = Modifier.padding(bottom = T.s4),
                    )
                    // Groups appear in list order. Each one is a caption title followed by one
                    // card per row.
                    board.groups.forEach { group ->
                        Text(
                            text = group.title,
                            color = Ink.quiet,
                            style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
                        )
                        Spacer(Modifier.height(T.s3))
                        group.rows.forEach { row ->
                            // The whole card opens the member; it has no action of its own.
                            NCard(onClick = { openMember(row) }) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // weight(1f) gives the name all the width the status chip
                                    // leaves free. maxLines = 1 keeps a long name to a single
                                    // line, so the chip stays in place.
                                    Text(
                                        text = row.name,
                                        color = Ink.primary,
                                        style = TypeScale.label,
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                    )
                                    Spacer(Modifier.width(T.s3))
                                    // A pending row gets the warn colour and every other row gets
                                    // good. The chip text comes from row.state either way.
                                    StatusChip(
                                        label = row.state,
                                        tone = if (row.pending) Ink.warn else Ink.good,
                                    )
                                }
                                Spacer(Modifier.height(T.s2))
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // The shift code chip is always shown, whether or not a type
                                    // name follows it.
                                    ShiftChip(code = row.code)
                                    // The type name beside the code is optional; without one
                                    // the code shows alone.
                                    row.typeName?.let {
                                        Spacer(Modifier.width(T.s2))
                                        Text(
                                            text = it,
                                            color = Ink.secondary,
                                            style = TypeScale.caption,
                                            maxLines = 1,
                                        )
                                    }
                                }
                                Spacer(Modifier.height(T.s3))
                                // The date range is drawn with LtrText, while the other lines on
                                // the card use Text.
                                LtrText(
                                    text = row.range,
                                    style = TypeScale.caption,
                                    color = Ink.primary,
                                )
                                Spacer(Modifier.height(T.s1))
                                // Unlike the extra line below, the back text is always drawn, with
                                // no emptiness check.
                                Text(
                                    text = row.back,
                                    color = Ink.secondary,
                                    style = TypeScale.caption,
                                )
                                // An extra line, shown only when the row has one.
                                if (row.line.isNotEmpty()) {
                                    Spacer(Modifier.height(T.s1))
                                    Text(
                                        text = row.line,
                                        color = Ink.secondary,
                                        style = TypeScale.caption,
                                    )
                                }
                            }
                            // This s3 spacer follows every card, so cards in the same group sit s3
                            // apart.
                            Spacer(Modifier.height(T.s3))
                        }
                        // Each group ends with one more s3, so the gap from a group's last card to
                        // the next title is s3 plus s3. A group with no rows still shows its title
                        // followed by the two s3 spacers.
                        Spacer(Modifier.height(T.s3))
                    }
                }
            }
        }
    }
}
