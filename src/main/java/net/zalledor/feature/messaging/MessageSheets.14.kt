/*
 * Provides the Compose pieces for the messaging screen's reminder dialogs and its translation
 * sheet. The reminder button and the date picker read their labels through Messaging. The confirm
 * step clears the chosen day, then turns the base date and the picked time into an instant or
 * shows a toast. TranslateSheet starts the translation for a message, keeps the outcome in
 * remembered state, and hands that state to the sheet content.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import kotlin.Result
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.ChatTranslation
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.reminderAt
import net.zalledor.shared.messaging.translate

/**
 * The open flag belongs to the caller; this button only writes false to it through setReminderOpen
 * and never reads it.
 */
@Composable
internal fun ReminderCancelButton(
    state: MutableState<Boolean>,
    messaging: Messaging,
) {
    TextButton(onClick = { setReminderOpen(state, false) }) {
        Text(messaging.line(K.cancel))
    }
}

/** Day picker shown in the reminder's date dialog, titled with the pick-a-day line. */
@Composable
internal fun ColumnScope.ReminderDatePickerContent(
    state: DatePickerState,
    messaging: Messaging,
) {
    DatePicker(
        state = state,
        modifier = Modifier,
        title = {
            Text(
                messaging.line(K.chatReminderPickDay),
                modifier = Modifier.padding(T.s4),
            )
        },
    )
}

/**
 * Runs once a time is confirmed, with base as the day chosen earlier; dateState is reset on both
 * paths, so no stale day remains.
 */
private fun reminderonfirm(
    base: LocalDate,
    timePicker: TimePickerState,
    onPicked: (Instant) -> Unit,
    toaster: Toaster,
    messaging: Messaging,
    dateState: MutableState<LocalDate?>,
) {
    // Clear the picked day, then hand on the reminder time or report that it has already passed.
    setReminderDate(dateState, date = null)
    reminderAt(day = base, hour = timePicker.hour, minute = timePicker.minute)?.let { onPicked(it) } ?: toaster.show(messaging.line(K.chatReminderPast))
}

/**
 * Sheet that translates message [messageId] of [conversationId] once per message and
 * shows the result, or the failure, once it arrives.
 */
@Composable
internal fun TranslateSheet(
    m: Messaging,
    conversationId: String,
    messageId: String,
    onDismiss: () -> Unit,
) {
    val toaster = localToast.current
    val clipboard = LocalClipboardManager.current
    // Null means the translation is still pending; a non-null Result holds either the
    // ChatTranslation or the exception, because runCatching catches any failure thrown by
    // translate.
    val resultState = remember(messageId) { mutableStateOf<Result<net.zalledor.shared.messaging.ChatTranslation>?>(null) }
    var result by resultState

    // Keyed on messageId alone: a new id cancels and restarts the effect, while a change to only
    // conversationId or m does not rerun it.
    LaunchedEffect(messageId) {
        result = runCatching { m.translate(conversationId, messageId) }.onFailure { if (it is CancellationException) throw it }
    }

    NSheet(onDismiss = onDismiss) {
        // Passes the MutableState itself rather than its current value, so the content sees the
        // result once the coroutine sets it; this sheet's ColumnScope goes along as columnScope.
        TranslateSheetContent(
            messaging = m,
            manager = clipboard,
            toaster = toaster,
            onDone = onDismiss,
            state = resultState,
        )
    }
}

/**
 * Takes a LocalDate with no time part; any time of day is added by whoever reads this state.
 */
private fun setReminderDate(state: MutableState<LocalDate?>, date: LocalDate?) { state.value = date }
