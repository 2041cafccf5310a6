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
 * Sheet for issuing a competency card to [employeeId]. The issue and expiry
 * days are chosen in a [DayPicker]; new card definitions are added through
 * [DefinitionDialog].
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalTime::class)
@Composable
private fun CompetencySheet(
    manage: Manage,
    strings: Strings,
    employeeId: String,
    certification: Boolean,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Incremented each time a new card definition is saved.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Holds the code of the card that was most recently defined in DefinitionDialog.
    var selectedCode by remember { mutableStateOf<String?>(null) }
    var step by remember { mutableIntStateOf(1) }
    // Both days stay null until they are picked, and their buttons show empty text until then.
    var issuedOn by remember { mutableStateOf<LocalDate?>(null) }
    var expiresOn by remember { mutableStateOf<LocalDate?>(null) }
    var noExpiry by remember { mutableStateOf(false) }
    var note by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var defining by remember { mutableStateOf(false) }
    var definitionOpen by remember { mutableStateOf(false) }
    // Which day the picker edits: "issued" for the issue day, anything else for expiry.
    var pickerFor by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // Read from the system time zone on every recomposition. It is the default picker day and the
    // latest issue day allowed.
    val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    // Skipping the partially expanded state makes the sheet open at full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    NSheet(onDismiss, sheetState) {
        SheetTitle(strings.headline(K.workcardTitle))
        Text(
            strings.get(K.workcardSubtitle),
            fontSize = 13.sp,
            color = Ink3,
            modifier = Modifier.padding(top = 6.dp, bottom = 12.dp),
        )
        // The label is the day in ISO yyyy-MM-dd form, or empty if no day is set.
        NButton(
            label = issuedOn?.toString().orEmpty(),
            onClick = { pickerFor = "issued" },
            modifier = Modifier.fillMaxWidth(),
            variant = NButtonVariant.Secondary,
        )
        NButton(
            label = expiresOn?.toString().orEmpty(),
            onClick = { pickerFor = "expires" },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            variant = NButtonVariant.Secondary,
        )
        // Opens DefinitionDialog, which is drawn after the sheet below.
        NButton(
            label = strings.get(K.workcardDefine),
            onClick = { definitionOpen = true },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
            variant = NButtonVariant.Danger,
        )
    }

    // Copying the delegated state into a local val lets the null check smart-cast it.
    val target = pickerFor
    if (target != null) {
        // The issue day can't lie in the future; the expiry day may.
        val issued = target == "issued"
        // 1900-01-01 is epoch day -25,567, so the lower bound is a negative millisecond value.
        val min = LocalDate(1900, 1, 1).toEpochDays() * 86_400_000L
        // For the issue day the upper bound is today's midnight, so later days can't be selected.
        // For the expiry day the bound is 2200-01-01, and that day is included.
        val max = (if (issued) today else LocalDate(2200, 1, 1)).toEpochDays() * 86_400_000L
        // Opens on the day already stored for the chosen field, or on today. The result is written
        // back only to that field.
        DayPicker(
            strings,
            (if (issued) issuedOn else expiresOn) ?: today,
            min..max,
            { pickerFor = null },
            { if (issued) issuedOn = it else expiresOn = it },
        )
    }

    // Saving closes the dialog, records the new code and bumps refreshKey. The titles and
    // description passed to the callback are not used here.
    if (definitionOpen) {
        DefinitionDialog(strings, manage, { definitionOpen = false }) { code, _, _, _ ->
            definitionOpen = false
            selectedCode = code
            refreshKey++
        }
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
