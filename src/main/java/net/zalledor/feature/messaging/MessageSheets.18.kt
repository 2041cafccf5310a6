/*
 * Draws a bar for one pinned message out of a list. The given index is wrapped into the list, and
 * the pin it picks feeds every part of the bar: the author line, the preview text, the position
 * count and all three callbacks. A tap or long-press on the text area reports to the caller, and
 * the unpin button sits outside that area as its own target.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.Pin
import net.zalledor.shared.messaging.pinWords
import net.zalledor.shared.messaging.pinnedBarLabel
import net.zalledor.shared.messaging.pinnedByLine

/**
 * The pinned-message bar: a tap hands the shown pin to [onTap], a long-press
 * opens the list, and the unpin control stays separately reachable.
 *
 * @param index the bar's cycle index, taken modulo the list.
 */
@Composable
fun PinnedBar(
    m: Messaging,
    pins: List<Pin>,
    index: Int,
    onTap: (Pin) -> Unit,
    onList: () -> Unit,
    onUnpin: (Pin) -> Unit,
) {
    // pins must not be empty, since an empty list makes this a division by zero; Kotlin's % keeps
    // the sign of index, so a negative index would give a negative i; for example, index 4 with 3
    // pins gives i = 1, the second pin.
    val i = index % pins.size
    val pin = pins[i]
    // The whole bar is described as one pinned-message label.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surfaceVariant)
                .semantics { contentDescription = m.pinnedBarLabel(i + 1, pins.size) },
    ) {
        // Only this weighted inner row takes the tap and long-press, so the count and unpin button
        // beside it never trigger onTap or onList.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier =
                Modifier
                    .weight(1f)
                    .combinedClickable(onClick = { onTap(pin) }, onLongClick = onList)
                    .padding(start = T.S5, top = T.S3, bottom = T.S3, end = T.S2),
        ) {
            // The icon has no description because the outer row's label already announces the bar.
            Icon(NIcons.pin, contentDescription = null, tint = Ink.accent, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(T.S3))
            Column(Modifier.weight(1f)) {
                Text(
                    m.pinnedByLine(pin),
                    style = TypeScale.caption,
                    color = Ink.accent,
                    maxLines = 1,
                )
                Text(m.pinWords(pin), style = TypeScale.body, color = Ink.primary, maxLines = 2)
            }
        }
        // With a single pin there is no position to show, so the count is left out.
        if (pins.size > 1) {
            Spacer(Modifier.width(T.S3))
            // The count stays left-to-right, so an RTL line can't reorder "1/3".
            LtrText("${i + 1}/${pins.size}", TypeScale.caption, Ink.quiet)
        }
        // The unpin control is a sibling of the clickable row, so it stays focusable and labelled
        // on its own.
        IconButton(onClick = { onUnpin(pin) }) {
            Icon(NIcons.close, contentDescription = m.line(K.messageUnpin), tint = Ink.secondary)
        }
    }
}
