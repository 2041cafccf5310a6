/*
 * Shows the manager's team area: the team load from ManagerViewModel picks between a skeleton, a
 * failure screen with retry, and the ready content, which switches between team registers and a
 * list of pending approvals. Approvals are fetched separately and fetched again whenever the page
 * or a retry counter changes. Approving or rejecting a request in its review sheet bumps that
 * counter. Choosing a person loads their details under a saveable counter, and DetailsSheet
 * (TeamScreens.19.kt) seeds an editable draft from them and saves through model.editDetails. The header and add button go to
 * the surrounding shell through setHeader and setFab, and both are cleared when the composable
 * leaves.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.ErrorLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.feature.profile.CountrySheet
import net.zalledor.feature.profile.PhoneField
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Details
import net.zalledor.shared.manager.DetailsDraft
import net.zalledor.shared.manager.DetailsOriginal
import net.zalledor.shared.profile.Account
import net.zalledor.shared.profile.Country
import org.koin.compose.koinInject

/** The manager's pages, one at a time. */
private enum class Page(val title: K) { Team(K.navTeam), Approvals(K.approvalsTitle) }

/**
 * Hosts the manager pages inside the shell. Each sheet opened here closes by resetting its own
 * state variable back to null or false.
 */
@Composable
fun TeamBody(
    session: Session,
    strings: Strings,
    isWide: Boolean,
    setHeader: (HeaderSpec?) -> Unit,
    setFab: (Fab?) -> Unit,
    toaster: Toaster,
) {
    // The view model owns the team load and its retry. Details and Approvals are services that the
    // sheets and the approvals effect below call directly.
    val model = koinInject<ManagerViewModel>()
    val details = koinInject<Details>()
    val load by model.load.collectAsState()
    val approvals = koinInject<Approvals>()
    // Who the manager is looking at — null is their own team.
    var target by remember { mutableStateOf<Person?>(null) }
    // A non-null person opens DetailsSheet for them, and dismissing the sheet sets this back to
    // null.
    var detailsOf by remember { mutableStateOf<Person?>(null) }

    // The search box lives in the shell's header: the magnifier opens it, dismissing closes and clears it.
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    // Tab clicks set this. It is also a key of the approvals effect, so every switch between Team
    // and Approvals fetches the pending list again.
    var page by remember { mutableStateOf(Page.Team) }
    // Approvals reload whenever the page changes or a retry is asked for.
    var requests by remember { mutableStateOf<Load<List<Approval>>>(Load.Loading) }
    // The approval whose LeaveReviewSheet is open; null hides the sheet.
    var reviewed by remember { mutableStateOf<Approval?>(null) }
    // Bumped after a successful decision or when the approvals page asks for a retry. Its only use
    // is to restart the effect below.
    var approvalsRetry by remember { mutableIntStateOf(0) }

    // Loading is set first so each fetch shows the skeleton again instead of the old list. Any
    // exception becomes Load.Failed, so the approvals page can offer a retry instead of the effect
    // failing.
    LaunchedEffect(page, approvalsRetry) {
        requests = Load.Loading
        requests = try { Load.Ready(approvals.pending()) } catch (e: Exception) { Load.Failed(Failure(e)) }
    }
    // Tied to this composition, so decisions and saves launched from the sheets are cancelled if
    // the screen leaves.
    val scope = rememberCoroutineScope()
    // Reviewing a request picked on the approvals page.
    reviewed?.let { item ->
        LeaveReviewSheet(
            strings = strings,
            approval = item,
            onDismiss = { reviewed = null },
            onDecide = { decision, note ->
                scope.launch {
                    // A failure from approve or reject lands in onFailure and shows its message as
                    // an error toast. The sheet stays open, so the manager can decide again.
                    runCatching {
                        // Only the literal "approve" approves; any other decision value goes to
                        // reject.
                        if (decision == "approve") approvals.approve(item.kind, item.id, note)
                        else approvals.reject(item.kind, item.id, note)
                    }.onSuccess {
                        // The toast follows the decision: the approved text with a success tone,
                        // or the declined text with a neutral tone.
                        toaster.show(strings.get(if (decision == "approve") K.approved else K.declined),
                            if (decision == "approve") Tone.Success else Tone.Neutral)
                        // Closing the sheet and bumping approvalsRetry fetches the list again, so
                        // the decided request leaves the list and the tab count drops by one.
                        reviewed = null; approvalsRetry++
                    }.onFailure { toaster.show(it.message ?: "", Tone.Error) }
                }
            }
        )
    }

    // True shows AddInternSheet. It is set by the wide-layout FAB or by TeamRegisters through
    // onEdit.
    var editing by remember { mutableStateOf(false) }

    // Keyed only on searching, so the header is rebuilt when search opens or closes but not on
    // each keystroke. Typed text reaches query through onQueryChange, and dismissing also empties
    // it.
    LaunchedEffect(searching) {
        setHeader(
            if (searching) HeaderSpec(
                search = SearchSpec(
                    query = query,
                    onQueryChange = { query = it },
                    placeholder = strings.get(K.managerSearch),
                    open = true,
                    onDismiss = { searching = false; query = "" },
                ),
            ) else HeaderSpec(
                title = strings.get(K.navTeam),
                action = HeaderAction(NIcons.search, strings.get(K.managerSearch)) {
                    // Opening search only flips the flag, and the effect above then swaps the
                    // title header for the search box.
                    searching = true
                },
            ),
        )
    }
    // The add button appears only when the team is Ready and the layout is wide. In any other case
    // null is passed, which removes the button.
    LaunchedEffect(load) {
        setFab((load as? Load.Ready)?.takeIf { isWide }?.let {
            Fab(icon = NIcons.edit, label = strings.get(K.adminAdd)) { editing = true }
        })
    }
    // Clear the header and the FAB when the page leaves.
    DisposableEffect(Unit) { onDispose { setHeader(null); setFab(null) } }

    when (val data = load) {
        // The skeleton has the same shape as the ready page, including a filter control fixed on
        // "team", so the layout changes little when data arrives.
        Load.Loading -> {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(T.s5)
                    .windowInsetsPadding(WindowInsets.statusBars),
                verticalArrangement = Arrangement.spacedBy(T.s5),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
                    LoadingSkeleton(rows = 2, rowHeight = 14)
                }
                // Shown only for its shape. With onSelect empty, taps do nothing while loading.
                Segmented(
                    options = listOf(
                        "team" to strings.get(K.managerFilterTeam),
                        "department" to strings.get(K.managerFilterDept),
                        "site" to strings.get(K.managerFilterSite),
                    ),
                    selected = "team",
                    onSelect = {},
                )
                Column(verticalArrangement = Arrangement.spacedBy(100.dp)) {
                    LoadingSkeleton(rows = 3, rowHeight = 72)
                }
            }
        }

        is Load.Failed -> LoadStatus(
            scales = false,
            title = strings.get(K.roleTeam),
            headline = strings.get(
                if (data.failure is Failure.Offline) K.noSignal else K.somethingBroke,
            ),
            note = strings.get(
                if (data.failure is Failure.Offline) K.noSignalBody else K.apiDownBody,
            ),
            actionLabel = strings.get(K.tryAgain),
            onAction = model::retry,
            showSignOut = true,
        )

        is Load.Ready -> {
            // A selected person's attendance is fetched once and added to the team's.
            val attendance by produceState<Load<List<Attendance>>>(attendanceCache, data, target?.id) {
                // With no target, the team's own attendance is published, cached and the producer
                // stops. The initial value is attendanceCache, so a restarted producer begins from
                // the last cached list rather than from Loading.
                val person = target ?: run {
                    attendanceCache = Load.Ready(data.attendance)
                    value = attendanceCache
                    return@produceState
                }
                // Fetch only when the cache is not Ready or holds no record whose account is this
                // person. For example, selecting someone whose records were already merged reuses
                // the cache without a call.
                if ((attendanceCache as? Load.Ready)?.value?.any { it.account == person.id } != true) {
                    // Loading is published while the person's records are being fetched.
                    attendanceCache = Load.Loading
                    value = attendanceCache
                    attendanceCache = try {
                        // The person's records are appended to the team's list from data, so the
                        // cache holds the team plus this person. A failure is cached as Failed, so
                        // selecting the same person again fails the Ready check and fetches again.
                        Load.Ready(data.attendance + model.attendanceFor(person))
                    } catch (e: Exception) {
                        Load.Failed(Failure(e))
                    }
                }
                // Publishes either the fresh result or the cache left as it was by the check
                // above.
                value = attendanceCache
            }
            // While loading or after a failure, the team's own records are used, so the registers
            // are never empty because of a pending fetch.
            val records = (attendance as? Load.Ready)?.value ?: data.attendance

            Column(
                modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.statusBars),
            ) {
                // The tabs; Approvals shows its pending count.
                ScrollableTabRow(
                    selectedTabIndex = Page.entries.indexOf(page),
                    edgePadding = 0.dp,
                    divider = {},
                ) {
                    // Tabs follow the enum's declaration order, which matches selectedTabIndex
                    // from Page.entries.indexOf. Approvals appends its count, so three pending
                    // requests show the title followed by " 3". A count of zero, a load still
                    // running or a failed load shows the title alone.
                    Page.entries.forEach { tab ->
                        Tab(
                            selected = page == tab,
                            onClick = { page = tab },
                            text = {
                                val pending = (requests as? Load.Ready)?.value?.size ?: 0
                                if (tab == Page.Approvals && pending > 0)
                                    Text("${strings.get(tab.title)} $pending")
                                else Text(strings.get(tab.title))
                            },
                        )
                    }
                }
                // The tab row's own divider is replaced by an empty slot, and this line draws the
                // full-width rule instead.
                HorizontalDivider()

                when (page) {
                    // Uses the separate approvals load, not the team load. A failure still renders
                    // ApprovalsPage, with an empty list and failed set, so that page can offer its
                    // own retry. In both cases, picking a request and retrying write back to state
                    // held here.
                    Page.Approvals -> when (val loaded = requests) {
                        // The loading skeleton mirrors the approvals list: a short header followed
                        // by two groups of tall rows.
                        Load.Loading -> Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(T.s5)
                                .windowInsetsPadding(WindowInsets.statusBars),
                            verticalArrangement = Arrangement.spacedBy(T.s5),
                        ) {
                            Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
                                LoadingSkeleton(rows = 2, rowHeight = 14)
                            }
                            Column(verticalArrangement = Arrangement.spacedBy(T.s1)) {
                                LoadingSkeleton(rows = 2, rowHeight = 64)
                            }
                            Column(verticalArrangement = Arrangement.spacedBy(T.s1)) {
                                LoadingSkeleton(rows = 3, rowHeight = 64)
                            }
                        }

                        is Load.Failed -> ApprovalsPage(
                            strings = strings,
                            requests = emptyList(),
                            failed = true,
                            isWide = isWide,
                            reviewing = { approval -> reviewed = approval },
                            retry = { approvalsRetry++ },
                        )

                        is Load.Ready -> ApprovalsPage(
                            strings = strings,
                            requests = loaded.value,
                            failed = false,
                            isWide = isWide,
                            reviewing = { approval -> reviewed = approval },
                            retry = { approvalsRetry++ },
                        )
                    }

                    // Receives records, which may include a merged person, and the search query.
                    // onTarget changes whose attendance the producer above loads, and onDetails
                    // opens the details sheet.
                    Page.Team -> TeamRegisters(
                        strings = strings,
                        data = data,
                        records = records,
                        query = query,
                        target = target,
                        onTarget = { target = it },
                        isWide = isWide,
                        model = model,
                        session = session,
                        details = details,
                        scope = scope,
                        onEdit = { editing = true },
                        onDetails = { person -> detailsOf = person },
                    )
                }
            }

            if (detailsOf != null) {
                // Safe to unwrap because the check above ran in the same composition.
                val person = detailsOf!!
                // Saveable and keyed by person.id, so the count starts at 0 for each person.
                // Bumping it after a save or retry restarts the producer below, which loads fresh
                // details.
                val perId = rememberSaveable(person.id) { mutableIntStateOf(0) }
                // Starts in Loading for every new key. A failed fetch becomes Load.Failed, which
                // the sheet shows with a retry.
                val detailsLoad by produceState<Load<DetailsOriginal>>(Load.Loading, person.id, perId.intValue) {
                    value = try { Load.Ready(model.details(person)) } catch (e: Exception) { Load.Failed(Failure(e)) }
                }
                // Paired with PhoneBook.withdraw when the sheet leaves the composition, so the two
                // calls bracket the time the sheet is open.
                DisposableEffect(strings) {
                    PhoneBook.show(strings, Screen.MapDetails)
                    onDispose { PhoneBook.withdraw(Screen.MapDetails) }
                }
                // Countries come from the loaded team data and are always Ready here, so the
                // nationality picker's loading and retry branches never show in this use.
                DetailsSheet(
                    strings = strings,
                    load = detailsLoad,
                    details = details,
                    countries = Load.Ready(data.countries),
                    scope = scope,
                    save = model::editDetails,
                    toaster = toaster,
                    onSaved = { perId.intValue += 1 },
                    onDismiss = {
                        detailsOf = null
                    },
                    account = session.account,
                    onRetry = { perId.intValue += 1 },
                )
            }
            if (editing) {
                // After a successful add, the team reloads through model.retry and the search box
                // is emptied, so the new person is not hidden by an old filter.
                AddInternSheet(
                    strings = strings,
                    supervisors = data.supervisors,
                    model = model,
                    onSaved = { model.retry(); query = "" },
                    onDismiss = { editing = false },
                )
            }
        }
    }
}
