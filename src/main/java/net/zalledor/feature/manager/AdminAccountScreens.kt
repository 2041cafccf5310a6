/*
 * The admin's account, moderation and app-error screens. Thin private suspend wrappers unpack
 * screen-level values (option objects, report views, a mutable text state) into the plain
 * identifiers the admin services take, and return each service's result unchanged. Then, each
 * under its own section comment: the accounts list (search, quick state, filter sheet) and the
 * account sheet with its acts (edit, move, change role, unverify, close) and pickers; the reports
 * queue with the report sheet, its evidence and its decisions; the app errors list with the fault
 * sheet (samples and resolve).
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.Eyebrow
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NButton
import net.zalledor.design.NButtonVariant
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.PersonAvatar
import net.zalledor.design.PrimaryButton
import net.zalledor.design.SectionHeader
import net.zalledor.design.Segmented
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.feature.messaging.rememberBitmap
import net.zalledor.shared.admin.AccountQuery
import net.zalledor.shared.admin.AccountRow
import net.zalledor.shared.admin.AccountView
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.admin.Evidence
import net.zalledor.shared.admin.FaultRow
import net.zalledor.shared.admin.FaultSample
import net.zalledor.shared.admin.Faults
import net.zalledor.shared.admin.OptHospital
import net.zalledor.shared.admin.OptJob
import net.zalledor.shared.admin.OptWard
import net.zalledor.shared.admin.ReportRow
import net.zalledor.shared.admin.ReportView
import net.zalledor.shared.admin.Reports
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.requests.Tone

private suspend fun unverifyAccount(accounts: AdminAccounts, id: String, ref: String): Answer =
    accounts.unverify(id, ref)

/**
 * Only the ward's id is sent, not the OptWard itself.
 */
private suspend fun moveAccount(accounts: AdminAccounts, id: String, ref: String, ward: OptWard): Answer =
    accounts.move(id, ref, ward.id)

/**
 * The job is reduced to its code before the call.
 */
private suspend fun changeAccountRole(accounts: AdminAccounts, id: String, ref: String, job: OptJob): Answer =
    accounts.role(id, ref, job.code)

/**
 * Reads word.value when the call runs, so the state's current text is what gets sent.
 */
private suspend fun closeAccount(accounts: AdminAccounts, id: String, reason: String, word: MutableState<String>): Answer =
    accounts.close(id, reason, word.value)

/**
 * Samples are looked up only by the row's fingerprint.
 */
private suspend fun loadFaultSamples(faults: Faults, row: FaultRow): List<FaultSample> = faults.samples(row.fingerprint)

private suspend fun dismissReport(reports: Reports, view: ReportView): Answer = reports.dismiss(view.id)

/**
 * The report is identified by its view's id; the note is passed as given.
 */
private suspend fun resolveReport(reports: Reports, view: ReportView, note: String): Answer = reports.resolve(view.id, note)

private suspend fun removeReportMessage(reports: Reports, view: ReportView, message: String): Answer = reports.removeMessage(view.id, message)

/*
 * Shows the admin account list and keeps its state: search text, the active query, whether the
 * filter sheet is open, the selected row and a refresh counter. Typing changes the query after a
 * pause. The filter sheet replaces the query. The account sheet bumps the counter. Paged receives
 * the loader, the toolbar and row content, and the query paired with the counter.
 */
// ── Common shell ──────────────────────────────────────────────

@Composable
fun AdminAccountsScreen(
    a: AdminAccounts,
    s: Strings,
    initialState: String,
    initialHospital: String?,
    initialDepartment: String?,
    actions: @Composable RowScope.() -> Unit,
) {
    // Screen state
    var queryText by remember { mutableStateOf("") }
    var query by remember {
        // Built once, with empty text, from the initial filters; remember ignores later changes to
        // those arguments.
        mutableStateOf(a.query("", initialState, initialHospital, initialDepartment, null))
    }
    var filterOpen by remember { mutableStateOf(false) }
    val selectedState = remember { mutableStateOf<AccountRow?>(null) }
    var selected by selectedState
    // The account sheet increments this, which changes the pair given to Paged even when the query
    // is unchanged.
    var refreshKey by remember { mutableIntStateOf(0) }

    // Debounced auto-apply: update the query 350 ms after the user stops typing.
    LaunchedEffect(queryText) {
        // Each change to queryText restarts this effect and cancels the pending delay.
        delay(350)
        // Comparing trimmed text means typing "ann " after "ann" creates no new query.
        if (queryText.trim() != query.q) query = query.copy(q = queryText.trim())
    }

    // The loader reads the current query each time it runs.
    val load = remember(a) {
        // Keyed only on a, yet the lambda reads query through its state delegate, so each call
        // sees the current query.
        val loader: suspend (Int) -> Pair<List<AccountRow>, Boolean> = { offset ->
            val page = a.page(query, offset)
            page.rows to page.hasNext
        }
        loader
    }

    Paged(
        s.get(K.adminAccountsTitle),
        s,
        null,
        query to refreshKey,
        load,
        actions,
        { _ ->
            AccountListControls(a, s, queryText, { queryText = it }, query, { query = it }, { filterOpen = it })
        },
        { rows ->
            adminAccountsRows(s, selectedState, this, rows)
        },
    )

    if (filterOpen) {
        FilterSheet(
            a,
            s,
            query,
            { filterOpen = false },
            { query = it; filterOpen = false },
        )
    }

    selected?.let { row ->
        AccountSheet(
            a,
            s,
            row.id,
            row.name,
            row.closed,
            { selected = null },
            { refreshKey++ },
        )
    }
}

// ── Filter sheet ──────────────────────────────────────────────

// Tapping the already selected option clears the selection.
private fun optionGroupSelect(onSelect: (String?) -> Unit, option: String, selected: String) {
    // With "open" selected, tapping "open" gives null and tapping "closed" gives "closed".
    onSelect(if (option == selected) null else option)
}

/*
 * Draws the controls above an admin account list: a search box, a quick state picker, and a row
 * holding a filters button and a conditional clear button. The composable keeps no state of its
 * own, since the search text, the current AccountQuery and the filter-sheet flag all come from the
 * caller. Every edit goes back out through onSearch, onQuery or onQueryOpen as a new value, so the
 * caller must store it for the picker and the clear button to show the change on the next
 * recomposition. As a ColumnScope extension it must be called inside a Column.
 */
/**
 * The account list's SEARCH FIELD + STATE SEGMENTED + FILTERS/Clear row.
 */
@Composable
private fun ColumnScope.AccountListControls(
    accounts: AdminAccounts, strings: Strings,
    search: String, onSearch: (String) -> Unit,
    query: AccountQuery, onQuery: (AccountQuery) -> Unit,
    onQueryOpen: (Boolean) -> Unit
) {
    // SEARCH - its text is held apart from the query.
    OutlinedTextField(value = search, onValueChange = { onSearch(it) },
        singleLine = true, modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(strings.get(K.adminAccountsSearchHint), style = TypeScale.body) },
        leadingIcon = { Icon(NIcons.search, null) })
    Spacer(Modifier.height(T.s3))
    // The QUICK STATE picker; picking the state already selected leaves the query alone.
    Segmented(options = accounts.quickStates, selected = query.state, onSelect = {
        if (it != query.state) onQuery(query.copy(state = it))
    })
    // The gap after the picker uses T.s2, narrower than the T.s3 gap after the search field.
    Spacer(Modifier.height(T.s2))
    // FILTERS opens the filter sheet. "Clear" only exists while something is filtered.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Within this file onQueryOpen only ever receives true, so closing the sheet is left to
        // the caller.
        TextButton(onClick = { onQueryOpen(true) }) {
            Icon(NIcons.settings, null, Modifier.size(18.dp))
            Spacer(Modifier.width(T.s2))
            Text(strings.get(K.adminFilters), style = TypeScale.label)
        }
        // accounts.filtered decides visibility from the query passed in, so the button follows
        // each new query from the caller.
        if (accounts.filtered(query)) {
            // The reset query comes from accounts.cleared applied to the current query and goes
            // out through onQuery like any other change.
            TextButton(onClick = { onQuery(accounts.cleared(query)) }) {
                Text(strings.get(K.adminFilterClear), style = TypeScale.label)
            }
        }
    }
    // The trailing spacer separates these controls from whatever the caller places below them.
    Spacer(Modifier.height(T.s2))
}

/*
 * Renders the admin account list and a bottom sheet for editing the account query. Each card
 * writes its row into a MutableState owned by the caller when tapped, so the selection travels
 * through that shared state rather than a callback. The filter sheet keeps its own draft of the
 * query and returns a query only through onApply, either the edited draft or a fresh default one.
 */
// Paged content of the account list: an empty state when there are no rows, then one card per account.
@Composable
private fun adminAccountsRows(strings: Strings, selected: MutableState<AccountRow?>, column: ColumnScope, rows: List<AccountRow>) {
    // The empty state is drawn in addition to the loop below, not instead of it; with no rows the
    // loop simply draws nothing.
    if (rows.isEmpty()) {
        EmptyState(strings[K.adminAccountsEmpty], strings[K.adminAccountsEmptyBody], icon = NIcons.Search)
    }
    // Cards follow the order of rows, and tapping one stores that exact row object as the
    // selection.
    rows.forEach { row ->

        NCard(modifier = Modifier.padding(bottom = T.S3), onClick = {
            selected.value = row
        }) {

            Row(verticalAlignment = Alignment.Top) {
                PersonAvatar(gender = row.gender, size = T.TapMin)
                Spacer(Modifier.width(T.S4))

                // Weight 1f gives the text column all the width left after the avatar and spacer,
                // so long text wraps instead of widening the row.
                Column(Modifier.weight(1f)) {
                    // Closed accounts use plain Text in quiet ink, while open ones go through
                    // LtrText in primary ink.
                    if (row.closed) {
                        Text(text = row.name, style = TypeScale.heading, color = Ink.quiet)
                    } else {
                        LtrText(row.name, TypeScale.heading, Ink.primary)
                    }
                    // Place and badges are each optional, and an empty string skips both the text
                    // and its spacer, so no blank gap is left.
                    if (row.place.isNotEmpty()) {
                        Spacer(Modifier.height(T.S1))
                        Text(text = row.place, style = TypeScale.caption, color = Ink.secondary)
                    }
                    if (row.badges.isNotEmpty()) {
                        Spacer(Modifier.height(T.S1))
                        Text(text = row.badges, style = TypeScale.caption, color = Ink.secondary)
                    }
                    Spacer(Modifier.height(T.S2))
                    // The chip colour comes from the row's tone, mapped through toneColor.
                    StatusChip(label = row.state, tone = row.tone.toneColor())
                }
            }

        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun FilterSheet(accounts: AdminAccounts, strings: Strings, initial: AccountQuery, onDismiss: () -> Unit, onApply: (AccountQuery) -> Unit) {

    // Working copy of the query, edited in the sheet until applied.
    val draft = remember { mutableStateOf(initial) }
    // The options load's retry counter.
    val tab = remember { mutableIntStateOf(0) }

    // With skipPartiallyExpanded set, the sheet opens fully instead of stopping at a partial
    // height.
    NSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                strings[K.adminAccountsFilter],
                style = TypeScale.heading,
                color = Ink.primary,
                modifier = Modifier.weight(1f)
            )
            // Reset ignores the draft and applies a default AccountQuery at once, discarding any
            // edits made in the sheet.
            NButton(strings[K.adminAccountsFilterReset], { onApply(accounts.query("", "", null, null, null)) }, variant = NButtonVariant.Ghost)
        }

        // The edited draft leaves the sheet only through the content's apply button; initial is
        // read once, when draft is first remembered, so later changes to initial do not replace a
        // draft already being edited.
        FilterSheetContent(strings, accounts, onApply, tab, draft)
    }
}

/*
 * Shows the account filter sheet for the admin screens, built from filter options fetched through
 * AdminAccounts. The retry counter and the query being edited live in state objects passed in by
 * the caller, so they outlive this composable. Each option group writes its choice back into the
 * query with copy. Nothing reaches the caller until the apply button hands over the current query.
 */
// Body of the filter sheet: loads the filter options, then shows the option groups
// for hospital, department, job and state, and the apply button.
@Composable
private fun FilterSheetContent(
    strings: Strings,
    accounts: AdminAccounts,
    onApply: (AccountQuery) -> Unit,
    retryState: MutableIntState,
    queryState: MutableState<AccountQuery>,
) {
    var retry by retryState
    // The retry value is an argument here, so incrementing it in the failure callback gives
    // rememberLoad a new value to react to.
    val load = rememberLoad(strings, retry) { loadAdminOptions(accounts) }
    var query by queryState
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.s5)
            .padding(bottom = T.s6),
    ) {
        // Binding load to value lets the smart casts to Failed and Ready expose their fields.
        when (val value = load) {
            is Load.Failed ->
                Failed(value, strings) {
                    retry++
                }
            Load.Loading -> LoadingSkeleton(rows = 3, rowHeight = 56)
            is Load.Ready -> {
                val options = value.value
                OptionGroup(
                    strings.get(K.adminHospital),
                    strings.get(K.adminFilterAny),
                    query.hospital,
                    options.hospitals.map { it.id to it.name },
                ) {
                    query = query.copy(hospital = it, department = if (it == query.hospital) query.department else null)
                }
                // The department choice is only offered once a known hospital is selected.
                val selectedHospital = options.hospitals.firstOrNull { it.id == query.hospital }
                // A null hospital, or an id that is not among the loaded hospitals, hides the
                // department group entirely.
                if (selectedHospital != null) {
                    OptionGroup(
                        strings.get(K.adminDepartment),
                        strings.get(K.adminFilterAny),
                        query.department,
                        selectedHospital.wards.map { it.id to it.name },
                    ) {
                        query = query.copy(department = it)
                    }
                }
                OptionGroup(
                    strings.get(K.adminJob),
                    strings.get(K.adminFilterAny),
                    query.job,
                    options.jobs.map { it.code to it.name },
                ) {
                    query = query.copy(job = it)
                }
                // In the query, state uses an empty string to mean no filter, so it is passed here
                // as null to mark the "all" entry as selected.
                OptionGroup(
                    strings.get(K.adminFilterState),
                    strings.get(K.adminStateAll),
                    query.state.ifEmpty { null },
                    accounts.filterStates,
                ) {
                    // Picking the "all" entry yields null, which is stored back as the empty
                    // string, so "" becomes null and returns to "".
                    query = query.copy(state = it ?: "")
                }
                // Edits only change queryState; the caller sees them when this button passes the
                // query as it stands at the click.
                PrimaryButton(strings.get(K.adminFilterApply), false, onClick = { onApply(query) })
            }
        }
    }
}

/*
 * AccountSheet shows one admin-managed account in a bottom sheet, loading its view through
 * rememberLoad and offering rows that set mode to open a follow-up editor, picker or reason
 * dialog. Pickers do not act at once: they store a pending choice in movePick or rolePick, and
 * that choice opens a confirmation dialog. Closing takes two steps: a reason dialog fills
 * closeReason, then a typed-word dialog sends the request. Every confirmed request goes through
 * run, which shows the answer as a toast, bumps reloadKey, then calls changed and onDismiss.
 * Follow-up dialogs are drawn only once the view has loaded.
 */
/**
 * initialName and initialClosed fill the header and status before the account view arrives, so the
 * sheet never opens empty.
 */
@Composable
fun AccountSheet(
    a: AdminAccounts,
    s: Strings,
    id: String,
    initialName: String,
    initialClosed: Boolean,
    onDismiss: () -> Unit,
    changed: () -> Unit,
) {
    // Incrementing this key is how the sheet asks rememberLoad for fresh data, both from the retry
    // action and after each request in run.
    val reloadState = remember { mutableIntStateOf(0) }
    var reloadKey by reloadState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Selects the single follow-up shown under the sheet: "edit", "move", "role", "unverify" or
    // "close"; null shows none.
    val modeState = remember { mutableStateOf<String?>(null) }
    var mode by modeState
    // Set by the ward picker; while non-null, the move confirmation dialog is shown.
    var movePick by remember { mutableStateOf<Pair<OptHospital, OptWard>?>(null) }
    var rolePick by remember { mutableStateOf<OptJob?>(null) }
    // Holds the reason from the first close dialog; while non-null, the typed-word confirmation is
    // shown.
    var closeReason by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current

    // Runs one admin action on the sheet's scope while the sheet is marked busy.
    fun run(action: suspend () -> Answer) {
        // busy is cleared only after the action returns. The answer is then toasted whatever its
        // outcome, and reload, changed and onDismiss follow in that order, so the caller refreshes
        // and the sheet closes.
        scope.launch {
            busy = true
            val answer = action()
            busy = false
            answer.toast?.let(toast::show)
            reloadKey++
            changed()
            onDismiss()
        }
    }

    val load = rememberLoad(s, reloadKey, id) { a.open(id) }
    // view is null unless the load is Ready, which hides the action rows and every follow-up while
    // loading or after a failure.
    val view = (load as? Load.Ready<AccountView>)?.value
    val state = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss, state) {
        // The header shows the initial name and state until the view arrives; an act row sets
        // mode, and every act is greyed out while a request runs.
        AccountSheetContent(view, initialName, initialClosed, load, s, reloadState, busyState, modeState)
    }
    // Every follow-up below reads view, so nothing is drawn until it has loaded.
    if (view == null) return
    // The details editor finishes through its own onDone, calling changed and onDismiss directly,
    // so it gets no toast or reload from run.
    when (mode) {
        "edit" -> DetailsSheet(
            a.details(),
            s,
            "admin/${id}",
            open = { view.edit },
            save = { original, draft -> a.saveDetails(id, original, draft) },
            onDismiss = { mode = null },
            saved = {
                changed()
                onDismiss()
            },
        )
        "move" -> WardPicker(
            a,
            s,
            view,
            onDismiss = { mode = null },
            onPick = { hospital, ward ->
                mode = null
                movePick = hospital to ward
            },
        )
        "role" -> JobPicker(
            a,
            s,
            view,
            onDismiss = { mode = null },
            onPick = {
                mode = null
                rolePick = it
            },
        )
        "unverify" -> {
            // Unverify confirms in one step: the entered reason goes straight into run.
            ReasonDialog(
                s,
                a.unverifyTitle(view),
                s.get(K.adminReasonLabel),
                s.get(K.adminUnverifyConfirm),
                s.get(K.adminUnverifyBody),
                destructive = true,
                onDismiss = { mode = null },
                hint = s.get(K.adminReasonHint),
            ) { reason ->
                run { unverifyAccount(a, id, reason) }
            }
        }
        "close" -> {
            // Confirming here only stores the reason; the close request waits for the typed-word
            // dialog further down.
            ReasonDialog(
                s,
                a.closeTitle(view),
                s.get(K.adminReasonLabel),
                s.get(K.adminCloseConfirm),
                s.get(K.adminCloseBody),
                destructive = true,
                onDismiss = { mode = null },
                hint = s.get(K.adminReasonHint),
            ) { closeReason = it }
        }
    }
    // The picked ward is passed to move, and the dialog body is built from the picked hospital's
    // id; cancelling drops the pick without any request.
    movePick?.let { (hospital, ward) ->
        ReasonDialog(
            s,
            a.moveTitle(view, ward.name),
            s.get(K.adminReasonLabel),
            s.get(K.adminMoveConfirm),
            a.moveBody(view, hospital.id),
            destructive = false,
            onDismiss = { movePick = null },
            hint = s.get(K.adminReasonHint),
        ) { reason ->
            run { moveAccount(a, id, reason, ward) }
        }
    }
    // The role confirmation has no body text, only the title naming the picked job.
    rolePick?.let { job ->
        ReasonDialog(
            s,
            a.roleTitle(view, job.name),
            s.get(K.adminReasonLabel),
            s.get(K.adminRoleConfirm),
            null,
            destructive = false,
            onDismiss = { rolePick = null },
            hint = s.get(K.adminReasonHint),
            onConfirm = { reason ->
                run { changeAccountRole(a, id, reason, job) }
            },
        )
    }
    closeReason?.let { reason ->
        val typed = remember { mutableStateOf("") }
        // typed is remembered inside this block, so it leaves composition when closeReason is
        // cleared and a later close starts from an empty field.
        AlertDialog(
            onDismissRequest = { closeReason = null },
            title = { Text(s.get(K.adminCloseTypeTitle), style = TypeScale.heading) },
            text = {
                Column {
                    Text(a.closeWordBody, style = TypeScale.body)
                    Spacer(Modifier.height(T.s3))
                    // The confirm button stays disabled until a.wordMatches accepts this text.
                    // Confirming clears closeReason first, then sends the stored reason together
                    // with the typed word.
                    OutlinedTextField(
                        value = typed.value,
                        onValueChange = { typed.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                }
            },
            confirmButton = {
                TextButton(
                    enabled = a.wordMatches(typed.value),
                    onClick = {
                        closeReason = null
                        run { closeAccount(a, id, reason, typed) }
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = Ink.bad),
                ) { Text(s.get(K.adminCloseConfirm), style = TypeScale.label) }
            },
            dismissButton = {
                TextButton(onClick = { closeReason = null }) {
                    // Cancel discards the stored reason without sending any close request.
                    Text(s.get(K.cancel), style = TypeScale.label)
                }
            },
        )
    }
}

/*
 * Draws the scrollable body of an admin account sheet: a header of avatar, name and status, then a
 * section chosen by the load state, which is a skeleton, a failure with retry, or the account's
 * actions, facts and history. The header reads the nullable view and falls back to the passed name
 * and closed flag, while the body reads only the loaded value. The caller owns three state
 * holders. The retry counter is bumped on retry, the action key is written when an action row is
 * tapped, and actionsOnly is read to disable every action row.
 */
/**
 * Stateless apart from the hoisted holders; it never reads retry or action, it only writes them,
 * so reacting to those writes is left to the caller.
 */
@Composable
private fun AccountSheetContent(
    view: AccountView?,
    fallbackName: String,
    closedFallback: Boolean,
    load: Load<AccountView>,
    strings: Strings,
    retry: MutableIntState,
    actionsOnly: MutableState<Boolean>,
    action: MutableState<String?>,
) {
    // Scroll is applied before the padding, so the padding sits inside the scrolled content and
    // the bottom gap appears only after the last history entry.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.s5)
            .padding(bottom = T.s6),
    ) {
        // With no view yet, the header still renders from fallbackName and closedFallback; for
        // example, view null and closedFallback true gives the heading in the secondary tone.
        val name = view?.name ?: fallbackName
        val closed = view?.closed ?: closedFallback
        // Avatar from the editable details' gender, when the view is loaded.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            PersonAvatar(view?.edit?.gender)
        }
        Spacer(Modifier.height(T.s4))
        // Closed accounts show the name in the secondary tone; open ones LTR-isolated.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (closed) {
                Text(
                    name,
                    style = TypeScale.heading,
                    color = Ink.secondary,
                )
            } else {
                LtrText(name, style = TypeScale.heading, color = Ink.primary)
            }
        }
        // Status chip only once the account view is known.
        if (view != null) {
            Spacer(Modifier.height(T.s2))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                StatusChip(view.state, view.tone.toneColor())
            }
        }
        Spacer(Modifier.height(T.s5))
        // The body switches on load alone, so the header and body can come from different sources:
        // the header may show a view while the body is still Loading.
        when (load) {
            Load.Loading -> LoadingSkeleton(3, 44)
            is Load.Failed ->
                Failed(load, strings) {
                    // Retry by bumping the counter.
                    retry.intValue = retry.intValue + 1
                }
            is Load.Ready -> {
                val v = load.value
                // Closed accounts skip the whole actions block, title included; the facts and
                // history below are drawn either way.
                if (!v.closed) {
                    // Account actions; an act that carries a reason (why) is shown
                    // greyed out with that reason and cannot be tapped.
                    run {
                        Text(
                            strings.get(K.adminActionsTitle),
                            style = TypeScale.eyebrow,
                            color = Ink.quiet,
                        )
                        Spacer(Modifier.height(T.s2))
                        v.acts.forEach { act ->
                            val available = act.why == null && !actionsOnly.value
                            // Branch order matters: unavailable wins over destructive, so a
                            // destructive act that cannot be tapped is drawn quiet, not bad.
                            val tint =
                                when {
                                    !available -> Ink.quiet
                                    act.destructive -> Ink.bad
                                    else -> Ink.primary
                                }
                            // The row is read out as the label, followed by the reason if any.
                            Row(
                                modifier =
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(bottom = T.s2)
                                        .clip(RoundedCornerShape(T.rSm))
                                        .background(MaterialTheme.colorScheme.surfaceVariant)
                                        .let { if (available) it.clickable { action.value = act.key } else it }
                                        .semantics {
                                            // For example, label "Move" with why "Locked" is
                                            // announced as "Move. Locked"; with no why, just
                                            // "Move".
                                            contentDescription =
                                                act.why?.let { "${act.label}. $it" } ?: act.label
                                        }
                                        .padding(horizontal = T.s4, vertical = T.s3),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Icons are picked by key, and any key not listed falls through to
                                // the close icon; the icon passes null as its description because
                                // the row's semantics already carry the text.
                                Icon(
                                    when (act.key) {
                                        "edit" -> NIcons.Edit
                                        "unverify" -> NIcons.History
                                        "move" -> NIcons.Building
                                        "role" -> NIcons.Person
                                        else -> NIcons.Close
                                    },
                                    null,
                                    Modifier.size(20.dp),
                                    tint,
                                )
                                Spacer(Modifier.width(T.s3))
                                // Weight lets the text column take the space left after the icon,
                                // so long labels and reasons stay within the row.
                                Column(Modifier.weight(1f)) {
                                    Text(act.label, style = TypeScale.label, color = tint)
                                    act.why?.let {
                                        Text(it, style = TypeScale.caption, color = Ink.quiet)
                                    }
                                }
                            }
                        }
                        Spacer(Modifier.height(T.s5))
                    }
                }
                // Facts render in the order the loaded value lists them, one block each.
                v.facts.forEach { FactBlock(it) }
                Spacer(Modifier.height(T.s2))
                Text(strings.get(K.adminHistory), style = TypeScale.eyebrow, color = Ink.quiet)
                Spacer(Modifier.height(T.s2))
                // An empty history shows the empty-state line, and the loop below then draws
                // nothing; the two never both show.
                if (v.history.isEmpty()) {
                    Text(strings.get(K.adminHistoryEmpty), style = TypeScale.body, color = Ink.primary)
                }
                v.history.forEach { row ->
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(bottom = T.s2)
                            .clip(RoundedCornerShape(T.r))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(T.s4),
                    ) {
                        StatusChip(row.state, row.tone.toneColor())
                        Spacer(Modifier.height(T.s1))
                        Text(row.place, style = TypeScale.caption, color = Ink.secondary)
                        // The timestamp line is optional and, when present, is drawn left-to-right
                        // like the open-account name.
                        row.at?.let { LtrText(it, style = TypeScale.caption, color = Ink.quiet) }
                        // Optional reason line under the entry.
                        row.reason?.let {
                            Spacer(Modifier.height(T.s1))
                            Text(it, style = TypeScale.caption, color = Ink.primary)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Two private bottom-sheet pickers let an admin choose a new ward or job for an account.
 * WardPicker loads the options through rememberLoad and keys that load on a retry counter. It
 * shows a skeleton while loading and a retry action on failure. On success it lists each
 * hospital's wards and reports the chosen hospital and ward through onPick. JobPicker only hosts a
 * sheet and hands its remembered int state to JobPickerBody.
 */
@Composable
private fun WardPicker(
    accounts: AdminAccounts,
    strings: Strings,
    view: AccountView,
    onDismiss: () -> Unit,
    onPick: (OptHospital, OptWard) -> Unit,
) {
    // Bumped to reload the ward options after a failure.
    var retry by remember { mutableIntStateOf(0) }
    // skipPartiallyExpanded = true opens the sheet straight to full height instead of stopping at
    // a half-expanded state.
    NSheet(onDismiss = onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = T.s5)
                .padding(bottom = T.s6),
        ) {
            Text(strings[K.adminMoveTitle], style = TypeScale.heading, color = Ink.primary)
            Spacer(Modifier.height(T.s1))
            Text(strings[K.adminMoveHint], style = TypeScale.caption, color = Ink.secondary)
            Spacer(Modifier.height(T.s4))
            // Passing retry as the generation ties the load to the counter, so a bump from 0 to 1
            // after a failure asks for a fresh accounts.options() call.
            val load = rememberLoad(strings, retry) {
                accounts.options()
            }
            when (load) {
                Load.Loading -> LoadingSkeleton(rows = 3, rowHeight = 56)
                is Load.Failed -> Failed(load, strings) { retry += 1 }
                is Load.Ready -> load.value.hospitals.forEach { hospital ->
                    Text(hospital.name, style = TypeScale.eyebrow, color = Ink.quiet, modifier = Modifier.padding(bottom = T.s2))
                    hospital.wards.forEach { ward ->
                        val current = ward.id == view.departmentId
                        OptionRow(
                            label = ward.name,
                            selected = current,
                            enabled = ward.active && !current,
                            note = accounts.wardNote(view, ward),
                        ) { onPick(hospital, ward) }
                    }
                    Spacer(Modifier.height(T.s3))
                }
            }
        }
    }
}

@Composable
private fun JobPicker(
    accounts: AdminAccounts,
    strings: Strings,
    view: AccountView,
    onDismiss: () -> Unit,
    onPick: (OptJob) -> Unit,
) {
    // The state holder itself, not its value, is passed on, so JobPickerBody can both read and
    // change it. remember keeps it across recompositions, and it starts again at 0 when the picker
    // re-enters composition.
    val active = remember { mutableIntStateOf(0) }
    NSheet(onDismiss = onDismiss) {
        JobPickerBody(strings, accounts, active, view, onPick)
    }
}

/*
 * Builds two admin screens in Compose: a sheet body that loads the selectable jobs and shows one
 * row per job, and a reports screen that shows a paged list of reports filtered by closed state
 * and opens a chosen report in a sheet. The reports screen keeps its filter, selection and page
 * index in remembered state holders. Small helpers at the end read and write these holders.
 * Lambdas read the holders when they run, so they always see current values.
 */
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
        val load = rememberLoad(strings, reloadKey.intValue) { loadAdminOptions(accounts) }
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
        { StatusFilterRow(r, { isClosed(closedState) }, it) { setClosed(closedState, it) } },
    ) { rows -> ReportRows(r, { isClosed(closedState) }, { setSelectedReport(selectedState, it) }, rows) }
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

private fun setSelectedReport(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setPageIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

/*
 * Shows a single moderation report in a bottom sheet and lets the moderator dismiss, resolve or
 * remove it, or open the reported account. ReportSheet keeps one flag per dialog plus a shared
 * busy flag. A button raises its flag, and the dialog drawn after the sheet collects a reason
 * where one is asked for. The inner run helper then sends the chosen decision (dismiss, resolve
 * or remove the message) through reportSheetRun. Each finished action shows its Answer as a
 * toast, then calls onDone before onDismiss, so the caller can refresh while the sheet closes.
 * Evidence is loaded only when the report says it has files.
 */
/** One report for the moderator to read and act on. */
@Composable
private fun ReportSheet(
    reports: Reports,
    accounts: AdminAccounts,
    strings: Strings,
    view: ReportView,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    // One busy flag is shared by the resolve, remove and dismiss buttons, so while any of those
    // actions runs, all three show as busy.
    val busy = remember { mutableStateOf(false) }
    // Each of these flags controls one dialog drawn after the sheet; a click sets it true and the
    // dialog appears on the next recomposition.
    val dismissOpen = remember { mutableStateOf(false) }
    val resolveOpen = remember { mutableStateOf(false) }
    val removeOpen = remember { mutableStateOf(false) }
    val accountOpen = remember { mutableStateOf(false) }
    // The scope follows this composable's lifetime, so an action still running is cancelled if the
    // sheet leaves composition.
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current

    // Evidence loads only for reports that have files.
    val load =
        if (view.hasFiles) rememberLoad(strings, 0, view.id) { reports.evidence(view.id) } else null

    // Runs one action on the report through reportSheetRun: its answer is shown, and a decided or
    // no-longer-open report refreshes the list and closes the sheet.
    fun run(block: suspend () -> Answer) = reportSheetRun(scope, busy, toaster, onDone, onDismiss, block)

    // skipPartiallyExpanded makes the sheet open straight to full height rather than stopping at a
    // half-expanded state.
    NSheet(onDismiss = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        ReportSheetContent(view, load, strings, busy, resolveOpen, removeOpen, dismissOpen, accountOpen)
    }

    // Confirming calls run, which ends by closing the whole report sheet, so dismissOpen is reset
    // here only through the dialog's own onDismiss.
    if (dismissOpen.value) {
        ConfirmDialog(
            title = strings[K.opsRepDismissTitle],
            body = strings[K.opsRepDismissBody],
            confirmLabel = strings[K.opsRepDismiss],
            cancelLabel = strings[K.cancel],
            false,
            onConfirm = {
                run {
                    // All three decisions send the report's id; they differ only in the verb and
                    // whether a note is passed.
                    dismissReport(reports, view)
                }
            },
            onDismiss = { dismissOpen.value = false },
        )
    }
    if (resolveOpen.value) {
        ReasonDialog(
            strings = strings,
            title = strings[K.opsRepResolveTitle],
            label = strings[K.adminReasonLabel],
            confirm = strings[K.opsRepResolve],
            body = strings[K.opsRepResolveBody],
            optional = false,
            hint = strings[K.adminReasonHint],
            onDismiss = { resolveOpen.value = false },
            onConfirm = { reason ->
                run {
                    // The reason is the text ReasonDialog hands to onConfirm, and it is forwarded
                    // unchanged as the resolution's note.
                    resolveReport(reports, view, reason)
                }
            },
        )
    }
    if (removeOpen.value) {
        ReasonDialog(
            strings = strings,
            title = strings[K.opsRepRemoveTitle],
            label = strings[K.adminReasonLabel],
            confirm = strings[K.opsRepRemove],
            body = strings[K.opsRepRemoveBody],
            optional = true,
            hint = strings[K.adminReasonHint],
            onDismiss = { removeOpen.value = false },
            onConfirm = { reason ->
                run {
                    // Remove forwards its reason the same way, even though this dialog lets the
                    // moderator leave it out.
                    removeReportMessage(reports, view, reason)
                }
            },
        )
    }
    // The let re-reads subjectAccount so that AccountSheet receives a non-null account. The flag
    // is set only from the button that appears when an account exists. A change made there also
    // calls onDone and then onDismiss, closing this sheet as run does, but without a toast here.
    if (accountOpen.value) {
        view.subjectAccount?.let { account ->
            AccountSheet(
                a = accounts,
                s = strings,
                id = account,
                initialName = view.subjectName,
                initialClosed = false,
                onDismiss = { accountOpen.value = false },
                changed = {
                    onDone()
                    onDismiss()
                },
            )
        }
    }
}

/*
 * Lays out an admin report sheet and runs its requests. The content composable only sets shared
 * MutableState flags (openAccount, resolving, removing, dismissing) when buttons are tapped and
 * leaves the caller to act on them. reportSheetRun sets busy, launches the suspend call in the
 * given scope, and lets the returned Answer decide whether to toast, refresh and close. Every
 * action button reads the same busy flag, so all of them are disabled while a call is in flight.
 */
/** The report sheet's run helper: busy gate, the shared toaster
 *  ([Answer.toast]; silence = no line), and refresh + close when the
 *  answer says so. */
private fun reportSheetRun(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    toast: Toaster,
    changed: () -> Unit,
    onDismiss: () -> Unit,
    call: suspend () -> Answer,
) {
    // Busy is set before launch, so the buttons grey out at once and a second tap cannot start a
    // parallel call.
    busy.value = true
    scope.launch {
        val answer = call()
        // Busy is cleared before the answer is examined, so an answer that is neither ok nor close
        // leaves the sheet open with its actions enabled again.
        busy.value = false
        answer.toast?.let { toast.show(it) }
        // Close lets a failed answer still refresh and dismiss; for example, ok=false with
        // close=true runs changed, then onDismiss. Changed runs first, so the refresh starts
        // before the sheet goes away.
        if (answer.ok || answer.close) {
            changed()
            onDismiss()
        }
    }
}

/** Report sheet body: reason as the heading, captured time quiet, facts
 *  as label/value pairs with the evidence below the first one, then Open
 *  account and, for open reports, the disposition actions. */
@Composable
private fun ReportSheetContent(
    report: ReportView,
    evidence: Load<List<Evidence>>?,
    strings: Strings,
    busy: MutableState<Boolean>,
    resolving: MutableState<Boolean>,
    removing: MutableState<Boolean>,
    dismissing: MutableState<Boolean>,
    openAccount: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5)
            .padding(bottom = T.S8),
    ) {
        Text(report.reason, style = TypeScale.heading, color = Ink.primary)
        // The time line and its spacer appear only when the report has a time.
        report.at?.let { at ->
            Spacer(Modifier.height(T.S1))
            LtrText(at, style = TypeScale.caption, color = Ink.quiet)
        }
        Spacer(Modifier.height(T.S5))
        // If facts is empty, the evidence is never drawn, because it only attaches to index 0.
        report.facts.forEachIndexed { index, fact ->
            Text(fact.label, style = TypeScale.caption, color = Ink.quiet)
            Spacer(Modifier.height(T.S1))
            Text(fact.value, style = TypeScale.body, color = Ink.primary)
            Spacer(Modifier.height(T.S4))
            // Evidence is shown once, below the first fact.
            if (index == 0 && evidence != null) {
                Evidence(evidence, strings)
            }
        }
        // Open account needs a subject account and is disabled while busy. It only raises the
        // openAccount flag.
        TonalButton(
            onClick = { openAccount.value = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && report.subjectAccount != null,
        ) {
            Text(strings.get(K.opsRepOpenAccount), style = TypeScale.label)
        }
        // Closed reports get no disposition actions, and Remove also needs canRemove. Each button
        // only sets its own flag, so any confirmation or request is left to the caller.
        if (report.open) {
            Spacer(Modifier.height(T.S3))
            Button(
                onClick = { resolving.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text(strings.get(K.opsRepResolve), style = TypeScale.label)
            }
            if (report.canRemove) {
                Spacer(Modifier.height(T.S2))
                TonalButton(
                    onClick = { removing.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value,
                ) {
                    Text(strings.get(K.opsRepRemove), style = TypeScale.label)
                }
            }
            Spacer(Modifier.height(T.S2))
            TextButton(
                onClick = { dismissing.value = true },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value,
            ) {
                Text(strings.get(K.opsRepDismiss), style = TypeScale.label)
            }
        }
    }
}

/*
 * Shows admin fault data: a screen that pages through faults over a chosen number of days and a
 * helper that renders a report's evidence files. AdminErrorsScreen holds two pieces of state, the
 * day range and the selected row. Paged and each card read and change them, and the selected row
 * opens FaultSheet. The Evidence helper turns a Load of evidence into text, a skeleton or images.
 */
@Composable
private fun Evidence(files: Load<List<Evidence>>, s: Strings) {
    // Each Load state renders on its own; a Ready list that is empty draws nothing, not even the
    // heading or the trailing spacer.
    when (files) {
        is Load.Failed -> {
            Text(files.text, style = TypeScale.caption, color = Ink.bad)
            Spacer(Modifier.height(T.s4))
        }
        // Skeleton placeholder shown while the evidence is still loading.
        Load.Loading -> LoadingSkeleton(1, 120)
        is Load.Ready ->
            if (files.value.isNotEmpty()) {
                Text(s[K.opsRepFiles], style = TypeScale.caption, color = Ink.quiet)
                Spacer(Modifier.height(T.s1))
                // Image entries are drawn as bitmaps; any other entry shows only its type string.
                files.value.forEach { ev ->
                    if (ev.image) {
                        // The bitmap is remembered under the evidence id and the URL is supplied
                        // through a lambda; whenever the result is null, the unavailable caption
                        // takes the image's place.
                        val bitmap = rememberBitmap(ev.id) { ev.url }
                        bitmap?.let {
                            Image(
                                it.asImageBitmap(), null,
                                Modifier.fillMaxWidth()
                                    .padding(bottom = T.s2)
                                    .clip(RoundedCornerShape(T.rSm)),
                                contentScale = ContentScale.FillWidth,
                            )
                        } ?: Text(
                            s[K.opsRepFileUnavailable],
                            Modifier.padding(bottom = T.s2),
                            style = TypeScale.caption, color = Ink.bad,
                        )
                    } else {
                        Text(
                            ev.type, Modifier.padding(bottom = T.s2),
                            style = TypeScale.body, color = Ink.primary,
                        )
                    }
                }
                Spacer(Modifier.height(T.s4))
            }
    }
}

/**
 * Paged list of faults over a selectable range of days; a selected row opens
 * in [FaultSheet].
 */
@Composable
fun AdminErrorsScreen(f: Faults, s: Strings, back: () -> Unit) {
    // The range starts at 7 days; the Segmented header replaces it with a value chosen from
    // f.ranges.
    var days by remember { mutableIntStateOf(7) }
    // Row whose detail sheet is open; null means no sheet is shown.
    var shown by remember { mutableStateOf<FaultRow?>(null) }
    // Each load asks Faults for the current days and page index and returns the rows paired with
    // hasNext so Paged can tell whether more pages exist; days is also passed as the key.
    Paged(
        title = s[K.adminErrorsTitle], s = s, back = back,
        key = days,
        fetch = { page ->
            val pg = f.page(days, page)
            pg.rows to pg.hasNext
        },
        rows = { rows ->
            rows.forEach { row ->
                Card(onClick = { shown = row }, modifier = Modifier.fillMaxWidth().padding(bottom = T.s3)) {
                    FaultLine(row, s)
                }
            }
        },
        header = {
            Segmented(f.ranges, days, { days = it })
            Spacer(Modifier.height(T.s4))
        },
    )
    // A card click sets shown and the sheet appears; close is remembered so the same lambda
    // instance goes to FaultSheet across recompositions.
    shown?.let { row ->
        val close = remember { { shown = null } }
        FaultSheet(f, s, row, close)
    }
}

/*
 * Renders the detail sheet for one fault row: its type and first field as a header, then a samples
 * section fetched through rememberLoad. The load shows a skeleton while pending, a retryable
 * failure, or one card per sample with its facts and stack text. A retry counter owned by the
 * caller links the failure view to the reload.
 */
/**
 * Retry count lives in the caller's state, so it persists while this sheet recomposes, and each
 * increment becomes a new load key.
 */
@Composable
private fun ColumnScope.FaultSheetContent(
    row: FaultRow,
    s: Strings,
    faults: Faults,
    retries: MutableIntState,
) {
    // Opens its own scrollable column inside the receiving ColumnScope, so long stacks scroll
    // rather than being clipped by the sheet.
    Column(
        Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S6),
    ) {
        LtrText(row.type, TypeScale.label, Ink.primary)
        Spacer(Modifier.height(T.S2))
        Text(
            row.first,
            style = TypeScale.caption,
            color = Ink.quiet,
        )

        SectionHeader(s.get(K.adminErrorsSamples))
        // Reloads whenever the retry counter or the fingerprint changes.
        val load = rememberLoad(
            s, retries.intValue, row.fingerprint,
            loader = { loadFaultSamples(faults, row) },
        )
        when (val l = load) {
            // Two placeholder rows stand in until the loader returns.
            Load.Loading -> LoadingSkeleton(rows = 2, 96)
            is Load.Failed -> Failed(l, s) { retries.intValue++ }
            is Load.Ready -> l.value.forEach { sample ->
                NCard(Modifier.padding(bottom = T.S3)) {
                    Text(
                        sample.facts,
                        style = TypeScale.caption,
                        color = Ink.secondary,
                    )
                    Spacer(Modifier.height(T.S2))
                    // Modifier order matters: clip precedes background so the tint gets rounded
                    // corners, and padding comes last so it insets the text inside the tinted
                    // area.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(T.RSm))
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .padding(T.S3),
                    ) {
                        // Keeps the code style's typeface but resets its weight to normal for
                        // stack text.
                        LtrText(
                            sample.stack,
                            TypeScale.code.copy(fontWeight = FontWeight.Normal),
                            Ink.primary,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Draws two parts of the admin reports screen inside a Compose column: a segmented status filter,
 * and a list of report cards below it. Both read the filter state by calling the filterActive
 * lambda, so the filter and the empty-state text use the same current value. Tapping a card passes
 * that row's id to onSelect.
 */
// Header and row list of the admin reports screen, passed to Paged by AdminReportsScreen.
@Composable
private fun ColumnScope.StatusFilterRow(reports: Reports, filterActive: () -> Boolean, onRefresh: () -> Unit, onFilterChange: (Boolean) -> Unit) {
    val statuses = reports.statuses
    Segmented(statuses, filterActive(), remember { onFilterChange })
    Spacer(Modifier.height(T.s4))
}

@Composable
private fun ColumnScope.ReportRows(reports: Reports, filterActive: () -> Boolean, onSelect: (String) -> Unit, rows: List<ReportRow>) {
    // With no rows, only the empty state appears, and its title and body depend on whether the
    // filter is on; the forEach that follows then draws nothing.
    if (rows.isEmpty()) EmptyState(reports.emptyTitle(filterActive()), reports.emptyBody(filterActive()), !filterActive(), NIcons.Shield)
    // The click lambda is remembered per row, so a changed row gets a new lambda with its own id;
    // the status chip and its spacer appear only when status is non-null.
    rows.forEach { row -> NCard(Modifier.padding(bottom = T.s3), onClick = remember(row) { { onSelect(row.id) } }) { Text(row.reason, color = Ink.primary, style = TypeScale.Label); Spacer(Modifier.height(T.s1)); Text(row.about, color = Ink.secondary, style = TypeScale.Caption); Text(row.from, color = Ink.secondary, style = TypeScale.Caption); Spacer(Modifier.height(T.s1)); Text(row.facts, color = Ink.quiet, style = TypeScale.Caption); row.status?.let { Spacer(Modifier.height(T.s2)); StatusChip(it, row.statusTone.toneColor()) } } }
}

@Composable
private fun FaultSheet(faults: Faults, strings: Strings, row: FaultRow, onDismiss: () -> Unit) {
    // The counter lives only while this sheet is in composition, so each reopening starts again at
    // 0.
    var runs by remember { mutableIntStateOf(0) }
    // The samples' retry counter (FaultSheetContent).
    val retries = remember { mutableIntStateOf(0) }
    NSheet(onDismiss = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Eyebrow(strings.get(K.adminErrorsEyebrow))
        Text(
            strings.get(K.adminErrorsSheetTitle),
            style = MaterialTheme.typography.headlineLarge,
            color = Ink.primary,
        )
        Spacer(Modifier.height(T.s4))
        LtrText(row.message, TypeScale.caption, Ink.secondary)
        Spacer(Modifier.height(T.s4))
        // key includes the run counter, so resolving the same type twice in a
        // row re-fetches the list instead of silently deduplicating
        AsyncResultProgress(
            key = row.type to runs,
            work = { faults.resolve(row.type) },
            running = strings.get(K.adminErrorsResolving),
            onDone = { runs++ },
            failed = strings.get(K.adminErrorsResolveFailed),
        ) { runTask, result ->
            Row(Modifier.fillMaxWidth(), Arrangement.Start, Alignment.CenterVertically) {
                // The button is disabled while a resolve is running, so a second tap cannot start
                // an overlapping call for the same type.
                Button(
                    onClick = runTask,
                    enabled = !result.running,
                ) { Text(strings.get(K.adminErrorsResolveButton)) }
                when (result) {
                    is ActionResult.Success -> {
                        Spacer(Modifier.width(T.s3))
                        // The `{n}` placeholder is replaced by the affected count. For example,
                        // with `affected` = 3, every `{n}` in the localized text becomes "3".
                        StatusChip(strings.get(K.adminErrorsResolved).replace("{n}", result.value.affected.toString()))
                    }
                    is ActionResult.Failure -> {
                        Spacer(Modifier.width(T.s3))
                        Text(result.message, color = Ink.secondary, style = MaterialTheme.typography.bodyMedium)
                    }
                    ActionResult.Running -> {
                        Spacer(Modifier.width(T.s3))
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Ink.accent, strokeWidth = 2.dp)
                        Spacer(Modifier.width(T.s3))
                        Text(strings.get(K.adminErrorsResolving), style = MaterialTheme.typography.bodyMedium, color = Ink.secondary)
                    }
                    // Before the first run only the button is shown.
                    ActionResult.Idle -> {}
                }
            }
        }
        // Under the resolve row: the type, its counts and the sampled reports behind the group.
        FaultSheetContent(row, strings, faults, retries)
    }
}

/** The outcome of a one-off action: not run yet, running, done with its value, or failed. */
private sealed interface ActionResult<out T> {
    val running: Boolean get() = this == Running

    data object Idle : ActionResult<Nothing>

    data object Running : ActionResult<Nothing>

    data class Success<T>(val value: T) : ActionResult<T>

    data class Failure(val message: String) : ActionResult<Nothing>
}

/**
 * Runs [work] when the content calls runTask, once per [key]: a tap while it runs, or after it
 * succeeded under the same key, does nothing. The content gets the result; a failure reads
 * [failed], and [onDone] follows a success.
 */
@Composable
private fun <T> AsyncResultProgress(
    key: Any,
    work: suspend () -> T,
    running: String,
    onDone: () -> Unit,
    failed: String,
    content: @Composable (runTask: () -> Unit, result: ActionResult<T>) -> Unit,
) {
    var result by remember { mutableStateOf<ActionResult<T>>(ActionResult.Idle) }
    var ran by remember { mutableStateOf<Any?>(null) }
    val scope = rememberCoroutineScope()
    content({
        if (ran != key) {
            ran = key
            result = ActionResult.Running
            scope.launch {
                result = try {
                    ActionResult.Success(work()).also { onDone() }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    ran = null
                    ActionResult.Failure(failed)
                }
            }
        }
    }, result)
}

/** One fault group's card: its type, message and counts. */
@Composable
private fun FaultLine(row: FaultRow, s: Strings) {
    Column(Modifier.padding(T.s4)) {
        LtrText(row.type, TypeScale.label, Ink.primary)
        if (row.message.isNotEmpty()) LtrText(row.message, TypeScale.caption, Ink.secondary)
        Spacer(Modifier.height(T.s2))
        Text(row.counts, color = Ink.quiet, style = TypeScale.caption)
    }
}

/** A [Tone]'s colour, as toneColor gives it. */
@Composable
private fun Tone.toneColor() = toneColor(this)
