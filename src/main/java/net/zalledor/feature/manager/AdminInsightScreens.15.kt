/*
 * These handlers turn the manager's choices of preset, hospital, ward, date range and metric into
 * a new pilot filter or metric. Each filter handler reads the current filter from the shared
 * state, asks PilotStats to derive a changed copy, and hands it to applyFilter together with the
 * view state. The composables draw the baseline card and the confirm and cancel buttons of the
 * date-range dialog. Choosing the "custom" preset opens that dialog, and either button closes it.
 * Saving a baseline hides the editor, marks saving and runs the save in a coroutine.
 */
package net.zalledor.feature.manager

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.PilotFilter
import net.zalledor.shared.admin.PilotMetric
import net.zalledor.shared.admin.PilotStats
import net.zalledor.shared.admin.PilotView
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// Handlers and the baseline, date-range and cancel pieces of the pilot statistics screen.
// Members declared elsewhere in this file that these use:
//   internal fun pilotFilter(filterState: MutableState<PilotFilter>): PilotFilter
//   private fun pilotView(viewState: MutableState<PilotView>): PilotView?
//   private fun setDatePickerVisible(visible: MutableState<Boolean>, value: Boolean)
//   internal fun setSaving(saving: MutableState<Boolean>, value: Boolean)
//   private fun setEditorVisible(visible: MutableState<Boolean>, value: Boolean)
//   private fun setBaselineEditing(editing: MutableState<Boolean>, value: Boolean)
//   private fun applyFilter(viewState: MutableState<PilotView>, filterState: MutableState<PilotFilter>, filter: PilotFilter)
//   private fun selectMetric(metricState: MutableState<PilotMetric>, metric: PilotMetric)
//   private fun saveBaselineBlock(...): suspend CoroutineScope.() -> Unit

private fun onPresetSelected(preset: String, stats: PilotStats, datePickerVisible: MutableState<Boolean>, filterState: MutableState<PilotFilter>, viewState: MutableState<PilotView>) {
    // Only "custom" opens the date picker and leaves the filter as it is, because its range comes
    // later from onDateRangeConfirmed. Every other preset is applied at once.
    if (preset == "custom") {
        setDatePickerVisible(datePickerVisible, value = true)
    } else {
        // The preset is applied on top of the current filter, so hospital and ward choices made
        // earlier are passed to withPreset rather than dropped.
        applyFilter(viewState, filterState, filter = stats.withPreset(pilotFilter(filterState),preset,))
    }
}

/**
 * Like the ward handler, this builds on the current filter and stores the result with applyFilter,
 * so the view and filter states change together.
 */
private fun onHospitalSelected(stats: PilotStats, filterState: MutableState<PilotFilter>, viewState: MutableState<PilotView>, hospital: String) {
    applyFilter(viewState,filterState,filter = stats.withHospital(pilotFilter(filterState), hospital),)
}

private fun onWardSelected(stats: PilotStats, filterState: MutableState<PilotFilter>, viewState: MutableState<PilotView>, ward: String) {
    applyFilter(viewState,filterState,filter = stats.withWard(pilotFilter(filterState), ward),)
}

@Composable
private fun ColumnScope.baselineCard(strings: Strings, view: PilotView, baselineEditing: MutableState<Boolean>) {
    Text(text = strings.get(K.pilotBaselineTitle), style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold), color = Ink.primary)
    // Editing needs a hospital, so the button is disabled while view.hospitalId is null.
    TextButton(onClick = { setBaselineEditing(baselineEditing, value = true) }, enabled = view.hospitalId != null) {
        Icon(NIcons.edit, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(T.S2))
        Text(strings.get(K.pilotBaselineEdit), style = TypeScale.label)
    }
    // This caption appears under exactly the condition that disables the edit button above, which
    // tells the user why it is disabled.
    if (view.hospitalId == null) {
        Text(text = strings.get(K.pilotBaselineChooseHospital), style = TypeScale.caption, color = Ink.secondary)
    }
    // When view.baseline is empty, only the title, button and optional hint are drawn.
    for (line in view.baseline) {
        Column(modifier = Modifier.padding(top = T.S3), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = line.label, style = TypeScale.label, color = Ink.primary)
            Spacer(Modifier.height(T.S1))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(T.S3), verticalArrangement = Arrangement.spacedBy(T.S1)) {
                Text(text = line.before, style = TypeScale.caption, color = Ink.secondary)
                Text(text = line.now, style = TypeScale.caption, color = Ink.secondary)
                // Copying change into a local lets the null check smart-cast it before it is
                // passed to StatusChip. A line without a change shows only its before and now
                // values.
                val change = line.change
                if (change != null) StatusChip(change)
            }
        }
    }
}

private fun onMetricSelected(metricState: MutableState<PilotMetric>, metric: PilotMetric) {
    selectMetric(metricState, metric)
}

/**
 * Hides the editor first, then snapshots the current view. The save runs in scope, not on the
 * click.
 */
private fun onSaveBaseline(scope: CoroutineScope, editorVisible: MutableState<Boolean>, viewState: MutableState<PilotView>, saving: MutableState<Boolean>, preset: String, context: Context, stats: PilotStats, strings: Strings, hospitals: List<*>, toaster: Toaster, resultState: MutableState<*>) {
    setEditorVisible(editorVisible, value = false)
    // With no current view the editor stays closed, saving is never set and nothing is launched.
    val view = pilotView(viewState) ?: return
    // Saving is set before the launch, so the saving state is already true when the coroutine
    // starts. The saving holder is also passed into the block.
    setSaving(saving, value = true)
    scope.launch(block = saveBaselineBlock(preset, context, stats, view, strings, hospitals, toaster, resultState, saving))
}

@Composable
internal fun confirmDateRangeButton(pickerState: DateRangePickerState, stats: PilotStats, datePickerVisible: MutableState<Boolean>, filterState: MutableState<PilotFilter>, viewState: MutableState<PilotView>, strings: Strings) {
    // The button stays disabled until an end date is picked, so a range that is only half chosen
    // cannot be confirmed.
    TextButton(onClick = { onDateRangeConfirmed(pickerState, stats, datePickerVisible, filterState, viewState) }, enabled = pickerState.selectedEndDateMillis != null) {
        Text(strings.get(K.pilotPickDates), style = TypeScale.label)
    }
}

/**
 * Reads both picker bounds, closes the picker, and then applies the range only if both bounds are
 * set.
 */
private fun onDateRangeConfirmed(pickerState: DateRangePickerState, stats: PilotStats, datePickerVisible: MutableState<Boolean>, filterState: MutableState<PilotFilter>, viewState: MutableState<PilotView>) {
    val startMillis = pickerState.selectedStartDateMillis
    val endMillis = pickerState.selectedEndDateMillis
    // The picker closes even if a bound is missing. In that case the filter is left unchanged.
    setDatePickerVisible(datePickerVisible, value = false)
    if (startMillis != null && endMillis != null) {
        // Whole days are taken by integer division of UTC epoch milliseconds by 86_400_000, so
        // 90_000_000 gives epoch day 1. LocalDate.toString then yields the ISO yyyy-MM-dd text
        // that withRange receives.
        applyFilter(viewState,filterState,filter = stats.withRange(pilotFilter(filterState),(LocalDate.fromEpochDays((startMillis / 86_400_000L).toInt())).toString(), (LocalDate.fromEpochDays((endMillis / 86_400_000L).toInt())).toString()),)
    }
}

@Composable
internal fun cancelDateRangeButton(datePickerVisible: MutableState<Boolean>, strings: Strings) {
    TextButton(onClick = { setDatePickerVisible(datePickerVisible, value = false) }) {
        Text(strings.get(K.cancel), style = TypeScale.label)
    }
}
