/*
 * Renders the body of a manager's card for one in-roster request from an InRosterCase and wires
 * its two actions. Approve calls decide directly, passing true and null as the last two arguments.
 * Reject only sets rejectConfirm, leaving the actual decision to whatever observes that state.
 * Both buttons read the shared pending state, so neither can be pressed while it is true, while
 * allowed gates Approve alone.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.feature.requests.InRosterImpactBlock
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.manager.InRosterCase

/**
 * Card body for an in-roster request: who/what/when, optional note, roster
 * impact (or its error), and the approve / reject actions.
 */
@Composable
fun ColumnScope.InRosterCardContent(
    irc: InRosterCase,
    strings: Strings,
    scope: CoroutineScope,
    requests: HeadRequests,
    toaster: Toaster,
    onSuccess: () -> Unit,
    onFailure: () -> Unit,
    pending: MutableState<Boolean>,
    rejectConfirm: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.Top) {
        // The chip and its trailing spacer appear only when code is non-null, so without a code
        // the text column starts flush left.
        irc.code?.let {
            ShiftChip(it)
            Spacer(Modifier.width(T.s3))
        }
        Column {
            Text(irc.who, style = TypeScale.heading, color = Ink.primary)
            Text(irc.kind, style = TypeScale.body, color = Ink.primary)
            LtrText(irc.day, style = TypeScale.body, color = Ink.primary)
            irc.time?.let {
                LtrText(it, style = TypeScale.caption, color = Ink.secondary)
            }
        }
    }
    irc.note?.let {
        Spacer(Modifier.height(T.s3))
        Text(it, style = TypeScale.body, color = Ink.primary)
    }
    Spacer(Modifier.height(T.s4))
    val impact = irc.impact
    // Impact takes precedence: the error text shows only when impact is null. If both are null,
    // nothing renders here and only the spacer above remains.
    when {
        impact != null -> InRosterImpactBlock(impact, strings)
        else -> irc.impactError?.let {
            Text(it, style = TypeScale.body, color = Ink.bad)
        }
    }
    if (!irc.allowed) {
        // Not allowed: say why Approve is disabled.
        Spacer(Modifier.height(T.s3))
        Text(
            strings[K.inRosterBlocked],
            style = TypeScale.body,
            color = Ink.bad,
        )
    }
    Spacer(Modifier.height(T.s5))
    Row(verticalAlignment = Alignment.Top) {
        // Enabled needs pending false and allowed true. For example, allowed false keeps Approve
        // disabled even when idle, which the blocked message above explains.
        Button(
            onClick = {
                decide(scope, pending, requests, irc, toaster, onSuccess, onFailure, true, null)
            },
            enabled = !pending.value && irc.allowed,
            modifier = Modifier.weight(3f),
        ) {
            // The description is null because the label text beside the icon already names the
            // action.
            Icon(NIcons.check, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(T.s2))
            Text(strings[K.inRosterApprove])
        }
        Spacer(Modifier.width(T.s3))
        // Reject ignores allowed, so a blocked request can still be rejected; it only raises the
        // confirmation flag.
        TonalButton(
            onClick = { rejectConfirm.value = true },
            enabled = !pending.value,
            modifier = Modifier.weight(2f),
        ) {
            Icon(NIcons.close, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(T.s2))
            Text(strings[K.inRosterReject])
        }
    }
}
