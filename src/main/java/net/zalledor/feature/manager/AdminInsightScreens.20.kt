/*
 * Edits one pilot baseline entry for a hospital and saves or clears it through PilotStats. The
 * entry is either a number with a unit or a calendar day, plus a note of limited length. Local
 * Compose state is seeded from the entry. The run helper launches the save or clear on the
 * composition's coroutine scope and sets busy so every control is disabled while the call is in
 * flight. A null result marks success: it updates has and calls changed. Any other result is shown
 * inline and as a toast. The date dialog writes into the same day state that the button label and
 * save both read.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import kotlinx.coroutines.launch
import kotlinx.datetime.Instant
import net.zalledor.design.T
import net.zalledor.design.Ink
import net.zalledor.design.TypeScale
import net.zalledor.design.LtrText
import net.zalledor.design.TonalButton
import net.zalledor.design.localToast
import net.zalledor.shared.admin.BaselineEntry
import net.zalledor.shared.admin.PilotStats
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.l10n.K

/** The baseline note's length ceiling. */
private const val BASELINE_NOTE_LIMIT = 300

@Composable
private fun BaselineRow(
    stats: PilotStats,
    strings: Strings,
    hospital: String,
    entry: BaselineEntry,
    changed: () -> Unit,
) {
    // These states are remembered without a key, so they take the entry's values only on first
    // composition and keep the user's edits across recompositions.
    val number = remember { mutableStateOf(entry.number) }
    val note = remember { mutableStateOf(entry.note) }
    val day = remember { mutableStateOf(entry.day) }
    val has = remember { mutableStateOf(entry.has) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val showDatePicker = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toast = localToast.current

    // The clearing flag picks baselineClear or baselineSave. Either returns null on success or a
    // message to show, and the error from any earlier attempt is cleared before the call starts.
    fun run(clearing: Boolean) {
        busy.value = true
        error.value = null
        scope.launch {
            try {
                val problem =
                    if (clearing) {
                        stats.baselineClear(entry, hospital)
                    } else {
                        stats.baselineSave(
                            entry = entry,
                            hospital = hospital,
                            number = number.value,
                            day = day.value,
                            explanation = note.value,
                        )
                    }
                if (problem == null) {
                    // has records whether a stored baseline exists: true after a save, false after
                    // a clear. It decides whether the Clear button is shown.
                    has.value = !clearing
                    changed()
                } else {
                    error.value = problem
                    toast.show(problem)
                }
            } finally {
                // Reset in finally so the controls enable again even when the call throws. The
                // exception itself still leaves the coroutine.
                busy.value = false
            }
        }
    }

    Column(
        modifier = Modifier.padding(top = T.s5),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = entry.label, color = Ink.primary, style = TypeScale.label)
        Spacer(Modifier.height(T.s2))
        // entry.date picks the editor. Date entries show a button that opens the picker; other
        // entries show a decimal text field with the entry's unit as a suffix. Save always passes
        // both number and day.
        if (entry.date) {
            TonalButton(
                onClick = { showDatePicker.value = true },
                enabled = !busy.value,
            ) {
                // parseDay can yield null, as the picker code below allows, and the label is
                // formatted from that result.
                LtrText(Format.date(Format.parseDay(day.value), strings), TypeScale.label, Ink.primary)
            }
        } else {
            OutlinedTextField(
                value = number.value,
                onValueChange = { number.value = it },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
                singleLine = true,
                label = { Text(strings.get(K.pilotBaselineValue)) },
                suffix = { Text(entry.unit) },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
        Spacer(Modifier.height(T.s2))
        OutlinedTextField(
            value = note.value,
            onValueChange = { if (it.length <= BASELINE_NOTE_LIMIT) note.value = it },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value,
            label = { Text(strings.get(K.pilotBaselineNote)) },
            supportingText = {
                LtrText("${note.value.length}/$BASELINE_NOTE_LIMIT", TypeScale.caption, Ink.quiet)
            },
        )
        error.value?.let {
            Text(text = it, color = Ink.bad, style = TypeScale.caption)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Save needs idle state and canSave's approval of the current number and day, so
            // validity is checked on each recomposition as the fields change.
            Button(
                onClick = { run(clearing = false) },
                enabled =
                    !busy.value &&
                        stats.canSave(entry, number.value, day.value),
            ) {
                Text(strings.get(K.save), style = TypeScale.label)
            }
            // Clearing is only offered once a baseline has been set.
            if (has.value) {
                Spacer(Modifier.width(T.s2))
                TextButton(
                    onClick = { run(clearing = true) },
                    enabled = !busy.value,
                ) {
                    Text(strings.get(K.pilotBaselineClear), style = TypeScale.label)
                }
            }
        }
    }

    if (showDatePicker.value) {
        // If the stored day does not parse, existing is null and the picker opens with nothing
        // selected.
        val existing = Format.parseDay(day.value)
        val pickerState =
            rememberDatePickerState(
                initialSelectedDateMillis =
                    // A local calendar day as UTC midnight.
                    existing?.let { it.toEpochDays() * 86_400_000L },
            )
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pickerState.selectedDateMillis?.let {
                            day.value = Format.day(Instant.fromEpochMilliseconds(it))
                        }
                        showDatePicker.value = false
                    },
                    enabled = pickerState.selectedDateMillis != null,
                ) {
                    Text(strings.get(K.select), style = TypeScale.label)
                }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker.value = false }) {
                    Text(strings.get(K.cancel), style = TypeScale.label)
                }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}
