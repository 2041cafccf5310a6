/*
 * Renders one editable baseline card with a numeric value, an optional measurement day chosen in a
 * Material date picker, and a free-text note, and sends them to PilotStats to save or clear. The
 * field state is keyed on entry.measure. It is rebuilt from the entry when a different measure
 * fills the same slot, and kept across ordinary recompositions. Saving and clearing run on a
 * coroutine scope tied to the composable. The busy flag disables the text fields and buttons until
 * the answer returns. On success the card updates its own state first and then calls changed, so
 * the caller can refresh.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.ButtonVariant
import net.zalledor.design.Hint
import net.zalledor.design.Ink
import net.zalledor.design.LocalToaster
import net.zalledor.design.LtrText
import net.zalledor.design.NButton
import net.zalledor.design.NCard
import net.zalledor.design.NCardBody
import net.zalledor.design.NIcons
import net.zalledor.design.NTextField
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.BaselineEntry
import net.zalledor.shared.admin.PilotStats
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * The opt-in is required because DatePicker, DatePickerDialog and rememberDatePickerState are
 * experimental Material 3 APIs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BaselineRow(
    stats: PilotStats,
    strings: Strings,
    hospital: String,
    entry: BaselineEntry,
    changed: () -> Unit,
) {
    // The value is kept as raw text so any partial input can be typed; saveBaseline receives that
    // string and its answer decides acceptance. A null entry.value starts the field empty.
    val number = remember(entry.measure) { mutableStateOf(entry.value?.toString() ?: "") }
    val note = remember(entry.measure) { mutableStateOf(entry.note ?: "") }
    val day = remember(entry.measure) { mutableStateOf<String?>(entry.measuredOn) }
    // has follows whether a stored baseline exists: it swaps the Save label for Update and shows
    // the clear button. Only a successful save or clear changes it, never typing.
    val has = remember(entry.measure) { mutableStateOf(entry.value != null) }
    // busy and error are per-card, so one card's request or refusal does not affect the others.
    val busy = remember(entry.measure) { mutableStateOf(false) }
    val error = remember(entry.measure) { mutableStateOf<String?>(null) }
    val pickerOpen = remember(entry.measure) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToaster.current

    // Saves the entered baseline, or with [clear] removes it.
    fun run(clear: Boolean) {
        // busy is set before launching so the disabled controls block a second overlapping
        // request, and the old error is dropped so a stale refusal does not stay on screen.
        busy.value = true
        error.value = null
        scope.launch {
            val answer = if (clear) {
                stats.clearBaseline(hospital, entry)
            } else {
                stats.saveBaseline(hospital, entry, number.value, day.value, note.value)
            }
            // busy is reset before the result is checked, so the inputs come back on both success
            // and refusal.
            busy.value = false
            if (answer.ok) {
                answer.toast?.let { toaster.show(it) }
                // A clear empties every field to match the removed baseline, while a save leaves
                // the typed values as they are.
                if (clear) {
                    has.value = false
                    number.value = ""
                    note.value = ""
                    day.value = null
                } else {
                    has.value = true
                }
                // changed runs only on success and only after local state already matches the
                // stored result.
                changed()
            } else {
                // On refusal the fields keep the user's input for correction, and the message
                // appears in danger colour above the buttons.
                error.value = answer.refusal
            }
        }
    }

    NCard {
        NCardBody {
            Text(entry.name, style = TypeScale.title, color = Ink.ink)
            Spacer(Modifier.height(T.s1))
            Text(entry.question, style = TypeScale.bodySmall, color = Ink.ink3)
            Spacer(Modifier.height(T.s3))

            NTextField(
                value = number.value,
                onChange = { number.value = it },
                placeholder = strings.get(K.pilotBaselineValuePlaceholder),
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                ),
                enabled = !busy.value,
            )
            Spacer(Modifier.height(T.s2))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The label is the day formatted by stats.dayLabel, and the pick-date prompt shows
                // when that returns null.
                TonalButton(onClick = { if (!busy.value) pickerOpen.value = true }) {
                    Icon(NIcons.date, null, Modifier.size(18.dp))
                    Spacer(Modifier.width(T.s2))
                    stats.dayLabel(day.value)?.let { label ->
                        LtrText(label, TypeScale.label, color = Ink.accent)
                    } ?: Text(strings.get(K.pilotBaselinePickDate), style = TypeScale.label)
                }
                // Removing the day only changes local state; it is sent on the next save.
                if (day.value != null) {
                    IconButton(onClick = { day.value = null }, enabled = !busy.value) {
                        Icon(NIcons.close, strings.get(K.pilotBaselineClearDate), Modifier.size(18.dp))
                    }
                }
            }

            Spacer(Modifier.height(T.s2))
            NTextField(
                value = note.value,
                onChange = { note.value = it },
                placeholder = strings.get(K.pilotBaselineNotePlaceholder),
                modifier = Modifier.fillMaxWidth(),
                singleLine = false,
                minLines = 2,
                enabled = !busy.value,
            )

            Spacer(Modifier.height(T.s2))
            Hint(strings.get(K.pilotBaselineSourceHint))

            val message = error.value
            if (message != null) {
                Spacer(Modifier.height(T.s2))
                Text(message, style = TypeScale.bodySmall, color = Ink.danger)
            }

            Spacer(Modifier.height(T.s3))
            NButton(
                label = strings.get(if (has.value) K.pilotBaselineUpdate else K.pilotBaselineSave),
                onClick = { run(false) },
                enabled = !busy.value,
            )

            if (has.value) {
                Spacer(Modifier.height(T.s2))
                NButton(
                    label = strings.get(K.pilotBaselineClear),
                    onClick = { run(true) },
                    variant = ButtonVariant.Ghost,
                    enabled = !busy.value,
                )
            }
        }
    }

    if (pickerOpen.value) {
        // The picker state exists only while the dialog is open, so each opening starts again from
        // the current day via pickerInitialMillis.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = stats.pickerInitialMillis(day.value))
        DatePickerDialog(
            onDismissRequest = { pickerOpen.value = false },
            confirmButton = {
                val onClick = remember(pickerState) {
                    {
                        // The picker reports the chosen day as epoch milliseconds.
                        pickerState.selectedDateMillis?.let {
                            // Integer division by the milliseconds in a day turns the picker's
                            // UTC-midnight value into an epoch day. For example, 172,800,000
                            // becomes day 2, stored as an ISO date string.
                            day.value = LocalDate.fromEpochDays((it / 86_400_000L).toInt()).toString()
                        }
                        // The dialog closes even when nothing was selected, and in that case day
                        // keeps its previous value.
                        pickerOpen.value = false
                    }
                }
                TextButton(onClick = onClick) {
                    // Confirming only updates the local day; nothing is sent until Save or Update
                    // is pressed.
                    Text(strings.get(K.save), style = TypeScale.label)
                }
            },
            dismissButton = {
                val onClick = remember { { pickerOpen.value = false } }
                TextButton(onClick = onClick) {
                    Text(strings.get(K.cancel), style = TypeScale.label)
                }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}
