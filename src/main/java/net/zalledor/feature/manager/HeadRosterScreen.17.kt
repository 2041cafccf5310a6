/*
 * Draws one row of a ranked roster list: its position number, the name with optional hints, two
 * switches and a drag handle. The switches never change the row themselves; they pass the row and
 * the new value to the caller's callbacks, and both are disabled while locked is true. The drag
 * handle's pointer input passes the same index, order, dragging, dragDelta and rowHeightPx state
 * objects to dragHandleInput, so that state is shared with whatever else the caller gives it to.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.RankRow

// Row body of the roster list: the rank number, the name with its hints,
// the two switches and the drag handle.
@Composable
private fun rankListRowContent(
    rankSource: Boolean, index: Int, row: RankRow, setCanLead: (RankRow, Boolean) -> Unit,
    strings: Strings, locked: Boolean, setOfficial: (RankRow, Boolean) -> Unit,
    persisted: List<RankRow>, onMove: (from: Int, to: Int) -> Unit,
    dragging: MutableIntState, order: MutableState<List<RankRow>?>, dragDelta: MutableFloatState,
    rowHeightPx: MutableFloatState, cardScope: ColumnScope,
) {
    with(cardScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The label is one-based. When rankSource is true it follows dragging's current value
            // instead of this row's index. For example, dragging at 4 shows "5", while index 2
            // with rankSource false shows "3".
            LtrText(
                text = (if (rankSource) dragging.intValue + 1 else index + 1).toString(),
                style = TypeScale.label,
                color = Ink.quiet,
                modifier = Modifier.width(32.dp),
            )
            // The weight takes all leftover width, so the switches and the handle are pushed to
            // the row's end whatever the name's length.
            Column(Modifier.weight(1f)) {
                Text(row.name, style = TypeScale.label, color = Ink.primary)
                // Each hint line is shown only while its flag is set, so a row can have zero, one
                // or two caption lines.
                if (row.canLead) {
                    Text(
                        strings[K.canLeadShift],
                        style = TypeScale.caption,
                        color = Ink.quiet,
                    )
                }
                if (row.official) {
                    Text(
                        strings[K.officialMorningsHint],
                        style = TypeScale.caption,
                        color = Ink.quiet,
                    )
                }
            }
            // checked is read from row.canLead, so the switch only moves once the caller supplies
            // a row with the updated value.
            Switch(
                checked = row.canLead,
                onCheckedChange = { setCanLead(row, it) },
                enabled = !locked,
                modifier = Modifier.semantics(mergeDescendants = false) {
                    // The accessibility label reuses the same text key as the hint shown under the
                    // name.
                    contentDescription = strings[K.canLeadShift]
                },
            )
            Spacer(Modifier.width(T.s1))
            Switch(
                checked = row.official,
                onCheckedChange = { setOfficial(row, it) },
                enabled = !locked,
                modifier = Modifier.semantics(mergeDescendants = false) {
                    contentDescription = strings[K.officialMornings]
                },
            )
            Icon(
                imageVector = NIcons.DragHandle,
                contentDescription = strings[K.dragToReorder],
                modifier = Modifier
                    .padding(T.s2)
                    .size(20.dp)
                    .pointerInput(persisted, locked) {
                        dragHandleInput(
                            locked, index, order, dragging, dragDelta, onMove, persisted, rowHeightPx,
                        )
                    },
                tint = Ink.quiet,
            )
        }
    }
}
