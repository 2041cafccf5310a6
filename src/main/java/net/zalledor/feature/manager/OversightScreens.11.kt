/*
 * Builds the controls for filtering an audit view: a scrollable ward chooser, a date-range picker
 * with cancel and save buttons, and a small close icon for chips. The pieces share state through
 * caller-owned MutableState holders. openPicker names the open picker, with null meaning none, and
 * filters holds the current AuditFilters. Each choice clears openPicker and then replaces filters
 * with a copy made by withWard or withDates.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Ward

@Composable
private fun AuditFilterContent(
    s: Strings,
    filters: MutableState<AuditFilters>,
    openPicker: MutableState<String?>,
    wards: MutableState<List<Ward>>,
    sheet: ColumnScope,
) {
    val scroll = rememberScrollState()
    Column(
        Modifier
            .verticalScroll(scroll)
            .padding(horizontal = T.S5)
            .padding(bottom = T.S6),
    ) {
        // The "all wards" row counts as selected while departmentId is null, and choosing it
        // clears the ward filter by passing null to withWard.
        PickRow(s.get(K.auditAllWards), filters.value.departmentId == null) {
            openPicker.value = null
            filters.value = filters.value.withWard(null)
        }
        // A ward row shows as selected when its id equals the filter's departmentId.
        wards.value.forEach { ward ->
            PickRow(ward.name, ward.id == filters.value.departmentId) {
                openPicker.value = null
                filters.value = filters.value.withWard(ward.id)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuditDatePickerContent(picker: DateRangePickerState, sheet: ColumnScope) {
    // weight(1f) exists only inside a ColumnScope, so with(sheet) enters that scope to let the
    // picker take the column's remaining height.
    DateRangePicker(state = picker, modifier = with(sheet) { Modifier.weight(1f) })
}

@Composable
private fun AuditDateCancelButton(openPicker: MutableState<String?>, s: Strings) {
    TextButton({ openPicker.value = null }) { Text(s.get(K.cancel)) }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AuditDateSaveButton(
    state: DateRangePickerState,
    openPicker: MutableState<String?>,
    filters: MutableState<AuditFilters>,
    s: Strings,
) {
    // Save is enabled only once a start date is picked. A missing end falls back to the start, so
    // a single day becomes a one-day range: a start of 86400000 with no end gives epoch day 1 for
    // both dates.
    TextButton(
        onClick = {
            val startMillis = state.selectedStartDateMillis
            val endMillis = state.selectedEndDateMillis ?: startMillis
            openPicker.value = null
            if (startMillis != null && endMillis != null) {
                // The picker reports epoch milliseconds; convert them to whole epoch days.
                filters.value = filters.value.withDates(
                    LocalDate.fromEpochDays((startMillis / 86400000L).toInt()),
                    LocalDate.fromEpochDays((endMillis / 86400000L).toInt()),
                )
            }
        },
        enabled = state.selectedStartDateMillis != null,
    ) { Text(s.get(K.save)) }
}

@Composable
private fun ChipClose(onClick: () -> Unit) {
    // A 16 dp icon with no content description that runs onClick when tapped.
    Icon(NIcons.close, null, Modifier.size(16.dp).clickable(onClick = onClick))
}
