/*
 * Renders a manager's card for one shift-swap request and sends the manager's decision through
 * HeadRequests.decideSwap. Two rows show each side's shift chip, name and date, and a notice
 * explains the swap. Approve sends the decision at once, while Reject first opens a reason dialog.
 * While a decision is in flight the card dims and both buttons are disabled. The answer then
 * either reports the case as decided or asks the caller to reread.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.SectionHeader
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.manager.SwapCase
import net.zalledor.shared.manager.SwapSideView

@Composable
fun SwapCard(
    reqs: HeadRequests,
    s: Strings,
    c: SwapCase,
    decided: () -> Unit,
    reread: () -> Unit,
) {
    // Set for the whole life of a launched decision; the buttons and the dimming both read it.
    var busy by remember { mutableStateOf(false) }
    // Controls whether the reason dialog is shown.
    var rejecting by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    // Sets busy before launching, so the disabled buttons stop a second request while the first is
    // pending. busy is cleared on every answer, before the toast and callbacks run.
    fun decide(approve: Boolean, reason: String?) {
        busy = true
        scope.launch {
            val answer = reqs.decideSwap(c.id, approve, reason)
            busy = false
            // The toast shows whenever the answer carries one, whether or not ok is true.
            answer.toast?.let(toaster::show)
            // The first true branch wins: ok true calls decided even if close is also set. reread
            // runs only for ok false with close true, and with both false the card stays as it is.
            when {
                answer.ok -> decided()
                answer.close -> reread()
            }
        }
    }
    NCard(modifier = Modifier.alpha(if (busy) 0.5f else 1f)) {
        Column(verticalArrangement = Arrangement.spacedBy(T.s3)) {
            SideRow(c.target)
            SectionHeader(s.get(K.swapTradingFor))
            SideRow(c.requester)
            // A cross-role requester gets a notice naming the manager; otherwise the same-role
            // notice is shown.
            Text(
                if (c.requester.crossRole)
                    s.get(K.swapCrossRoleNotice, c.managerName)
                else
                    s.get(K.swapSameRoleNotice),
                style = TypeScale.caption,
                color = Ink.secondary,
            )
            FilledTonalButton(
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                onClick = { decide(true, null) },
            ) {
                Text(s.get(K.approve))
                // The spinner appears during either decision, since busy does not record which
                // button was pressed.
                if (busy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            }
            // Reject sends nothing itself; the request goes out only when the dialog is confirmed.
            OutlinedButton(
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Ink.danger),
                onClick = { rejecting = true },
            ) { Text(s.get(K.reject)) }
        }
    }
    // The confirmed reason is passed to decide with approve set to false.
    if (rejecting) {
        // Rejection asks for a reason and shows its consequence before confirming.
        ReasonDialog(
            strings = s,
            title = s.get(K.reject),
            label = s.get(K.rejectReason),
            confirm = s.get(K.swapRejectConfirm),
            body = s.get(K.swapRejectConsequence),
            destructive = true,
            onDismiss = { rejecting = false },
            hint = s.get(K.rejectHint),
            onConfirm = { reason -> decide(false, reason) },
        )
    }
}
