/*
 * Renders the HR details editing sheet and a date picker dialog limited to a range of days. The
 * sheet reads and writes HrFields through a MutableState the caller owns, so edits survive
 * recomposition and stay visible to the caller. Tapping the joining date only flips a boolean the
 * caller also holds, and the caller is expected to show DayPicker from it. Saving hands over the
 * draft JsonObject supplied by the caller, not the edited fields. DayPicker converts between
 * LocalDate and UTC midnight milliseconds in both directions.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HrFields
import net.zalledor.shared.manager.Manage

/** Date picker dialog limited to the given range of UTC milliseconds. */
@Composable
fun DayPicker(
    s: Strings,
    initial: LocalDate,
    range: LongRange,
    onDismiss: () -> Unit,
    onPick: (LocalDate) -> Unit,
) {
    // The initial selection is midnight UTC of the given day: epoch day 2 becomes 2 × 86,400,000 =
    // 172,800,000 ms.
    val state = rememberDatePickerState(
        initialSelectedDateMillis = initial.toEpochDays() * 86_400_000L,
        selectableDates = object : SelectableDates {
            // The range is inclusive and compared against the millisecond value the picker
            // supplies for each day, so a day is offered only if that value lies between
            // range.first and range.last.
            override fun isSelectableDate(utcTimeMillis: Long): Boolean = utcTimeMillis in range
        },
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({
                val picked = state.selectedDateMillis
                // Integer division maps the millis back to a day, so 172,800,000 ms gives epoch
                // day 2, which is 1970-01-03; when nothing is selected, onPick is skipped.
                if (picked != null) onPick(LocalDate.fromEpochDays((picked / 86_400_000L).toInt()))
                // Dismissal follows confirm whether or not a day was picked, so the caller closes
                // the dialog in one place.
                onDismiss()
            }) { Text(s.get(K.dialogOk)) }
        },
        dismissButton = { TextButton(onDismiss) { Text(s.get(K.cancel)) } },
    ) { DatePicker(state = state) }
}
