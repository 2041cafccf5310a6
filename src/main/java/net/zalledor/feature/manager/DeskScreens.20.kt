/*
 * Compose screens that let a manager set up a competency card for an employee. CompetencySheet
 * keeps all its choices in remembered state: its buttons set pickerFor or definitionOpen, and
 * those flags decide whether a DayPicker or a DefinitionDialog is drawn beneath the sheet.
 * DayPicker turns a LocalDate into UTC-midnight epoch millis for the Material date picker and
 * turns the chosen millis back into a day. DefinitionDialog gives its trimmed fields back through
 * a callback, and RosterStats carries four roster counts.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

import net.zalledor.design.LocalToast
import net.zalledor.design.NButton
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NField
import net.zalledor.design.NSheet
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Manage

/**
 * Day picker dialog limited to [range] (epoch millis). Confirming closes the
 * dialog and then reports the selected day through [onPicked].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DayPicker(
    strings: Strings,
    date: LocalDate,
    range: LongRange,
    onDismiss: () -> Unit,
    onPicked: (LocalDate) -> Unit,
) {
    // The starting selection is epoch days times 86,400,000 ms, which is midnight UTC. For
    // example, day 1 (1970-01-02) becomes 86,400,000.
    val state =
        rememberDatePickerState(
            initialSelectedDateMillis = date.toEpochDays().toLong() * 86_400_000L,
            selectableDates =
                object : SelectableDates {
                    // A LongRange is inclusive, so both the first and the last millisecond of
                    // range can be picked.
                    override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                        utcTimeMillis in range
                },
        )
    // Confirm calls onDismiss before onPicked, so the caller clears pickerFor first and then
    // stores the day. Confirm stays disabled until a day is selected.
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    onDismiss()
                    state.selectedDateMillis?.let { onPicked(LocalDate.fromEpochDays((it / 86_400_000L).toInt())) }
                },
                enabled = state.selectedDateMillis != null,
            ) { Text(strings.get(K.save)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(strings.get(K.cancel)) }
        },
    ) {
        // On confirm, the millis are divided back into whole days, so 172,800,000 becomes day 2
        // (1970-01-03).
        DatePicker(state = state)
    }
}

/**
 * Dialog that defines a new competency card; [onSave] receives its code,
 * Arabic and English titles and description.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DefinitionDialog(
    strings: Strings,
    manage: Manage,
    onDismiss: () -> Unit,
    onSave: (code: String, ar: String, en: String, why: String) -> Unit,
) {
    // These fields are remembered inside the dialog, so they start empty every time the dialog
    // enters composition.
    var code by remember { mutableStateOf("") }
    var ar by remember { mutableStateOf("") }
    var en by remember { mutableStateOf("") }
    var why by remember { mutableStateOf("") }
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = sheetState) {
        Column(Modifier.padding(horizontal = 18.dp).padding(bottom = 8.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SheetTitle(strings.headline(K.cardDefinitionHeadline))
            NField(label = strings.get(K.workcardEnterCode), placeholder = null, value = code, onValueChange = { code = it })
            NField(label = strings.get(K.cardNameAr), placeholder = null, value = ar, onValueChange = { ar = it })
            NField(label = strings.get(K.cardNameEn), placeholder = null, value = en, onValueChange = { en = it })
            NTextAreaField(label = strings.get(K.cardDescEn), placeholder = null, value = why, onValueChange = { why = it })
            // Only the English name is checked. A blank one leaves the dialog open without calling
            // onSave, while the code and the other fields may be empty. Everything is trimmed
            // before it is passed on.
            NButton(label = strings.get(K.cardDialogConfirm), onClick = {
                if (en.isBlank()) return@NButton // an English name is required
                onSave(code.trim(), ar.trim(), en.trim(), why.trim())
            }, variant = NButtonVariant.Danger, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Four integer counts with no checks between them, so attendance is not tied to clocked or staff
 * here.
 */
data class RosterStats(
    val clocked: Int,
    val staff: Int,
    val attendance: Int,
    val stressed: Int,
)
