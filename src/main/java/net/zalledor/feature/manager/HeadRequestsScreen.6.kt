/*
 * Renders a manager's card for one pending leave request and drives its decision dialogs. The
 * request's impact loads per case id, and whether it is ready, failed or still loading sets both
 * the gap flag and the message passed to the card body. Remembered state is shared by the body,
 * the reason dialog and the overdraw confirmation: the busy flag, the pending overdraw gap and
 * which reason dialog is open. Every decision, whether from a dialog or a confirmation, goes
 * through decide with the same scope, state and callbacks.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.NCard
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.manager.LeaveCase

/**
 * One pending leave request with its impact and its decision actions. An approve
 * that would overdraw asks for confirmation before approving again with overwrite.
 */
@Composable
fun LeaveCard(
    reqs: HeadRequests,
    s: Strings,
    c: LeaveCase,
    decided: () -> Unit,
    open: (String) -> Unit,
    gapRoute: String? = null,
) {
    // Serves as a key of rememberLoad alongside the case id and is handed to the body, so raising
    // it requests a fresh impact load.
    val reloadTick = remember { mutableIntStateOf(0) }
    val imp = rememberLoad(s, reloadTick.intValue, c.id) { reqs.impact(c.id) }
    // in-flight guard; the card dims while it is set.
    val busy = remember { mutableStateOf(false) }
    // Null shows no confirmation, and any number is the gap passed to overdrawBody.
    val overdraw = remember { mutableStateOf<Int?>(null) }
    val reason = remember { mutableStateOf<String?>(null) } // reject/return → ReasonDialog

    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    val ctx = LocalContext.current
    // Null unless the load is Ready, so leavesGap stays false while loading or after a failure.
    val impactView = (imp as? Load.Ready)?.value
    val leavesGap = (impactView?.leavesGap == true)
    // ready → no reason; failed → the needs-impact message; loading → empty reason.
    val needsImpact = when (imp) {
        is Load.Ready -> null
        is Load.Failed -> s.get(K.leaveDecisionNeedsImpact)
        else -> ""
    }

    // Dims to half opacity while busy, and urgent cases pass Ink.bad to NCard instead of null.
    NCard(Modifier.alpha(if (busy.value) 0.5f else 1.0f), if (c.urgent) Ink.bad else null) {
    LeaveCardBody(c, s, reqs, imp, needsImpact, scope, leavesGap, gapRoute, toast, decided, open, reloadTick, busy, overdraw, reason)
    }
    // Only "reject" and "return" open a dialog, and dismissing either one sets reason back to
    // null.
    when (reason.value) {
        "reject" -> ReasonDialog(s, s.get(K.reject), s.get(K.rejectReason), s.get(K.reject), null, true, { reason.value = null }, s.get(K.rejectHint)) { note -> decide(scope, busy, reqs, c, leavesGap, gapRoute, toast, s, decided, open, overdraw, "reject", note) }
        "return" -> ReasonDialog(s, s.get(K.returnForInfo), s.get(K.returnReasonLabel), s.get(K.returnForInfo), null, false, { reason.value = null }, s.get(K.rejectHint)) { note -> decide(scope, busy, reqs, c, leavesGap, gapRoute, toast, s, decided, open, overdraw, "return", note) }
    }
    // Overdraw confirmation; confirming sends the approve again with overwrite.
    overdraw.value?.let { gap ->
        ConfirmDialog(s.get(K.leaveOverdrawTitle), reqs.overdrawBody(gap), s.get(K.leaveOverdrawConfirm), s.get(K.cancel), false, { decide(scope, busy, reqs, c, leavesGap, gapRoute, toast, s, decided, open, overdraw, "approve", overwrite = true) }, { overdraw.value = null })
    }
}
