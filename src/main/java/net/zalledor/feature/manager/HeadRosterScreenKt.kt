/*
 * Builds the holiday editor for a head's roster: a scrollable sheet that lists the month's
 * holidays, and the confirm button of the date picker that adds a new one. Both functions share
 * MutableState holders owned by the caller. The sheet's buttons only write to selectedDate or
 * pickerOpen. The picker's confirm button passes the roster call to holidaysSheetRun, together
 * with the pending, error, toaster, onResult and selectedDate holders. pending disables every
 * action in both functions, so a second change cannot start while one is running.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster

/**
 * Draws the sheet and makes no roster change of its own. Remove stores a date in selectedDate and
 * Add sets pickerOpen, so whatever observes those holders does the work.
 */
@Composable
private fun ColumnScope.HolidaysSheetContent(
    strings: Strings,
    enabled: Boolean,
    error: MutableState<String?>,
    holidays: MutableState<List<String>>,
    roster: HeadRoster,
    selectedDate: MutableState<String?>,
    pending: MutableState<Boolean>,
    pickerOpen: MutableState<Boolean>,
) {
    // The column scrolls by itself, so a long holiday list stays reachable inside the sheet, and
    // the bottom padding keeps the last button clear of the sheet edge.
    Column(
        modifier =
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = T.s5)
                .padding(bottom = T.s8),
    ) {
        Text(
            text = strings[K.rosterHubHolidaysTitle],
            style = TypeScale.heading,
            color = Ink.primary,
        )
        Spacer(Modifier.height(T.s1))
        Text(
            text = strings[K.rosterHubHolidaysHint],
            style = TypeScale.caption,
            color = Ink.secondary,
        )
        Spacer(Modifier.height(T.s4))
        // The error line and its spacer appear only while error holds a message, and they sit
        // above the list.
        error
            .value
            ?.let { message ->
                Text(
                    text = message,
                    style = TypeScale.caption,
                    color = Ink.bad,
                )
                Spacer(Modifier.height(T.s3))
            }
        // An empty list shows the EmptyState message instead of rows. With enabled set, the Add
        // button is still drawn below it.
        if (holidays.value.isEmpty()) {
            EmptyState(strings[K.rosterHubHolidaysEmpty])
        } else {
            holidays.value.forEach { date ->
                Row(
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = T.tapMin),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // roster.holidayDate turns the stored date string into display text.
                    // weight(1f) lets the text take the free width, which pushes the Remove button
                    // to the row's end.
                    LtrText(
                        text = roster.holidayDate(date),
                        style = TypeScale.label,
                        color = Ink.primary,
                        modifier = Modifier.weight(1f),
                    )
                    // When enabled is false the list is read-only: no Remove buttons here and no
                    // Add button below.
                    if (enabled) {
                        // Remove only marks the date in selectedDate and does not delete it. The
                        // button is disabled while pending is true.
                        TextButton(
                            onClick = { selectedDate.value = date },
                            enabled = !pending.value,
                        ) {
                            Text(
                                text = strings[K.rosterHubHolidaysRemove],
                                style = TypeScale.label,
                            )
                        }
                    }
                }
            }
        }
        if (enabled) {
            Spacer(Modifier.height(T.s4))
            // Add only opens the date picker; the date itself is added by the picker's confirm
            // button.
            TonalButton(
                onClick = { pickerOpen.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !pending.value,
            ) {
                Text(
                    text = strings[K.rosterHubHolidaysAdd],
                    style = TypeScale.label,
                )
            }
        }
    }
}

/** Confirm button of the holiday date picker: closes the picker and adds the picked date. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HolidaysPickerContent(
    pickerState: DatePickerState,
    scope: CoroutineScope,
    toaster: Toaster,
    onResult: (String) -> Unit,
    headId: String,
    month: String,
    roster: HeadRoster,
    pickerOpen: MutableState<Boolean>,
    pending: MutableState<Boolean>,
    error: MutableState<String?>,
    selectedDate: MutableState<String?>,
    strings: Strings,
) {
    // pickerOpen is cleared before the selection is read, so the picker closes even when no date
    // was chosen.
    TextButton(
        onClick = {
            pickerOpen.value = false
            val millis = pickerState.selectedDateMillis
            if (millis != null) {
                // The picker reports UTC midnight millis; whole days since the epoch give the date.
                val date = LocalDate.fromEpochDays((millis / 86400000L).toInt()).toString()
                // The integer division drops any part of a day: 90000000 ms / 86400000 gives day
                // 1. LocalDate.toString yields the ISO yyyy-MM-dd string that addHoliday receives.
                holidaysSheetRun(
                    scope, pending, error, toaster, onResult, selectedDate,
                ) {
                    // This block is the only roster change made here, scoped to headId and month.
                    roster.addHoliday(headId, month, date)
                }
            }
        },
        enabled = pickerState.selectedDateMillis != null,
    ) {
        // The confirm label reuses the Add string from the sheet.
        Text(
            text = strings[K.rosterHubHolidaysAdd],
        )
    }
}
