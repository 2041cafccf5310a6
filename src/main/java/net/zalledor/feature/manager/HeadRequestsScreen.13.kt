/*
 * Shows a card for one in-roster case and sends the head's approve or reject decision through
 * HeadRequests. The composable keeps busy and rejecting flags in remembered state and passes them,
 * with a coroutine scope and the toaster, to the card body and to the decide helper. Rejecting
 * first opens a dialog that asks for a reason. The decision then runs in a coroutine, shows any
 * toast and calls decided or reread.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.LocalToast
import net.zalledor.design.NCard
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.manager.InRosterCase

@Composable
private fun InRosterCard(
    requests: HeadRequests,
    strings: Strings,
    irc: InRosterCase,
    decided: () -> Unit,
    reread: () -> Unit,
) {
    // busy stays true from just before the request is launched until its result comes back.
    val busy = remember { mutableStateOf(false) }
    val rejecting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current

    NCard(
        content = {
            InRosterCardBody(irc, strings, scope, requests, toaster, decided, reread, busy, rejecting)
        },
    )

    // Reject asks for a reason before the decision is sent
    if (rejecting.value) {
        ReasonDialog(
            strings = strings,
            title = strings.get(K.inRosterRejectTitle),
            label = strings.get(K.inRosterRejectLabel),
            confirm = strings.get(K.inRosterReject),
            null,
            true,
            onDismiss = { rejecting.value = false },
            onConfirm = { reason ->
                inRosterCardDecide(scope, busy, requests, irc, toaster, decided, reread, approve = false, reason = reason)
            },
        )
    }
}

private fun inRosterCardDecide(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    requests: HeadRequests,
    irc: InRosterCase,
    toaster: Toaster,
    decided: () -> Unit,
    reread: () -> Unit,
    approve: Boolean,
    reason: String?,
) {
    busy.value = true
    // The remembered scope is tied to this card, so the request is cancelled if the card leaves
    // composition.
    scope.launch {
        val result = requests.decideInRoster(irc.id, approve, reason)
        busy.value = false
        result.toast?.let { toaster.show(it) }
        // Only an ok result calls decided; any other result calls reread instead.
        if (result.ok) decided() else reread()
    }
}
