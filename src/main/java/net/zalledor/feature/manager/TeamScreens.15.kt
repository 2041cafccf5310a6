/*
 * Shows a paged list of join requests for one status and opens a sheet for the tapped row. Compose
 * state holds the loaded rows, the last page index and the load flags. A LaunchedEffect keyed on
 * the status and a nonce calls joinRequestsScreenFetch to restart from the first page, while the
 * load-more button appends later pages. Retrying after an error and the sheet's completion
 * callback both bump the nonce to force that reload. The tab's content, the request's sheet with
 * its decisions and the fact block follow, each under its own comment.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.CountryFlag
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.PersonAvatar
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.JoinFact
import net.zalledor.shared.manager.JoinRequests
import net.zalledor.shared.manager.JoinRow
import net.zalledor.shared.manager.JoinSheet

/** A labelled date shown in a tappable card. */
@Composable
private fun DateBox(label: String, value: String, modifier: Modifier, onClick: () -> Unit) {
    NCard(modifier = modifier, onClick = onClick) {
        Text(label, style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.s1))
        net.zalledor.design.LtrText(value, style = TypeScale.label, color = Ink.primary)
    }
}

@Composable
internal fun JoinRequestsScreen(
    j: JoinRequests,
    s: Strings,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    val state = remember { mutableStateOf("PENDING") }
    val rows = remember { mutableStateOf(emptyList<JoinRow>()) }
    val page = remember { mutableIntStateOf(0) }
    val hasNext = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    val failure = remember { mutableStateOf<Load.Failed?>(null) }
    // Only ever incremented, purely to re-run the effect below; the number itself carries no
    // meaning.
    val nonce = remember { mutableIntStateOf(0) }
    val sheet = remember { mutableStateOf<JoinSheet?>(null) }
    val scope = rememberCoroutineScope()

    // Reloads from the first page when the status filter changes, the tab asks again or a sheet
    // finishes.
    LaunchedEffect(state.value, nonce.intValue) {
        // When rows are already on screen, the old list stays visible during the reload instead of
        // giving way to a spinner.
        if (rows.value.isEmpty()) loading.value = true
        joinRequestsScreenFetch(s, page, j, state, rows, hasNext, failure, loading, reset = true)
    }

    TabPage(j.title, onBack, s, actions) { generation, _ ->
        JoinRequestsTab(s, j, generation, scope, page, rows, hasNext, loading, failure, nonce, state, sheet)
    }

    // The first callback only closes the sheet, while the trailing one bumps the nonce so the list
    // reloads from the first page.
    sheet.value?.let { open ->
        JoinSheetView(j, s, open, { sheet.value = null }) { nonce.intValue += 1 }
    }
}

/**
 * Loads one page of [state]'s requests into the holders: [reset] starts over from the first page,
 * else the next page is appended. The page advances only on success, so a failed request is
 * retried at the same index; loading stops once each request ends, unless it was an append whose
 * rows were replaced meanwhile, which is dropped.
 */
internal suspend fun joinRequestsScreenFetch(
    strings: Strings,
    page: MutableIntState,
    requests: JoinRequests,
    state: MutableState<String>,
    rows: MutableState<List<JoinRow>>,
    hasNext: MutableState<Boolean>,
    failure: MutableState<Load.Failed?>,
    loading: MutableState<Boolean>,
    reset: Boolean,
) {
    // With page 1 loaded, the next request asks for page 2, and a reload asks for page 1.
    val next = if (reset) 1 else page.intValue + 1
    // An append applies only to the rows it started from.
    val base = rows.value
    val result = load(strings) { requests.page(state.value, next) }
    if (!reset && rows.value !== base) return
    when (result) {
        is Load.Ready -> {
            page.intValue = next
            rows.value = if (reset) result.value.rows else rows.value + result.value.rows
            hasNext.value = result.value.hasNext
            failure.value = null
        }
        is Load.Failed -> failure.value = result
        Load.Loading -> Unit
    }
    loading.value = false
}

/** Appends the next page of the [state] requests, in [scope]. */
private fun loadMore(
    scope: CoroutineScope,
    strings: Strings,
    page: MutableIntState,
    rows: MutableState<List<JoinRow>>,
    hasMore: MutableState<Boolean>,
    failure: MutableState<Load.Failed?>,
    loading: MutableState<Boolean>,
    requests: JoinRequests,
    state: String,
) {
    scope.launch {
        joinRequestsScreenFetch(strings, page, requests, mutableStateOf(state), rows, hasMore, failure, loading, reset = false)
    }
}

/*
 * Renders a join-requests list from state the caller owns: the selection, rows, paging flags,
 * failure and sheet all arrive as MutableState, so this composable only reads them and writes them
 * in response to events. A change of reloadKey increments retry, and choosing a different state
 * clears rows and hasMore. Tapping a card stores a sheet built from that row, and the load-more
 * button hands the same state objects to loadMore with the current selection. The body shown
 * follows a fixed precedence: loading, then failure with no rows, then no rows, then the list.
 */
// Content of the join-requests tab: the state selector, the loading, failure and empty
// states, the list of request cards, and the load-more button.
@Composable
internal fun ColumnScope.JoinRequestsTab(
    strings: Strings,
    requests: JoinRequests,
    reloadKey: Int,
    scope: CoroutineScope,
    page: MutableIntState,
    rows: MutableState<List<JoinRow>>,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    failure: MutableState<Load.Failed?>,
    retry: MutableIntState,
    selected: MutableState<String>,
    sheet: MutableState<JoinSheet?>,
) {
    // Reload the list whenever the tab's generation changes.
    LaunchedEffect(reloadKey) {
        // Runs on first composition as well as on each later reloadKey change, so retry is
        // incremented at least once; the failure view's retry action increments this same counter.
        retry.intValue = retry.intValue + 1
    }
    // The explanatory note appears only when the requests are scoped to a department.
    if (requests.forDepartment) {
        Text(
            strings.get(K.joinRequestsNote),
            color = Ink.secondary,
            style = TypeScale.body,
        )
        Spacer(Modifier.height(T.s4))
    }
    // Each state is paired with its label for the selector, and the chosen key is kept in the
    // caller's selected state.
    Segmented(
        options = requests.states.map { state -> state to requests.stateLabel(state) },
        selected = selected.value,
        onSelect = {
            if (it != selected.value) {
                // Picking the current state again does nothing; a real change clears rows and
                // hasMore so rows loaded for the previous state are neither shown nor extended
                // under the new one.
                selected.value = it
                rows.value = emptyList()
                hasMore.value = false
            }
        },
    )
    Spacer(Modifier.height(T.s5))
    val failed = failure.value
    // Order matters here: loading wins over every other case and hides rows already loaded, and a
    // failure takes over the whole body only when nothing has loaded. For example, a failed first
    // page shows Failed, while a failed second page keeps its rows and adds a caption below them.
    when {
        isLoading.value -> LoadingSkeleton(rows = 3, rowHeight = 96)
        failed != null && rows.value.isEmpty() -> {
            Failed(failed, strings) { retry.intValue = retry.intValue + 1 }
        }

        rows.value.isEmpty() -> {
            EmptyState(
                title = strings.get(K.adminVerificationsEmpty),
                icon = NIcons.check,
            )
        }

        else -> {
            // Tapping a card stores requests.sheet(row) in the shared sheet state.
            rows.value.forEach { row ->
                NCard(
                    modifier = Modifier.padding(bottom = T.s3),
                    onClick = { sheet.value = requests.sheet(row) },
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        PersonAvatar(row.gender, T.tapMin)
                        Spacer(Modifier.width(T.s4))
                        Column(Modifier.weight(1f)) {
                            LtrText(row.name, TypeScale.heading, Ink.primary)
                            Spacer(Modifier.height(T.s1))
                            Text(
                                row.place,
                                color = Ink.secondary,
                                style = TypeScale.body,
                            )
                            Spacer(Modifier.height(T.s1))
                            Text(
                                row.job,
                                color = Ink.secondary,
                                style = TypeScale.body,
                            )
                            Spacer(Modifier.height(T.s2))
                            LtrText(row.submitted, TypeScale.caption, Ink.quiet)
                        }
                    }
                }
            }
            // Rows are non-empty in this branch, so a failure appears as an inline caption under
            // the list instead of replacing it.
            failed?.let {
                Text(
                    it.text,
                    modifier = Modifier.fillMaxWidth(),
                    color = Ink.bad,
                    style = TypeScale.caption,
                )
                Spacer(Modifier.height(T.s2))
            }
            // The button passes selected.value as read at click time, so the next page is
            // requested for the state currently selected.
            if (hasMore.value) {
                TonalButton(
                    onClick = {
                        loadMore(
                            scope,
                            strings,
                            page,
                            rows,
                            hasMore,
                            failure,
                            isLoading,
                            requests,
                            selected.value,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(strings.get(K.adminLoadMore))
                }
            }
        }
    }
}

/*
 * Shows one join request in a bottom sheet, where it can be approved through a confirm dialog or
 * rejected through a dialog that asks for a reason. Both dialogs call joinSheetViewDecide, which
 * calls requests.decide in a coroutine, shows any returned toast and, if the answer says so,
 * closes the sheet. The busy flag and both dialog flags are remembered state shared by the sheet
 * content and the dialogs.
 */
// The join-request sheet with its approve and reject dialogs.
@Composable
private fun JoinSheetView(
    requests: JoinRequests,
    strings: Strings,
    sheet: JoinSheet,
    onDismiss: () -> Unit,
    decided: () -> Unit,
) {
    // Set while a decision is pending and passed to the sheet content, which is its only reader.
    val busy = remember { mutableStateOf(false) }
    // Nothing here sets these flags to true; they are handed to JoinSheetContent, and the dialogs'
    // dismiss lambdas clear them.
    val approveShown = remember { mutableStateOf(false) }
    val rejectShown = remember { mutableStateOf(false) }
    // Decisions are launched in this scope, so a pending decide call is cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    NSheet(onDismiss = onDismiss, sheetState = sheetState) { JoinSheetViewContent(sheet, approveShown, busy, strings, rejectShown) }

    if (approveShown.value) {
        // The confirm lambda is rebuilt only when a key changes; busy needs no key because it is
        // the same remembered object on every recomposition.
        ConfirmDialog(
            title = requests.approveTitle(sheet.name),
            body = requests.approveBody,
            confirmLabel = strings[K.adminApprove],
            cancelLabel = strings[K.cancel],
            destructive = false,
            onConfirm = remember(scope, requests, sheet, toaster, decided, onDismiss) {
                { joinSheetViewDecide(scope, busy, requests, sheet, toaster, decided, onDismiss, true, null) }
            },
            onDismiss = remember { { approveShown.value = false } },
        )
    }

    if (rejectShown.value) {
        ReasonDialog(
            strings = strings,
            title = requests.rejectTitle(sheet.name),
            label = strings[K.adminRejectReason],
            confirm = strings[K.adminReject],
            destructive = true,
            onDismiss = remember { { rejectShown.value = false } },
            onConfirm = remember(scope, requests, sheet, toaster, decided, onDismiss) {
                { reason: String -> joinSheetViewDecide(scope, busy, requests, sheet, toaster, decided, onDismiss, false, reason) }
            },
        )
    }
}

private fun joinSheetViewDecide(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    requests: JoinRequests,
    sheet: JoinSheet,
    toaster: Toaster,
    decided: () -> Unit,
    onDismiss: () -> Unit,
    approve: Boolean,
    reason: String?,
) {
    // Set before the launch, so busy is already true on the next composition, before decide
    // returns.
    busy.value = true
    scope.launch {
        val answer = requests.decide(sheet.id, approve, reason)
        busy.value = false
        answer.toast?.let(toaster::show)
        // decided runs before onDismiss; when close is false, the sheet and the open dialog both
        // stay on screen.
        if (answer.close) { decided(); onDismiss() }
    }
}

/** The join-sheet content: the person's avatar, name and facts, then (only while pending) the approve and reject actions. */
@Composable
private fun JoinSheetViewContent(
    sheet: JoinSheet,
    show: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    strings: Strings,
    confirmReject: MutableState<Boolean>,
) {
    // Bottom padding is applied before verticalScroll, so it sits outside the scrolling content
    // while long fact lists scroll inside the sheet.
    Column(
        Modifier
            .padding(horizontal = T.s5)
            .padding(bottom = T.s8)
            .verticalScroll(rememberScrollState()),
    ) {
        PersonAvatar(sheet.gender, modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(T.s4))
        LtrText(text = sheet.name, style = TypeScale.title, color = Ink.primary, modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(T.s5))
        // Facts render in list order; an empty list leaves nothing between the name and the
        // actions.
        sheet.facts.forEach { fact -> FactBlock(fact) }

        // When the request is not pending, both actions are left out, so the sheet is view-only.
        if (sheet.pending) {
            // Approve does not act itself; it sets show to true for the caller to handle. Both
            // buttons are disabled while busy is true, which blocks a second tap during an
            // operation.
            Button(
                onClick = { show.value = true },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The icon has a null description because the text label beside it already names
                // the action.
                Icon(NIcons.check, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2))
                Text(strings.get(K.adminApprove))
            }
            Spacer(Modifier.height(T.s3))
            // Reject only raises confirmReject, so a confirmation step comes before anything is
            // rejected.
            TonalButton(
                onClick = { confirmReject.value = true },
                enabled = !busy.value,
                destructive = true,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(NIcons.close, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2))
                Text(strings.get(K.adminReject))
            }
        }
    }
}

/**
 * Shows one join fact as a caption label above a row that holds an optional flag and the value.
 */
@Composable
fun FactBlock(f: JoinFact) {
    Text(f.label, color = Ink.quiet, style = TypeScale.caption)
    Spacer(Modifier.height(T.s1))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // When flag is null, neither the flag nor its gap is drawn, so the value starts at the
        // edge of the row.
        f.flag?.let {
            CountryFlag(it, size = 20.dp)
            Spacer(Modifier.width(T.s2))
        }
        // Left-to-right values keep that direction whatever the layout direction around them.
        if (f.ltr) {
            LtrText(f.value, style = TypeScale.body, color = Ink.primary)
        } else {
            Text(f.value, color = Ink.primary, style = TypeScale.body)
        }
    }
    Spacer(Modifier.height(T.s4))
}
