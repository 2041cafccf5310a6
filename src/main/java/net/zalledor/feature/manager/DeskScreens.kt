/*
 * Shows the registrations waiting for approval and lets a manager approve or reject each one.
 * ApprovalsScreen hosts its content in TabPage, loads the ApprovalQueue through rememberLoad, and
 * branches on the load state to a skeleton, a failure view with retry, an empty state, or one
 * RegistrationCard per pending registration. Each card keeps its own flags for the approve sheet,
 * the reject dialog and an in-flight decision. It runs the approve or reject call on a coroutine
 * scope tied to the card, then shows any toast and calls the screen's reload when the answer is ok
 * or asks to close.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ApprovalQueue
import net.zalledor.shared.manager.Approvals
import net.zalledor.shared.manager.Registration
import net.zalledor.shared.requests.Answer

/** Lists the pending registrations awaiting approval. */
@Composable
public fun ApprovalsScreen(
    approvals: Approvals,
    strings: Strings,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TabPage(
        strings.get(K.approvalsTitle),
        onBack,
        strings,
        actions,
    ) { generation, reload ->
        val load = rememberLoad(strings, generation) { approvals.load() }
        when (load) {
            Load.Loading -> LoadingSkeleton(3, 232)
            is Load.Failed -> Failed(load, strings, reload)
            is Load.Ready -> {
                val queue = load.value
                // An empty queue shows only the centered empty state, without the subtitle.
                if (queue.pending.isEmpty()) {
                    EmptyState(
                        title = strings.get(K.nothingPending),
                        icon = NIcons.select,
                    )
                } else {
                    Text(
                        strings.get(K.approvalsSubtitle),
                        color = Ink.primary,
                        style = TypeScale.body,
                    )
                    Spacer(Modifier.height(T.s5))
                    for (registration in queue.pending) {
                        // Keying by id ties each card's remembered flags to its registration
                        // rather than its position, so a reload that removes one entry does not
                        // pass its dimmed or open-dialog state to the next card.
                        key(registration.id) { RegistrationCard(approvals, strings, registration, queue, reload) }
                    }
                }
            }
        }
    }
}

@Composable
private fun RegistrationCard(
    approvals: Approvals,
    strings: Strings,
    registration: Registration,
    queue: ApprovalQueue,
    reload: () -> Unit,
) {
    // Dims the card while an approve or reject is in flight.
    var decided by remember { mutableStateOf(false) }
    var showApproveSheet by remember { mutableStateOf(false) }
    var showRejectDialog by remember { mutableStateOf(false) }
    // This scope belongs to the card's composition, so a pending approve or reject call is
    // cancelled if the card leaves the screen.
    val reloadScope = rememberCoroutineScope()
    val toaster = localToast.current

    // Clears the dimmed state, shows the answer's toast if it has one, and reloads the list only
    // when the answer is ok or asks to close. Otherwise the card stays enabled so the user can try
    // again.
    fun done(answer: Answer) {
        decided = false
        answer.toast?.let { toaster.show(it) }
        if (answer.ok || answer.close) reload()
    }

    // While decided is true, the card is drawn at half opacity and both buttons are disabled,
    // which blocks a second submission.
    NCard(modifier = Modifier.padding(bottom = T.s4).alpha(if (decided) 0.5f else 1f)) {
        Text(registration.identity.primary, color = Ink.content, style = TypeScale.itemTitle)
        // The detail line appears only when nurseCard returns a non-null value.
        registration.nurseCard()?.let { detail ->
            Text(detail, color = Ink.secondary, style = TypeScale.itemMeta)
        }
        RequestedRow(strings, registration.requestedRole, registration.requestedDept)
        Spacer(Modifier.height(T.s2))
        // Each button has weight 1f, so they share the row width equally after the spacer.
        Row(Modifier.fillMaxWidth()) {
            Button(
                enabled = !decided,
                onClick = { showApproveSheet = true },
                modifier = Modifier.weight(1f),
            ) { Text(strings.get(K.approve)) }
            Spacer(Modifier.width(T.s3))
            OutlinedButton(
                enabled = !decided,
                onClick = { showRejectDialog = true },
                modifier = Modifier.weight(1f),
            ) { Text(strings.get(K.reject)) }
        }
    }

    if (showApproveSheet) {
        ApproveSheet(
            approvals = approvals,
            strings = strings,
            registration = registration,
            queue = queue,
            onDismiss = { showApproveSheet = false },
            onApprove = { role, dept ->
                showApproveSheet = false
                decided = true
                reloadScope.launch {
                    done(approvals.approve(registration, role, dept))
                }
            },
        )
    }
    if (showRejectDialog) {
        // The reason is required, and the dialog body comes from the approvals object for this
        // registration.
        ReasonDialog(
            strings = strings,
            title = strings.get(K.reject),
            label = strings.get(K.rejectReason),
            confirm = strings.get(K.reject),
            body = approvals.rejectBody(registration),
            onDismiss = { showRejectDialog = false },
            onConfirm = { reason ->
                decided = true
                reloadScope.launch { done(approvals.reject(registration, reason)) }
            },
        )
    }
}
