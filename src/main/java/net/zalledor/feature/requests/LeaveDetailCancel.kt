/*
 * Cancels a leave request, clears busy, toasts any message and leaves the screen only when the
 * answer asks to close.
 */
package net.zalledor.feature.requests

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.requests.Requests

/** Cancels the leave request and reports the outcome: a close leaves the screen. */
suspend fun cancelLeaveDetail(
    requests: Requests,
    id: String,
    toaster: Toaster,
    onBack: () -> Unit,
    busy: MutableState<Boolean>,
) {
    val answer = requests.cancelLeave(id)
    // busy is cleared before onBack, so it resets even when the screen is left.
    busy.value = false
    answer.toast?.let(toaster::show)
    if (answer.close) onBack()
}
