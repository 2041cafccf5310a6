/*
 * Renders one selectable row of a forward-target list, where the caller owns the selection state
 * and decides what a tap does; the row only reflects the `selected` flag it is given and reports
 * taps through `onTap`. `ForwardSheet` lists the chats and colleagues as such rows and forwards
 * the messages to the ones picked.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ForwardOutcome
import net.zalledor.shared.messaging.ForwardTarget
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.forward
import net.zalledor.shared.messaging.forwardSendLabel
import net.zalledor.shared.messaging.forwardTargets

// Draws one forward-target row: its tappable card, selection marker, name and optional caption.
@Composable
internal fun ForwardRow(
    target: ForwardTarget,
    selected: Boolean,
    onTap: () -> Unit,
) {
    // Modifier order matters: the bottom padding comes before clip and background, so the gap
    // between rows stays outside the card. The click area sits inside the rounded clip, and the
    // last padding insets the content within it. The minimum height keeps each row at least
    // T.TapMin tall.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(bottom = T.S2)
                .heightIn(min = T.TapMin)
                .clip(RoundedCornerShape(T.RSm))
                .background(MaterialTheme.colorScheme.surface)
                .clickable(onClick = onTap)
                .padding(horizontal = T.S4, vertical = T.S3),
    ) {
        // The selection marker is a T.S6 circle. It is filled with the accent colour when selected
        // and drawn as an outlined ring otherwise.
        Box(
            modifier =
                Modifier
                    .size(T.S6)
                    .clip(CircleShape)
                    .then(
                        if (selected) {
                            Modifier.background(Ink.accent)
                        } else {
                            // The border gets CircleShape too, so the ring follows the clipped
                            // circle rather than a square edge.
                            Modifier.border(1.dp, Ink.line, CircleShape)
                        },
                    ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                // The check is tinted with the surface colour, so it shows against the accent
                // fill.
                Icon(
                    NIcons.check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = MaterialTheme.colorScheme.surface,
                )
            }
        }
        Spacer(Modifier.width(T.S4))
        // weight(1f) gives the text all remaining width, so a long name is cut to one line instead
        // of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(target.name, style = TypeScale.label, color = Ink.primary, maxLines = 1)
            // A null or empty caption draws nothing, so a caption of "" leaves only the name line.
            target.caption?.takeIf { it.isNotEmpty() }?.let {
                Text(it, style = TypeScale.caption, color = Ink.quiet, maxLines = 1)
            }
        }
    }
}

/**
 * Forwards [messageIds] to the chats and colleagues picked here, all in one request under one
 * operation id; [onDone] gets what went out.
 */
@Composable
fun ForwardSheet(
    m: Messaging,
    messageIds: List<String>,
    onDone: (ForwardOutcome) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    val op = remember { Messaging.newOperationId() }
    var retry by remember { mutableStateOf(0) }
    var targets by remember { mutableStateOf<Load<List<ForwardTarget>>>(Load.Loading) }
    var picked by remember { mutableStateOf(emptySet<ForwardTarget>()) }
    var sending by remember { mutableStateOf(false) }
    LaunchedEffect(retry) {
        targets = Load.Loading
        targets = load(m) { m.forwardTargets(m.conversations(false), m.colleagues()) }
    }
    NSheet(onDismiss) {
        Column(Modifier.padding(horizontal = T.S5).padding(bottom = T.S6)) {
            Text(m.line(K.chatForwardTo), style = TypeScale.heading, color = Ink.primary)
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()).padding(vertical = T.S3)) {
                when (val t = targets) {
                    Load.Loading -> LoadingSkeleton(4, 56)
                    is Load.Failed -> Failed(t, m) { retry++ }
                    is Load.Ready -> if (t.value.isEmpty()) EmptyState(m.line(K.messagesNoColleagues)) else {
                        val (colleagues, chats) = t.value.partition { it.colleague }
                        listOf(K.chatForwardChats to chats, K.chatForwardColleagues to colleagues).forEach { (head, rows) ->
                            if (rows.isNotEmpty()) Text(m.line(head), style = TypeScale.caption, color = Ink.quiet, modifier = Modifier.padding(vertical = T.S2))
                            rows.forEach { target ->
                                ForwardRow(target, target in picked) { picked = if (target in picked) picked - target else picked + target }
                            }
                        }
                    }
                }
            }
            if (picked.isEmpty()) Text(m.line(K.chatForwardPick), style = TypeScale.caption, color = Ink.quiet, modifier = Modifier.padding(bottom = T.S2))
            PrimaryButton(m.forwardSendLabel(picked.size), sending, {
                sending = true
                scope.launch {
                    try {
                        val (people, chats) = picked.partition { it.colleague }
                        onDone(m.forward(messageIds, chats.map { it.id }, people.map { it.id }, op))
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        toaster.show(failureText(e, m.s))
                    }
                    sending = false
                }
            }, enabled = picked.isNotEmpty())
        }
    }
}
