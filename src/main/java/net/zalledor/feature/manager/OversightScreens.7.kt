/*
 * Shows the audit trail from an Oversight source as a paged list, with filters for a date range, a
 * ward and an action. The filters state is the key of a LaunchedEffect that reloads page 1, so any
 * filter change or reload restarts the list. A load-more callback fetches the next page in the
 * screen's coroutine scope and merges it into the existing rows. The sheet state chooses which
 * filter dialog is open, and applying a filter in that dialog writes back into filters, which
 * triggers a fresh load.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonObject
import net.zalledor.design.LocalToast
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.AuditAction
import net.zalledor.shared.manager.AuditFilters
import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.manager.Ward

/**
 * The action list and wards load once when the screen opens, while the trail itself reloads
 * whenever filters or the reload counter change.
 */
@Composable
internal fun AuditScreen(o: Oversight, s: Strings, onBack: () -> Unit) {
    var filters by remember { mutableStateOf(AuditFilters()) }
    var rows by remember { mutableStateOf(listOf<JsonObject>()) }
    var page by remember { mutableIntStateOf(0) }
    var hasNext by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<Load.Failed?>(null) }
    // Incrementing this counter restarts the page-1 effect even when the filters are unchanged,
    // which is how refresh and retry force a reload.
    var reloads by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    // Bumped each time page 1 starts loading, so a page request begun before it can be ignored.
    var generation by remember { mutableIntStateOf(0) }
    var actions by remember { mutableStateOf<Load<List<AuditAction>>>(Load.Loading) }
    var wards by remember { mutableStateOf(listOf<Ward>()) }
    // A null value means no dialog is open, and the strings "dates", "ward" and "action" select
    // the matching branch at the end of the screen.
    var sheet by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    LaunchedEffect(Unit) {
        actions = load(s) { o.auditActions() }
        // If loading wards fails, the error is swallowed and the list stays empty, so the ward
        // sheet has nothing to offer. Action failures instead stay in actions, which lets the
        // action sheet offer a retry.
        runCatching { o.wards() }.onSuccess { wards = it }
    }
    // Page 1 reloads from scratch on any filter change or reload.
    LaunchedEffect(filters, reloads) {
        generation += 1
        loading = true
        failure = null
        when (val result = load(s) { o.auditTrail(filters) }) {
            is Load.Ready -> {
                // Merging into an empty list replaces the rows instead of appending to them.
                // Setting page to 1 means the next load-more asks for page 2.
                rows = o.merge(emptyList(), result.value.rows)
                page = 1
                hasNext = result.value.hasNext
            }
            is Load.Failed -> failure = result
            Load.Loading -> Unit
        }
        loading = false
        // Cleared on success and on failure alike, so the pull-to-refresh indicator always stops.
        refreshing = false
    }
    // While actions are still loading or have failed, the trail is given an empty action list.
    val actionList = (actions as? Load.Ready)?.value ?: emptyList()
    NScreen(
        title = s.get(K.auditTitle),
        onBack = onBack,
        backLabel = s.get(K.back),
    ) { padding ->
        ListState(
            rows = rows,
            loading = loading,
            failed = failure,
            refreshing = refreshing,
            onRefresh = {
                refreshing = true
                reloads += 1
            },
            onRetry = { loading = true; failure = null; reloads += 1 },
            onLoadMore = if (hasNext && !loadingMore) {
                {
                    // The flag is set before the coroutine starts, so the next recomposition
                    // passes null for onLoadMore and a second trigger cannot request the same page
                    // twice. For example, with page 3 loaded this requests page 4, and page
                    // becomes 4 only on success.
                    loadingMore = true
                    scope.launch {
                        val asked = generation
                        when (val more = load(s) { o.auditTrail(filters, page + 1) }) {
                            is Load.Ready -> if (asked == generation) {
                                rows = o.merge(rows, more.value.rows)
                                page += 1
                                hasNext = more.value.hasNext
                            }
                            is Load.Failed -> toaster.show(more.message)
                            Load.Loading -> Unit
                        }
                        loadingMore = false
                    }
                }
            } else {
                // Null hides load-more when there is no next page or when a page request is
                // already running.
                null
            },
            modifier = Modifier.padding(padding),
        ) {
            AuditTrailScreen(
                rows = rows,
                actions = actionList,
                wards = wards,
                filters = filters,
                onOpenDateFilter = { sheet = "dates" },
                onOpenWardFilter = { sheet = "ward" },
                onOpenActionFilter = { sheet = "action" },
                onClearFilters = { filters = AuditFilters() },
            )
            AuditListFooter(hasNext, loading = loadingMore)
        }
    }
    when (sheet) {
        "dates" -> {
            // Only days from January 1st five years back up to today can be picked.
            val nowDay = Clock.System.todayIn(TimeZone.currentSystemDefault())
            // Epoch days times 86,400,000 gives UTC-midnight milliseconds, which is the form the
            // picker uses. If the current year is Y, this is January 1st of year Y−5.
            val first = LocalDate(nowDay.year - 5, 1, 1).toEpochDays() * 86_400_000L
            val last = nowDay.toEpochDays() * 86_400_000L
            val picker = rememberDateRangePickerState(
                initialSelectedStartDateMillis = filters.from?.toEpochDays()?.times(86_400_000L),
                initialSelectedEndDateMillis = filters.to?.toEpochDays()?.times(86_400_000L),
                selectableDates = object : SelectableDates {
                    // The range is inclusive, so both the first allowed day and today can be
                    // selected.
                    override fun isSelectableDate(utcTimeMillis: Long) =
                        utcTimeMillis in first..last
                },
            )
            DatePickerDialog(
                onDismissRequest = { sheet = null },
                confirmButton = {
                    AuditDateAction(
                        strings = s,
                        enabled = picker.selectedStartDateMillis != null && picker.selectedEndDateMillis != null,
                    ) {
                        // The button is enabled only when both ends of the range are chosen. The
                        // raw millis are then handed to commitDateRange, and the new filters
                        // restart the page-1 load.
                        filters = commitDateRange(
                            filters,
                            picker.selectedStartDateMillis,
                            picker.selectedEndDateMillis,
                        )
                        sheet = null
                    }
                },
                dismissButton = {
                    AuditDateAction(strings = s, enabled = true) { sheet = null }
                },
            ) {
                DateRangePicker(
                    state = picker,
                    modifier = Modifier.heightIn(max = 550.dp),
                    showModeToggle = false,
                )
            }
        }
        "ward" -> NSheet(onDismiss = { sheet = null }) {
            // Applying a ward replaces only the ward in filters and closes the sheet, which
            // reloads the trail from page 1.
            AuditWardFilterSheet(
                strings = s,
                current = filters.ward,
                wards = wards,
                onApply = { filters = filters.copy(ward = it); sheet = null },
            )
        }
        "action" -> NSheet(onDismiss = { sheet = null }) {
            // The retry action here reloads the action list in the screen's scope. Applying an
            // action replaces only that filter, then closes the sheet.
            AuditActionFilterSheet(
                strings = s,
                oversight = o,
                actions = actions,
                current = filters.action,
                onRetry = { scope.launch { actions = load(s) { o.auditActions() } } },
                onApply = { filters = filters.copy(action = it); sheet = null },
            )
        }
    }
}
