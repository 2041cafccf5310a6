/*
 * Lets the user choose a reminder moment for a chat, either from the one-hour and one-day presets
 * or through a custom two-step flow of a date dialog followed by a time dialog. Two pieces of
 * remembered state drive the custom flow: showDatePicker shows the date dialog, and a non-null
 * pickedDate shows the time dialog. Every path ends by handing an Instant to onPick, and the sheet
 * itself is only closed through onDismiss.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import net.zalledor.design.LocalToast
import net.zalledor.design.NButton
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NListSection
import net.zalledor.design.NSheet
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging

// Reminder sheet: the user picks a date, then a time.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReminderSheet(messaging: Messaging, onPick: (Instant) -> Unit, onDismiss: () -> Unit) {
    // LocalToast can only be read during composition, so it is captured here for later use inside
    // the time dialog's click handler.
    val toaster = LocalToast.current
    // True only while the date dialog is open; the Secondary button sets it and both date-dialog
    // buttons clear it.
    var showDatePicker by remember { mutableStateOf(false) }
    // Non-null means the date step is done and the time dialog is showing; clearing it closes that
    // dialog.
    var pickedDate by remember { mutableStateOf<LocalDate?>(null) }

    NSheet(onDismiss = onDismiss) {
        NListSection(header = {
            Text(
                messaging.line(K.chatReminderHint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }) {
            NButton(
                label = messaging.line(K.chatPickReminder),
                onClick = { showDatePicker = true },
                variant = NButtonVariant.Secondary,
                fillMaxWidth = true,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            // Presets read the clock when clicked, not when composed, so a sheet left open still
            // yields a moment one hour or one day ahead of the tap.
            NButton(
                label = messaging.line(K.chatReminder1h),
                onClick = {
                    onPick(Clock.System.now().plus(1.hours))
                },
                variant = NButtonVariant.Ghost,
                fillMaxWidth = true,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            NButton(
                label = messaging.line(K.chatReminder1d),
                onClick = {
                    onPick(Clock.System.now().plus(1.days))
                },
                variant = NButtonVariant.Ghost,
                fillMaxWidth = true,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
        }
    }

    if (showDatePicker) {
        // Floor & ceiling are computed against the user's local "today" so
        // the picker can't reach backwards into the past and reaches at
        // most about two years ahead.
        val today = Clock.System
            .now()
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
        // Whole epoch days times milliseconds per day gives UTC midnight of the local date, the
        // same form the picker passes to isSelectableDate; for epoch day 20000 this is
        // 1,728,000,000,000.
        val floorMs = today.toEpochDays() * 86_400_000L
        // Both bounds are inclusive, so today and the day 730 days later are selectable.
        val ceilingMs = (today.toEpochDays() + 730L) * 86_400_000L // ~2 years
        // This state is created inside the if block, so it is dropped when the dialog closes and
        // starts with no selection on each opening.
        val datePickerState = rememberDatePickerState(
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                    utcTimeMillis >= floorMs && utcTimeMillis <= ceilingMs
            },
        )
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = {
                TextButton(onClick = {
                    val millis = datePickerState.selectedDateMillis
                    if (millis != null) {
                        // The selected UTC-midnight millis are read back as a UTC date-time and
                        // only the calendar fields are kept.
                        val local = kotlin.time.Instant
                            .fromEpochMilliseconds(millis)
                            .toLocalDateTime(TimeZone.UTC)
                        // Setting this in the same click that clears showDatePicker swaps the date
                        // dialog for the time dialog.
                        pickedDate = LocalDate(local.year, local.month, local.day)
                    }
                    showDatePicker = false
                }) { Text(messaging.line(K.chatReminderPickTime)) }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker = false }) { Text(messaging.line(K.cancel)) }
            },
        ) {
            DatePicker(state = datePickerState)
        }
    }

    // A local copy lets the compiler smart-cast the delegated state to non-null.
    val date = pickedDate
    if (date != null) {
        // Default time = one hour from now.
        val now = Clock.System
            .now()
            .plus(Duration.parse("1h"))
            .toLocalDateTime(TimeZone.currentSystemDefault())
        // Remembered while the time dialog stays composed, so the hour and minute the user sets
        // survive recomposition.
        val timePickerState = rememberTimePickerState(
            initialHour = now.hour,
            initialMinute = now.minute,
        )
        // Dismissing or cancelling only clears pickedDate, so onPick is never called from those
        // paths.
        AlertDialog(
            onDismissRequest = { pickedDate = null },
            title = { Text(messaging.line(K.chatReminderPickTime)) },
            text = {
                // Keep the picker's clock face left-to-right regardless of
                // app language.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    TimePicker(state = timePickerState)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    val target = LocalDateTime(date.year, date.month, date.day, timePickerState.hour, timePickerState.minute)
                    val instant = target.toInstant(TimeZone.currentSystemDefault())
                    if (instant <= Clock.System.now()) {
                        // A date and time at or before the current moment leaves the dialog open
                        // with a warning so the user can choose again.
                        toaster.show(messaging.line(K.chatReminderNeedsFuture))
                    } else {
                        // Clearing the date first closes the time dialog before the caller
                        // receives the instant.
                        pickedDate = null
                        onPick(instant)
                    }
                }) { Text(messaging.line(K.chatRemind)) }
            },
            dismissButton = {
                TextButton(onClick = { pickedDate = null }) { Text(messaging.line(K.cancel)) }
            },
        )
    }
}
