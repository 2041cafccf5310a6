/*
 * Draws one tappable button per message action inside a flow row, each an icon stacked over a text
 * label. Destructive actions use Ink.bad for both icon and label. A tap reports the action back
 * through onAction.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.messaging.MessageAction
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.actionLabel
import net.zalledor.shared.messaging.isDestructive

/**
 * As a FlowRowScope extension it can only run inside a FlowRow, where each Column becomes one item
 * that wraps when the row fills; buttons follow list order and an empty list draws nothing.
 */
@Composable
private fun FlowRowScope.SelectionBarActions(
    actions: List<MessageAction>,
    onAction: (MessageAction) -> Unit,
    messaging: Messaging,
) {
    for (action in actions) {
        // Computed once so the icon tint and the label color always agree.
        val destructive = isDestructive(action)
        // The clickable covers the whole column, and the minimum height keeps the tap target from
        // shrinking to the content's size.
        Column(
            modifier = Modifier
                .widthIn(min = T.S12 + T.S6)
                .heightIn(min = T.TapMin)
                .clickable { onAction(action) },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The null description marks the icon as decorative, leaving the Text below to name
            // the action.
            Icon(
                imageVector = actionIcon(action),
                contentDescription = null,
                modifier = Modifier.size(22.dp),
                tint = if (destructive) Ink.bad else Ink.primary,
            )
            Text(
                text = actionLabel(action, messaging.s),
                style = TypeScale.caption,
                color = if (destructive) Ink.bad else Ink.secondary,
            )
        }
    }
}
