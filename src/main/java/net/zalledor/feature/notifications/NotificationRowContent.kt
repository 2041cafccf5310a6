/*
 * Draws one notification row inside the caller's Row: a status dot, then the title with its time
 * on one line and the body below it. The tap handler, the long-press handler and the accessibility
 * actions are all built from the same row, log and callbacks. A long press writes the row into the
 * shared stopping state, which the caller owns and reads.
 */
package net.zalledor.feature.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.notifications.NotificationLog
import net.zalledor.shared.notifications.NotificationRow

@Composable
internal fun RowScope.NotificationRowContent(
    row: NotificationRow,
    scope: CoroutineScope,
    log: NotificationLog,
    onOpen: (String) -> Unit,
    strings: Strings,
    toaster: Toaster,
    stopping: MutableState<NotificationRow?>,
) {
    // A dot marks the unread rows; unread rows use the surface colour,
    // read ones the background colour.
    val surface =
        if (row.unread) {
            MaterialTheme.colorScheme.surface
        } else {
            MaterialTheme.colorScheme.background
        }

    // Only silenceable alarms can be stopped with a long press.
    val onLongPress = row.takeIf { it.silenceable }?.let { stoppable -> { stopping.value = stoppable } }
    // Both the long-press and tap handlers are built from the same row, so both gestures act on
    // one notification.
    val onTap = OpenNotificationAction(scope, log, row, onOpen)

    // The row's actions are offered to accessibility services as custom actions.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .background(surface)
                .combinedClickable(onLongClick = onLongPress, onClick = onTap)
                .semantics(mergeDescendants = false) {
                    // With mergeDescendants = false, the texts stay separate nodes while the row
                    // still carries its custom actions. CustomActions also receives stopping.
                    CustomActions(strings, row, log, toaster, stopping)(this)
                }
                .padding(horizontal = T.s4, vertical = T.s3),
    ) {
        // The dot keeps its 8dp size on read rows and is only transparent, so the text starts at
        // the same indent on every row.
        Box(
            modifier =
                Modifier
                    .padding(top = 7.dp)
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (row.unread) Ink.accent else Color.Transparent),
        )
        Spacer(Modifier.width(T.s3))
        // weight(1f) gives the text column all the width left after the dot and spacer.
        Column(modifier = Modifier.weight(1f)) {
            Row {
                // The title's weight pushes the time to the row's end. A long title takes up the
                // remaining width instead of moving the time.
                Text(
                    row.title,
                    modifier = Modifier.weight(1f),
                    style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold),
                    color = Ink.primary,
                )
                Spacer(Modifier.width(T.s2))
                LtrText(row.at, style = TypeScale.caption, color = Ink.quiet)
            }
            Text(row.body, style = TypeScale.caption, color = Ink.secondary)
        }
    }
}
