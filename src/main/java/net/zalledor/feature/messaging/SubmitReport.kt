/*
 * Reports a message with the typed note, then either toasts the returned message and calls onDone
 * or puts that message into the error state.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState
import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.Messaging

internal suspend fun submitReport(
    messaging: Messaging,
    messageId: String?,
    employeeId: String?,
    reason: String,
    toast: Toaster,
    onDone: () -> Unit,
    note: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val (done, message) = messaging.report(messageId, employeeId, reason, note.value)
    // Busy clears on both outcomes.
    busy.value = false
    if (done) {
        toast.show(message.orEmpty())
        onDone()
    } else error.value = message
}
