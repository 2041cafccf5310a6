/*
 * Shows pilot statistics for a date filter, reloading them whenever the filter changes or a reload
 * counter is bumped. The screen holds all its state as remembered holders and passes the holders
 * themselves, not their values, to the tab, action row and picker helpers so those can read and
 * write the same state. A launched effect performs the load and records data, failure and the
 * loading flag. The date range picker and the metric sheet are overlays driven by those shared
 * holders.
 */
package net.zalledor.feature.manager

import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import java.util.concurrent.CancellationException
import net.zalledor.design.localToast
import net.zalledor.shared.admin.PilotMetric
import net.zalledor.shared.admin.PilotStats
import net.zalledor.shared.admin.PilotView
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

@Composable
fun PilotStatsScreen(stats: PilotStats, strings: Strings, back: () -> Unit) {
    // The first filter comes from stats.start(); later changes come from the helpers holding
    // filterState.
    val filterState = remember { mutableStateOf(stats.start()) }
    val filter by filterState
    val dataState = remember { mutableStateOf<PilotView?>(null) }
    var data by dataState
    val failState = remember { mutableStateOf<Throwable?>(null) }
    var fail by failState
    val loadingState = remember { mutableStateOf(true) }
    var loading by loadingState
    // Bumping this counter restarts the load effect even when the filter is unchanged.
    val tickState = remember { mutableIntStateOf(0) }
    val tick by tickState
    val showDatePickerState = remember { mutableStateOf(false) }
    var showDatePicker by showDatePickerState
    val tabWidth = remember { mutableStateOf(false) }
    val refreshTick = remember { mutableStateOf(false) }
    val metricState = remember { mutableStateOf<PilotMetric?>(null) }
    var metric by metricState
    val exporting = remember { mutableStateOf(false) }
    val exportTick = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    val context = LocalContext.current
    // Reloads whenever the filter changes or the counter is bumped.
    LaunchedEffect(filter, tick) {
        if (!stats.ready(filter)) return@LaunchedEffect
        // The loading flag is raised only when there is no data yet, so a reload keeps the earlier
        // data on screen.
        if (data == null) loading = true
        try {
            data = stats.load(filter)
            fail = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A failed load keeps the previous data and only records the error.
            fail = e
        }
        loading = false
    }
    TabPage(
        title = strings[K.pilotTitle],
        back = back,
        strings = strings,
        action = { pilotStatsRow(refreshTick, dataState, tabWidth, strings, this) },
    ) { page, select ->
        pilotStatsTab(strings, stats, exportTick, tickState, filterState, showDatePickerState, dataState, failState,
            loadingState, exporting, metricState, refreshTick, scope, context, toaster, tabWidth, this, page, select)
    }
    if (showDatePicker) {
        // Day numbers become UTC epoch milliseconds for the picker; epoch day 2 gives 172,800,000.
        // An unparsable day yields null, so that end starts unselected.
        val initial = Format.parseDay(filter.from)?.toEpochDays()?.let { it * 86_400_000L }
        val initialEnd = Format.parseDay(filter.to)?.toEpochDays()?.let { it * 86_400_000L }
        val picker = rememberDateRangePickerState(initialSelectedStartDateMillis = initial, initialSelectedEndDateMillis = initialEnd)
        DatePickerDialog(
            onDismissRequest = { showDatePicker = false },
            confirmButton = { pilotStatsPicker(picker, stats, showDatePickerState, filterState, dataState, strings) },
            dismissButton = { pilotStatsPickerButtons(showDatePickerState, strings) },
        ) { pilotStatsPickerFooter(picker, this) }
    }
    // The sheet is shown while a metric is set, and dismissing it clears the metric.
    metric?.let { MetricSheet(it, strings) { metric = null } }
}
