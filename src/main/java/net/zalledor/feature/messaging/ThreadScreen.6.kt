/*
 * Renders three private pieces of a messaging thread screen: a one-line presence indicator, a
 * capped-height shift header card and a wrapping bar of message actions. Each composable draws
 * only from the view object handed to it and holds no state of its own beyond the header's scroll
 * position. The action bar reports taps by passing the tapped MessageAction back through onTap
 * unchanged, so the caller decides what each action does.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.QuietButton
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.messaging.MessageAction
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.PresenceLine
import net.zalledor.shared.messaging.ShiftHeaderView

// ───────── shift header ─────────────────────────────────────────────────────────

@Composable
private fun ShiftHeaderCard(h: ShiftHeaderView) {
    // Height capped at 220dp; content scrolls beyond that.
    Column(
        modifier = Modifier.fillMaxWidth().heightIn(max = 220.dp).verticalScroll(rememberScrollState()).padding(horizontal = T.s5, vertical = T.s3),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // code + title + hours + status in one wrapping row
        androidx.compose.foundation.layout.FlowRow(
            horizontalArrangement = Arrangement.spacedBy(T.s3),
            verticalArrangement = Arrangement.spacedBy(T.s1),
        ) {
            // Chip, title, hours and status flow left to right and wrap onto a new line when the
            // width runs out; hours and status are dropped entirely when null.
            ShiftChip(h.code)
            Text(
                h.title,
                color = Ink.primary,
                style = TypeScale.label,
            )
            h.hours?.let { LtrText(it, TypeScale.label, Ink.primary) }   // shift TIMES always LTR
            h.status?.let { Text(it, color = Ink.secondary, style = TypeScale.caption) }
        }
        // The lead line uses the warn colour and a small top gap to set it apart from the wrapping
        // row above.
        h.lead?.let { Text(it, color = Ink.warn, style = TypeScale.caption, modifier = Modifier.padding(top = T.s1)) }
        h.second?.let { Text(it, color = Ink.secondary, style = TypeScale.caption) }
        // Staff text is always shown, unlike lead and second, which appear only when non-null.
        Text(h.staff, color = Ink.secondary, style = TypeScale.caption)
    }
}

// ───────── action selection bar ─────

@Composable
private fun SelectionBar(m: Messaging, actions: List<MessageAction>, onTap: (MessageAction) -> Unit) {
    // Wraps the actions onto further lines when they don't fit in one.
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(horizontal = T.s4, vertical = T.s2),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // Every action becomes one button with weight 1f, so the buttons on a line share its
        // width. A SwapApproval button is labelled with m.pirsum(a.approver) and falls back to "—"
        // when that gives an empty string. Each button hands its own action object to onTap.
        actions.forEach { a ->
            when (a) {
                is MessageAction.Swap -> QuietButton(m.s("action.takeshift"), onClick = { onTap(a) }, modifier = Modifier.weight(1f))
                is MessageAction.SwapApproval -> QuietButton(m.pirsum(a.approver).ifEmpty { "—" }, onClick = { onTap(a) }, modifier = Modifier.weight(1f))
                is MessageAction.CoverOffer -> GhostButton(m.s("action.covershift"), onClick = { onTap(a) }, modifier = Modifier.weight(1f))
                is MessageAction.AckPriority -> FilledButton(m.s("action.medack"), onClick = { onTap(a) }, modifier = Modifier.weight(1f))
            }
        }
    }
}
