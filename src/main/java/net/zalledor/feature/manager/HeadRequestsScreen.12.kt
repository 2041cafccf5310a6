/*
 * Renders one cover case as a card with its shift code, name, date and chain, plus approve and
 * reject buttons. Approving launches a coroutine that calls decideCover. On success it shows a
 * success toast with the case name and runs onDecided. onChanged runs after every attempt, whether
 * it succeeded or failed. While a call is pending, the busy flag disables both buttons.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.ToastKind
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.CoverCase
import net.zalledor.shared.manager.HeadRequests

@Composable
fun CoverCard(
    cc: CoverCase,
    requests: HeadRequests,
    toaster: Toaster,
    strings: Strings,
    onDecided: () -> Unit,
    onChanged: () -> Unit,
) {
    // The scope is tied to this composable, so a pending decision is cancelled if the card leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Set inside the launched coroutine and cleared when decideCover returns or throws; both
    // buttons read it through enabled.
    var busy by remember { mutableStateOf(false) }
    var rejecting by remember { mutableStateOf(false) }

    // Sends the approve or reject decision for this case.
    fun decide(approve: Boolean, reason: String?) {
        scope.launch {
            busy = true
            // A thrown error is caught here. It skips the toast and onDecided, but the lines below
            // still run.
            runCatching { requests.decideCover(cc, approve, reason) }
                .onSuccess {
                    toaster(cc.name, ToastKind.SUCCESS)
                    onDecided()
                }
            // Cleared on both outcomes so the buttons become usable again, then onChanged lets the
            // caller refresh.
            busy = false
            onChanged()
        }
    }

    NCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShiftChip(cc.code)
            Spacer(Modifier.width(T.s3))
            Column {
                Text(cc.name, color = Ink.primary, style = TypeScale.heading)
                LtrText(cc.date, TypeScale.body, Ink.primary)
            }
        }
        Spacer(Modifier.height(T.s3))
        Text(cc.chain, color = Ink.primary, style = TypeScale.body)
        Spacer(Modifier.height(T.s5))
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // Main decision (approve)
            Button(
                onClick = { decide(true, null) },
                modifier = Modifier.weight(3f),
                enabled = !busy,
            ) {
                Icon(NIcons.check, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2)); Text(strings[K.coverApprove])
            }
            Spacer(Modifier.width(T.s3))
            // Secondary action (reject) — tonal, a level below the primary
            TonalButton(
                onClick = { rejecting = true },
                modifier = Modifier.weight(2f),
                enabled = !busy,
            ) {
                Icon(NIcons.close, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2)); Text(strings[K.coverReject])
            }
        }
    }
}
