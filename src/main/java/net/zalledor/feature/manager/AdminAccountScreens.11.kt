/*
 * Builds two admin screens in Compose: a sheet body that loads the selectable jobs and shows one
 * row per job, and a reports screen that shows a paged list of reports filtered by closed state
 * and opens a chosen report in a sheet. The reports screen keeps its filter, selection and page
 * index in remembered state holders. Small helpers at the end read and write these holders.
 * Lambdas read the holders when they run, so they always see current values.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.AccountView
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.admin.OptJob
import net.zalledor.shared.admin.ReportRow
import net.zalledor.shared.admin.Reports
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// Sheet body of the job picker: lists the selectable jobs, the current one marked and disabled.
@Composable
private fun JobPickerBody(
    strings: Strings,
    accounts: AdminAccounts,
    reloadKey: MutableIntState,
    view: AccountView,
    onPick: (OptJob) -> Unit,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.s5).padding(bottom = T.s6),
    ) {
        Text(
            strings[K.adminRoleTitle],
            style = TypeScale.heading,
            color = Ink.primary,
        )
        Spacer(Modifier.height(T.s1))
        Text(
            strings[K.adminRoleHint],
            style = TypeScale.caption,
            color = Ink.secondary,
        )
        Spacer(Modifier.height(T.s4))
        // The current value of reloadKey is passed to rememberLoad. The retry callback on the
        // failure branch increments it, so each retry hands rememberLoad a new key.
        val load = rememberLoad(strings, reloadKey.intValue) { accounts.loadOptions() }
        when (val l = load) {
            Load.Loading -> LoadingSkeleton(2, 56)
            is Load.Failed -> Failed(l, strings) { reloadKey.intValue++ }
            is Load.Ready -> {
                // A row is selected when its code equals the account's jobCode. It is enabled only
                // if the job is active and is not the current one, so an inactive job stays
                // disabled even when it is not selected.
                l.value.jobs.forEach { job ->
                    OptionRow(
                        job.name,
                        job.code == view.jobCode,
                        job.active && job.code != view.jobCode,
                        accounts.jobNote(view, job),
                    ) { onPick(job) }
                }
            }
        }
    }
}

/**
 * Admin reports: a paged list of [r]'s reports, filtered by their closed state.
 * Tapping a row opens the report in a [ReportSheet]. [actions] are handed to the paged list.
 */
@Composable
fun AdminReportsScreen(
    r: Reports,
    accounts: AdminAccounts,
    s: Strings,
    actions: @Composable RowScope.() -> Unit,
) {
    // The filter starts at false, meaning open reports. A null selection means no sheet is shown,
    // and the page index starts at 0.
    val closedState = remember { mutableStateOf(false) }
    val selectedState = remember { mutableStateOf<String?>(null) }
    val pageState = remember { mutableIntStateOf(0) }
    // The lambda is remembered per r, but it reads closedState on each call. This means every page
    // request uses the filter value that is current at that moment.
    val loadPage: suspend (Int) -> Pair<List<ReportRow>, Boolean> = remember(r) {
        { page ->
            val result = r.page(isClosed(closedState), page)
            result.rows to result.hasNext
        }
    }
    Paged(
        s[K.opsRepTitle],
        s,
        null,
        isClosed(closedState) to pageIndexValue(pageState),
        loadPage,
        actions,
        { reportsContent(r, closedState, this, it) },
    ) { rows -> reportsRows(r, closedState, selectedState, this, rows) }
    // The sheet is shown only while an id is selected, and dismissing it clears the selection. The
    // last callback raises the page index by one, for example from 2 to 3.
    selectedReportId(selectedState)?.let { id ->
        val view = r.open(id)
        ReportSheet(
            r,
            accounts,
            s,
            view,
            { setSelectedReport(selectedState, null) },
            { setPageIndex(pageState, pageIndexValue(pageState) + 1) },
        )
    }
}

/**
 * These helpers take the state holder itself rather than its value, so reads and writes go to the
 * shared remembered state.
 */
private fun isClosed(state: MutableState<Boolean>): Boolean = state.value

private fun setClosed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun selectedReportId(state: MutableState<String?>): String? = state.value

private fun pageIndexValue(state: MutableIntState): Int = state.intValue
