/*
 * Draws a scrollable picker of chat designs: a heading and hint, then a two-column grid with one
 * tappable card for each entry in messaging.designs. Each card compares its entry with the current
 * design to choose its border and check mark. It draws a two-bubble preview in that design's
 * colours and reports a tap through onPick. The choice is not stored here, so the caller must pass
 * the picked design back in as design before the highlight moves.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ChatDesign
import net.zalledor.shared.messaging.Messaging

// Content of the design sheet: the title, a hint and a selectable grid of chat designs.
@Composable
internal fun ColumnScope.designSheetContent(
    messaging: Messaging,
    design: ChatDesign,
    onPick: (ChatDesign) -> Unit,
) {
    // The padding comes after verticalScroll, so it is part of the scrolled content and the bottom
    // gap scrolls up with the last row instead of staying fixed.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5)
            .padding(bottom = T.S6),
    ) {
        Text(messaging.line(K.chatDesignTitle), style = TypeScale.heading, color = Ink.primary)
        Text(
            messaging.line(K.chatDesignHint),
            style = TypeScale.caption,
            color = Ink.secondary,
            modifier = Modifier.padding(top = T.S1, bottom = T.S4),
        )
        // maxItemsInEachRow = 2 and weight(1f) on each card split every row evenly; with an odd
        // count, such as five designs, the last card is alone in its row and takes the row's
        // remaining width.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(T.S3),
            verticalArrangement = Arrangement.spacedBy(T.S3),
            maxItemsInEachRow = 2,
        ) {
            // Selection uses ==, so any entry equal to design is highlighted, and if the list
            // holds two equal entries, both show as selected.
            messaging.designs.forEach { choice ->
                val selected = choice == design
                // clip comes before background, border and clickable so all of them follow the
                // rounded corners. The padding comes after clickable, so the whole card, margin
                // included, takes the tap. A selected card gets a 2 dp accent border instead of 1
                // dp line.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clip(RoundedCornerShape(T.RSm))
                        .background(MaterialTheme.colorScheme.surface)
                        .border(
                            if (selected) 2.dp else 1.dp,
                            if (selected) Ink.accent else Ink.line,
                            RoundedCornerShape(T.RSm),
                        )
                        .clickable { onPick(choice) }
                        .padding(T.S2)
                        .semantics { designOptionSemantics(messaging, choice) },
                ) {
                    // Preview of the design: their bubble on the start side, mine on the end side.
                    val ground = if (choice.painted)
                        designColor(choice.ground, choice.groundDark) else MaterialTheme.colorScheme.background
                    // An unpainted design never reads its own colour fields; its preview uses the
                    // theme's background, primaryContainer and surface instead.
                    val mine = if (choice.painted)
                        designColor(choice.mine, choice.mineDark) else MaterialTheme.colorScheme.primaryContainer
                    val theirs = if (choice.painted)
                        designColor(choice.theirs, choice.theirsDark) else MaterialTheme.colorScheme.surface
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(T.RXs))
                            .background(ground)
                            .padding(T.S2),
                        verticalArrangement = Arrangement.spacedBy(T.S1),
                    ) {
                        // These boxes have no content, so heightIn(min) is what gives them height.
                        // Their bubble stays at the start because Column aligns children to the
                        // start by default.
                        Box(
                            Modifier
                                .width(T.S12 + T.S6)
                                .heightIn(min = T.S4)
                                .clip(RoundedCornerShape(T.RXs))
                                .background(theirs),
                        )
                        // Alignment.End puts my bubble on the trailing side, which is the left in
                        // a right-to-left layout. It is a little narrower than theirs (S12 + S4
                        // against S12 + S6).
                        Box(
                            Modifier
                                .align(Alignment.End)
                                .width(T.S12 + T.S4)
                                .heightIn(min = T.S4)
                                .clip(RoundedCornerShape(T.RXs))
                                .background(mine),
                        )
                    }
                    Row(
                        modifier = Modifier.padding(top = T.S2),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the label take all the width left over, which keeps the
                        // check mark pinned to the end edge.
                        Text(
                            messaging.line(choice.label),
                            style = TypeScale.label,
                            color = Ink.primary,
                            modifier = Modifier.weight(1f),
                        )
                        if (selected) {
                            // With a null contentDescription the check mark is not announced, so
                            // any spoken selected state has to come from the card's semantics
                            // block.
                            Icon(
                                NIcons.check,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp),
                                tint = Ink.accent,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Accessibility label for a design option in DesignSheet.
private fun SemanticsPropertyReceiver.designOptionSemantics(messaging: Messaging, design: ChatDesign) {
    // Screen readers get the text that messaging.line produces from design.label, not design.label
    // itself.
    contentDescription = messaging.line(design.label)
}
