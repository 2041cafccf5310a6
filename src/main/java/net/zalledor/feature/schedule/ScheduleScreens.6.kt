/*
 * Renders schedule rows as one rounded card: ListCard draws each row's title, a secondary line
 * from ShiftLine and a shift chip, and separates rows with hairlines. Tapping a row does not
 * navigate by itself; it passes a path built from the row's assignment id to the caller's onOpen
 * callback.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.schedule.ListRowView
import net.zalledor.shared.schedule.ShiftLineView

/** Time · department, the secondary line under a shift row. */
@Composable
private fun ShiftLine(line: ShiftLineView) {
    // Time and department are each optional, and FlowRow lets the department move to a new line
    // when both do not fit on one.
    FlowRow(verticalArrangement = Arrangement.Center) {
        line.time?.let { LtrText(it, TypeScale.caption, Ink.secondary) }
        line.department?.let {
            Text(
                " \u00B7 " + it,
                style = TypeScale.caption,
                color = Ink.secondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** A grouped list of rows, hairline-separated, in one soft card. */
@Composable
private fun ListCard(rows: List<ListRowView>, onOpen: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(T.rSm))
            .background(MaterialTheme.colorScheme.surface),
    ) {
        // A hairline goes only before rows after the first, so three rows get two separators; an
        // empty list yields a card with no rows.
        rows.forEachIndexed { i, row ->
            if (i > 0) HairLine()
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onOpen("/schedule/shift/" + row.assignmentId) }
                    .padding(T.s4),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the text column whatever width the spacer and chip leave, so a
                // long title is cut with an ellipsis instead of pushing the chip out of the row.
                Column(Modifier.weight(1f)) {
                    Text(
                        row.title,
                        style = TypeScale.label,
                        color = Ink.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(2.dp))
                    ShiftLine(row.line)
                }
                Spacer(Modifier.width(T.s3))
                // The chip stays at the row's end, vertically centred with the text column.
                ShiftChip(row.code)
            }
        }
    }
}
