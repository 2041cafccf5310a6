/*
 * Shows pilot statistics for a chosen time preset, hospital and ward, and loads the figures again
 * whenever that query changes. A LaunchedEffect keyed by the filter and a retry counter fills
 * viewState, errorState and loadingState, and the UI inside TabPage reads those three values back.
 * The hospital list is loaded separately under its own counter. The filters only appear once that
 * list is ready and has entries. The export and baseline sheets read the view currently held in
 * viewState, so they depend on the load having succeeded.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToaster
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.PilotMetric
import net.zalledor.shared.admin.PilotQuery
import net.zalledor.shared.admin.PilotStats
import net.zalledor.shared.admin.PilotView
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// The pilot statistics screen: preset, hospital and ward filters, the metric
// sections, the export sheet and the baseline sheet.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PilotStatsScreen(
    strings: Strings,
    app: AppContainer,
    navigator: Navigator,
) {
    // The PilotStats feature supplies readiness checks, loading, the filter builders, refusal and
    // failure text, and export, so the screen itself only holds UI state.
    val stats = app.feature<PilotStats>()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val toaster = LocalToaster.current
    // Starts on the "30d" preset. Every change to filter is a key of the load effect below, so
    // replacing the query is all it takes to start a new load.
    var filter by remember { mutableStateOf(PilotQuery("30d")) }
    // These three use plain remember rather than rememberSaveable, so the loaded view, error and
    // loading flag are lost when the activity is recreated. Only the two counters survive.
    var viewState by remember { mutableStateOf<PilotView?>(null) }
    var errorState by remember { mutableStateOf<Throwable?>(null) }
    var loadingState by remember { mutableStateOf(false) }
    // Its value carries no meaning. It only exists as a key, so bumping it runs the load again
    // with an unchanged filter.
    var failureRetry by rememberSaveable { mutableIntStateOf(0) }
    var customRangeOpen by remember { mutableStateOf(false) }
    var selectedMetric by remember { mutableStateOf<PilotMetric?>(null) }
    var exportOpen by remember { mutableStateOf(false) }
    var exporting by remember { mutableStateOf(false) }
    var baselineOpen by remember { mutableStateOf(false) }
    // Plays the same role for the hospital list that failureRetry plays for the metrics.
    var retryCount by rememberSaveable { mutableIntStateOf(0) }
    // When either key changes, Compose cancels the running load coroutine and starts a new one.
    LaunchedEffect(filter, failureRetry) {
        // When the filter is not ready, nothing runs and the previous view or error stays in
        // state. The render branch below hides both in that case anyway.
        if (stats.ready(filter)) {
            loadingState = true
            // The old error is cleared first so that the skeleton, not the error, is shown while
            // the request runs.
            errorState = null
            // A success replaces the view. A failure only sets the error and keeps any earlier
            // view, and the error branch below renders only when no view is held.
            runCatching { stats.load(filter) }
                .onSuccess { viewState = it }
                .onFailure {
                    if (it is CancellationException) throw it
                    errorState = it
                }
            // Cleared after both outcomes, which lets the when block below pick between the view
            // and the error.
            loadingState = false
        }
    }
    TabPage { page, _ ->
        LaunchedEffect(page) {
            // Reload the hospitals and the view when the page changes.
            retryCount += 1
            // LaunchedEffect also runs on first composition, so on entry and on each page switch
            // both counters go up, for example 0 to 1, which refreshes the hospitals and the
            // metrics.
            failureRetry += 1
        }
        // The hospital list is keyed to strings and retryCount, so the retry button and the page
        // effect both work by bumping that counter.
        val hospitals = rememberLoad(strings, retryCount) { stats.hospitals() }
        when (val hospitalList = hospitals) {
            // None of the filters or metrics show until the hospital list has loaded.
            Load.Loading -> LoadingSkeleton(rows = 4, height = 96)
            is Load.Failed ->
                Failed(hospitalList, strings) { retryCount = retryCount + 1 }
            is Load.Ready ->
                if (hospitalList.value.isEmpty()) {
                    EmptyState(
                        title = strings[K.pilotEmptyTitle],
                        body = strings[K.pilotEmptyBody],
                    )
                } else {
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(T.s2),
                    ) {
                        // The presets are pairs of a key and a label. A chip shows as selected
                        // when its key equals the current filter's preset.
                        for ((preset, label) in stats.presets) {
                            FilterChip(
                                selected = filter.preset == preset,
                                onClick = {
                                    if (preset == stats.customPreset) {
                                        // The custom preset only opens the range picker and leaves
                                        // filter as it is until a range is confirmed.
                                        customRangeOpen = true
                                    } else {
                                        filter = stats.withPreset(filter, preset)
                                        // Clearing the view when the filter changes means a failed
                                        // load shows the error instead of figures from the
                                        // previous query.
                                        viewState = null
                                    }
                                },
                                label = { Text(label, style = TypeScale.label) },
                            )
                        }
                    }
                    // The date range button appears only when rangeLine returns text for the
                    // current filter.
                    stats.rangeLine(filter)?.let { line ->
                        TextButton(onClick = { customRangeOpen = true }) {
                            Icon(
                                NIcons.date,
                                null,
                                modifier = Modifier.size(18.dp),
                            )
                            Spacer(Modifier.width(T.s2))
                            LtrText(line, style = TypeScale.label, tint = Ink.accent)
                        }
                    }
                    Spacer(Modifier.height(T.s4))
                    // The empty id stands for "all hospitals" and always comes first, ahead of the
                    // ids from the loaded list.
                    Picker(
                        label = strings[K.pilotHospital],
                        selected = filter.hospital,
                        options =
                            listOf("" to strings[K.pilotAllHospitals]) +
                                hospitalList.value.map { it.id to it.name },
                        onSelect = {
                            filter = stats.withHospital(filter, it)
                            viewState = null
                        },
                    )
                    Spacer(Modifier.height(T.s3))
                    // While the hospital is "" no id matches, so wards is empty and the picker
                    // offers only "all wards".
                    val wards = hospitalList.value.firstOrNull { it.id == filter.hospital }?.wards ?: emptyList()
                    Picker(
                        label = strings[K.pilotWard],
                        selected = filter.ward,
                        options =
                            listOf("" to strings[K.pilotAllWards]) +
                                wards.map { it.id to it.name },
                        onSelect = {
                            filter = stats.withWard(filter, it)
                            viewState = null
                        },
                        // Disabled until a hospital is selected.
                        enabled = filter.hospital.isNotEmpty(),
                    )
                    Spacer(Modifier.height(T.s5))
                    val view = viewState
                    val error = errorState
                    // The order of checks matters. An unready filter shows nothing. Loading shows
                    // the skeleton even if an old view exists. An error shows only when no view is
                    // held, so a failureRetry reload that fails keeps the earlier view on screen.
                    when {
                        !stats.ready(filter) -> Unit
                        loadingState -> LoadingSkeleton(rows = 4, height = 96)
                        // An error with no view on screen: the section's
                        // refusal if it has one, else the shared failure.
                        error != null && view == null ->
                            stats.refusal(error)?.let { refusal ->
                                EmptyState(
                                    title = strings[K.pilotTitle],
                                    body = refusal,
                                    icon = NIcons.warn,
                                )
                            } ?: Failed(
                                Load.Failed(
                                    stats.failure(error),
                                    error is Failure.Forbidden,
                                    failureReference(error, strings),
                                ),
                                strings,
                            ) {
                                // Retrying here runs the load again with the same filter.
                                failureRetry += 1
                            }

                        view != null -> {
                            // The range caption appears only when the view carries one.
                            view.range?.let { range ->
                                LtrText(range, style = TypeScale.label, tint = Ink.secondary)
                                Spacer(Modifier.height(T.s4))
                            }
                            TextButton(onClick = { exportOpen = true }) {
                                Text(strings[K.pilotExport], style = TypeScale.label)
                            }
                            NCard {
                                // The counting rule; tapping it opens the baseline sheet.
                                TextButton(onClick = { baselineOpen = true }) {
                                    Text(view.countingRule(strings), style = TypeScale.label)
                                }
                            }
                            // Sections and their metrics render in the view's order. Tapping a
                            // card records that metric in selectedMetric, which opens its sheet.
                            for (section in view.sections) {
                                Spacer(Modifier.height(T.s5))
                                OpsTitle(section.title)
                                for (metric in section.metrics) {
                                    Box(Modifier.padding(bottom = T.s3)) {
                                        MetricCard(metric, strings) { selectedMetric = metric }
                                    }
                                }
                            }
                        }

                        else -> Unit
                    }
                    // The privacy note shows whenever the hospital list is non-empty, whatever
                    // state the metrics load is in.
                    Spacer(Modifier.height(T.s4))
                    Text(
                        strings[K.pilotPrivacyNote],
                        style = TypeScale.caption,
                        color = Ink.quiet,
                    )
                    if (exportOpen) {
                        NSheet(onDismissRequest = { exportOpen = false }) {
                            Column(
                                Modifier
                                    .padding(horizontal = T.s5)
                                    .padding(bottom = T.s6),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    strings[K.pilotExport],
                                    style = TypeScale.heading,
                                    color = Ink.primary,
                                )
                                Spacer(Modifier.height(T.s4))
                                // Each format key maps to its icon and label key, so the same row
                                // code draws both choices.
                                for (
                                    (format, row) in listOf(
                                        "csv" to (NIcons.document to K.pilotExportCsv),
                                        "pdf" to (NIcons.download to K.pilotExportPdf),
                                    )
                                ) {
                                    Box(Modifier.padding(bottom = T.s3)) {
                                        LinkRow(
                                            icon = row.first,
                                            label = strings[row.second],
                                            onClick = {
                                                exportOpen = false
                                                // Only a visible view is exported, one export at a time.
                                                val shown = viewState
                                                if (shown != null && !exporting) {
                                                    // The scope comes from rememberCoroutineScope, so
                                                    // the export is cancelled if the screen leaves
                                                    // composition.
                                                    scope.launch {
                                                        exporting = true
                                                        runCatching {
                                                            // The loaded hospital list is passed along with the
                                                            // filter and the captured view.
                                                            stats.export(context, format, filter, shown, hospitalList.value)
                                                        }
                                                            .onSuccess { toaster.show(strings[K.pilotExported]) }
                                                            .onFailure { toaster.show(stats.failure(it)) }
                                                        // Reset after both outcomes, so a failed export
                                                        // still allows another attempt.
                                                        exporting = false
                                                    }
                                                }
                                            },
                                        )
                                    }
                                }
                            }
                        }
                    }
                    if (baselineOpen) {
                        val viewShown = viewState
                        // The baseline sheet is drawn only while a view is held, because it is
                        // given that view.
                        if (viewShown != null) {
                            BaselineSheet(
                                stats = stats,
                                strings = strings,
                                view = viewShown,
                                onDismiss = { baselineOpen = false },
                                onRetry = { failureRetry += 1 },
                            )
                        }
                    }
                }
        }
    }
    // The custom preset and the date range button open this picker; confirming a whole range
    // applies it as the filter.
    if (customRangeOpen) {
        val picker = rememberDateRangePickerState()
        DatePickerDialog(
            onDismissRequest = { customRangeOpen = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        customRangeOpen = false
                        val start = picker.selectedStartDateMillis
                        val end = picker.selectedEndDateMillis
                        if (start != null && end != null) {
                            filter = stats.withRange(filter, LocalDate.fromEpochDays((start / 86_400_000L).toInt()).toString(), LocalDate.fromEpochDays((end / 86_400_000L).toInt()).toString())
                            viewState = null
                        }
                    },
                    enabled = picker.selectedEndDateMillis != null,
                ) { Text(strings[K.pilotPickDates], style = TypeScale.label) }
            },
            dismissButton = {
                TextButton(onClick = { customRangeOpen = false }) { Text(strings[K.cancel], style = TypeScale.label) }
            },
        ) { DateRangePicker(state = picker, modifier = Modifier.weight(1f)) }
    }
    // The tapped metric's detail sheet; dismissing it clears the selection.
    selectedMetric?.let { MetricSheet(it, strings) { selectedMetric = null } }
}
