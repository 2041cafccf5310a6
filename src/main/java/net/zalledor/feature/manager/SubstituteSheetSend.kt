/*
 * Runs one offer round trip from the substitute sheet. The picked ids go to the desk. The busy
 * flag is then cleared whatever the answer holds.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.UrgentView
import net.zalledor.shared.requests.Answer

/**
 * Sends the offer for the urgent view to the picked substitutes.
 * Any toast in the answer is shown; the sheet is closed and counted
 * as sent only when the answer asks for it.
 */
internal suspend fun substituteSheetSend(
    desk: HeadDesk,
    dept: String,
    view: UrgentView,
    toaster: Toaster,
    sent: () -> Unit,
    onDismiss: () -> Unit,
    picked: MutableState<Set<String>>,
    busy: MutableState<Boolean>,
) {
    // The picked set becomes a list, so the targets hold no duplicates and follow the set's
    // iteration order.
    val targets = picked.value.toList()
    val answer: Answer = desk.offer(dept, view, targets)
    // This line runs only when offer returns normally; if offer throws, busy keeps its current
    // value.
    busy.value = false
    answer.toast?.let { toaster.show(it) }
    if (answer.close) {
        // sent runs before onDismiss, so the send is counted before the sheet closes.
        sent()
        onDismiss()
    }
}
