/*
 * Sends a manager's decision on a leave case from a coroutine and turns the reply into exactly one
 * UI outcome. The caller's busy flag brackets the request, and an overdraw shortfall is handed
 * back through the caller's state instead of a toast.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.manager.LeaveCase

/** Sends the leave decision, then reports the outcome: an overdraw shortfall goes to [overdraw],
 *  a leave gap opens [gapRoute] when there is one, otherwise the answer's toast is shown. */
@Suppress("LongParameterList")
private fun LeaveCardDecide(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    requests: HeadRequests,
    leave: LeaveCase,
    leavesGap: Boolean,
    gapRoute: String?,
    toaster: Toaster,
    strings: Strings,
    onDecided: () -> Unit,
    onOpen: (String) -> Unit,
    overdraw: MutableState<Int?>,
    action: String,
    reason: String,
    ack: Boolean,
) {
    // Raised before launching so the UI reflects the pending request at once.
    busy.value = true
    scope.launch {
        val decided = requests.decideLeave(leave.id, action, reason, leavesGap, ack)
        busy.value = false
        // Order matters: a shortfall beats a gap, and a gap with a route beats urgency. For
        // example, gap true, route null and urgent true gives the cover-now toast without
        // navigating.
        when {
            decided.overdrawShortfall != null ->
                overdraw.value = decided.overdrawShortfall
            decided.leaveGap && gapRoute != null -> {
                toaster.show(strings.get(K.leaveApprovedCoverNow))
                onDecided()
                onOpen(gapRoute)
            }
            decided.leaveGap && leave.urgent -> {
                toaster.show(strings.get(K.leaveApprovedCoverNow))
                onDecided()
            }
            // Neither a route nor urgency applies, so the answer's toast (empty text if it has
            // none) offers a jump to the overview.
            decided.leaveGap -> {
                // Toast with an action that jumps to the overview
                toaster.show(decided.answer.toast ?: "", strings.get(K.inboxLeaveGapOpen)) { onOpen("/m/overview") }
                onDecided()
            }
            else -> {
                decided.answer.toast?.let { toaster.show(it) }
                // Only a successful answer closes the card; a failed one just shows its toast.
                if (decided.answer.ok) onDecided()
            }
        }
    }
}
