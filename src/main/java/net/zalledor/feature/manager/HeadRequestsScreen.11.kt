/*
 * Renders one pending cover application as a card that a manager can accept at once or reject with
 * a reason. Both buttons lead to the local decide function, which calls HeadRequests.decideCover
 * on a composition-bound coroutine, shows any toast from the answer, then calls onDone on success
 * or onStakesChanged otherwise. The busy flag disables both buttons while a decision is in flight,
 * and the rejecting flag keeps the reason dialog on screen.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.zalledor.design.NCard
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.CoverCase
import net.zalledor.shared.manager.HeadRequests

/**
 * A pending cover application. Accept decides it at once; reject needs a
 * reason.
 */
@Composable
private fun CoverCard(
    requests: HeadRequests,
    strings: Strings,
    cc: CoverCase,
    onDone: () -> Unit,
    onStakesChanged: () -> Unit,
) {
    // Remembered per card, so both buttons stay disabled between the tap and the answer, and a
    // second tap cannot send another decideCover for the same offer.
    var busy by remember { mutableStateOf(false) }
    // Only controls whether the reason dialog is shown; cancelling the dialog clears it again.
    var rejecting by remember { mutableStateOf(false) }
    // Launched work is tied to this composition, so the pending request is cancelled if the card
    // leaves the screen.
    val scope = rememberCoroutineScope()
    val toaster = localToast.current

    // Sends the decision; on success the card is done, otherwise the list is re-read.
    fun decide(approve: Boolean, reason: String) {
        busy = true
        scope.launch {
            val answer = requests.decideCover(cc.offerId, approve, reason)
            // Cleared before the callbacks run, so a card that stays visible after a failed
            // decision gets working buttons again.
            busy = false
            answer.toast?.let { toaster.show(it) }
            (if (answer.ok) onDone else onStakesChanged)()
        }
    }

    NCard {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(cc.employeeName, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // A null day or store is dropped before joining, so a null day with store "North"
            // gives just "North", with no stray separator.
            Text(
                text = listOfNotNull(cc.requestedDay, cc.storeName).joinToString(" · "),
                fontSize = 11.sp,
                color = Color(0xFF59667C),
            )
            Text(
                strings.get(K.coverApplyNote),
                fontSize = 11.sp,
                color = Color(0xFF59667C),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Button(
                    onClick = { decide(true, "") },
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(Color(0xFF10B981), Color.White),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.weight(1f),
                ) { Text(strings.get(K.coverAccept), fontSize = 11.sp) }
                Button(
                    onClick = { rejecting = true },
                    enabled = !busy,
                    colors = ButtonDefaults.buttonColors(Color(0xFFEF4444), Color.White),
                    shape = RoundedCornerShape(8.dp),
                    modifier = Modifier.weight(1f),
                ) { Text(strings.get(K.coverReject), fontSize = 11.sp) }
            }
        }
    }

    if (rejecting) {
        // Confirming sends approve = false together with the typed reason through the same decide
        // path as acceptance.
        ReasonDialog(
            strings,
            strings.get(K.coverRejectTitle),
            strings.get(K.coverRejectLabel),
            strings.get(K.coverReject),
            null,
            destructive = true,
            onDismiss = { rejecting = false },
            onConfirm = { reason -> decide(false, reason) },
        )
    }
}
