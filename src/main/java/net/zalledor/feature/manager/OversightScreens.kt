/*
 * Maps request tones to theme colors and draws a compact ward picker for manager screens. The
 * switcher shows the active ward's name in a clickable row. Tapping it sets a remembered open
 * flag, which composes a sheet listing every ward. Choosing a ward reports its id through onPick
 * and then clears the flag, and dismissing the sheet clears it without reporting anything. The
 * caller owns the active id and passes it back in as active. TabPage is the manager pages' titled
 * shell with pull-to-refresh, AppScreen a ward tab's TabPage with the switcher over LocalWards, and
 * MenuCard/MenuRow draw the menu cards of the More tab.
 * WardAttentionScreen fills a TabPage with the wards needing attention. AuditScreen is the
 * manager's activity log: filter chips over a server-paged list of audit cards.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.DateRangePickerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDateRangePickerState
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
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.Triple
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonObject
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NButton
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.pagePadding
import net.zalledor.design.pageScroll
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.AuditAction
import net.zalledor.shared.manager.AuditCard
import net.zalledor.shared.manager.AuditFilters
import net.zalledor.shared.manager.ManagerShell
import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.manager.Ward
import net.zalledor.shared.requests.Tone

// Glyph width plus the spacing before a menu label.
private val MENU_INSET: Dp = T.listGlyph + T.s4 + 0.dp

/**
 * The when has no else branch, so it must cover every Tone value, and adding a value means adding
 * a branch here.
 */
@Composable
fun toneColor(t: Tone): androidx.compose.ui.graphics.Color = when (t) {
    Tone.Good -> Ink.good; Tone.Bad -> Ink.bad; Tone.Warn -> Ink.warn
    Tone.Info -> Ink.accent; Tone.Neutral -> Ink.secondary
}

/** Top-level menu icon per section. */
fun menuIcon(name: String): ImageVector = when (name) {
    "workforce" -> NIcons.people
    "staffing" -> NIcons.people
    "leave" -> NIcons.date
    "approvals" -> NIcons.select
    "audit" -> NIcons.history
    "send" -> NIcons.send
    "roster" -> NIcons.roster
    "policies" -> NIcons.document
    "analytics" -> NIcons.chart
    "alerts" -> NIcons.bell
    else -> NIcons.info
}

/**
 * Ward switcher. When several wards are in scope, show the active one and let the
 * user pick another from a sheet. Shows nothing for fewer than two wards.
 */
@Composable
fun WardSwitcher(s: Strings, wards: List<Ward>, active: String?, onPick: (String) -> Unit) {
    // With zero or one ward there is nothing to switch to, so the function returns before it
    // remembers any state or emits any UI.
    if (wards.size < 2) return
    // The open flag survives recomposition through remember, but not a configuration change,
    // because it is not rememberSaveable.
    val open = remember { mutableStateOf(false) }
    // Self-bounded control: selection in Ink.accent, chevron after text, overlay sheet.
    Row(
        Modifier
            .heightIn(min = 40.dp)
            .widthIn(max = 160.dp)
            .clickable { open.value = true }
            .padding(horizontal = T.s2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The department label doubles as the icon's content description.
        Icon(NIcons.building, s.get(K.department), Modifier.size(19.dp), Ink.accent)
        Spacer(Modifier.width(T.s1))
        // If active is null or matches no ward, the label is blank: for example, active "w9" with
        // wards w1 and w2 shows empty text beside the chevron. Weight with fill = false lets a
        // long name shrink and ellipsize inside the 160 dp cap, so the chevron stays visible.
        Text(
            wards.firstOrNull { it.id == active }?.name.orEmpty(),
            Modifier.weight(1f, fill = false),
            color = Ink.accent,
            style = TypeScale.label,
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        )
        Icon(NIcons.chevronDown, null, Modifier.size(14.dp), Ink.accent)
    }
    // The sheet is composed only while the flag is set.
    if (open.value) {
        // Dismissing closes the sheet without calling onPick, so the selection is unchanged.
        NSheet(onDismiss = { open.value = false }) {
            Text(s.get(K.department), color = Ink.primary, style = TypeScale.heading)
            Spacer(Modifier.height(T.s2))
            // Wards are listed in their given order. Each row calls onPick with its id before
            // closing, and the row matching active gets a 12 percent accent background and accent
            // text.
            wards.forEach { w ->
                // Selection tint on the active ward; row height from the touch token.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = run {
                            // Each row is at least the touch-target height.
                            val rowTouch = T.touch
                            rowTouch
                        })
                        .clip(RoundedCornerShape(T.radiusField))
                        .background(if (w.id == active) Ink.accent.copy(alpha = 0.12f) else Ink.canvas)
                        .clickable { onPick(w.id); open.value = false }
                        .padding(horizontal = T.s3, vertical = T.s2),
                    contentAlignment = Alignment.CenterStart,
                ) { Text(w.name, color = if (w.id == active) Ink.accent else Ink.primary, style = TypeScale.body) }
            }
        }
    }
}

// ── Shell ────────────────────────────────────────────────────────────

/**
 * Screen with a title bar and a pull-to-refresh, scrollable column as its body.
 * The body gets a refresh key that grows on every refresh, and a callback to request one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("ComposableLambdaParameterNaming", "ComposableLambdaParameterPosition")
fun TabPage(
    title: String,
    onBack: (() -> Unit)? = null,
    s: Strings? = null,
    actions: @Composable RowScope.() -> Unit = {},
    subtitle: String? = null,
    body: @Composable ColumnScope.(refreshKey: Int, refresh: () -> Unit) -> Unit,
) {
    // Only TabPage writes this key; bodies get it as a value, and its changes are what relaunch
    // their keyed effects.
    var refreshKey by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    // Runs on the first composition and again whenever the key changes, so the indicator clears as
    // soon as the new key is composed rather than when a body's load completes.
    LaunchedEffect(refreshKey) { refreshing = false }
    NScreen(
        title = title,
        onBack = onBack,
        backLabel = s?.get(K.back),
        actions = actions,
        subtitle = subtitle?.let { { Text(it, color = Ink.secondary, style = TypeScale.caption) } },
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                refreshing = true
                refreshKey++
            },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            // The body column fills the refresh box and scrolls through pageScroll, so content
            // taller than the screen stays reachable under the pull gesture.
            Column(
                modifier = Modifier.fillMaxSize().pageScroll()
                    .padding(horizontal = T.gutter, vertical = T.s4),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The refresh callback given to the body only increments the key without setting
                // refreshing, so body-triggered reloads show no pull indicator.
                body(refreshKey) { refreshKey++ }
                // Fixed trailing space keeps the last body item off the bottom edge.
                Spacer(Modifier.height(T.s8))
            }
        }
    }
}

/** The wards a ward-scoped page may switch among, and the id of the one it shows (set where WithWard hands them over). */
val LocalWards = staticCompositionLocalOf { "" to emptyList<Ward>() }

/**
 * A manager tab's page: a [TabPage] titled by [titleKey], with the [badge] count beside the title
 * when something waits, the ward's name ([subtitle]) under it and the ward switcher over
 * [LocalWards], whose pick goes to [onSelect]. [tab] and [open] are the tab's route and opener;
 * the page itself opens nothing.
 */
@Composable
@Suppress("UNUSED_PARAMETER")
fun AppScreen(
    tab: String,
    strings: Strings,
    open: (String) -> Unit,
    titleKey: K,
    onSelect: (String) -> Unit,
    subtitle: String,
    badge: Int,
    body: @Composable ColumnScope.(refreshKey: Int, refresh: () -> Unit) -> Unit,
) {
    val (active, wards) = LocalWards.current
    val title = strings[titleKey] + if (badge > 0) " ($badge)" else ""
    TabPage(title, s = strings, actions = { WardSwitcher(strings, wards, active, onSelect) }, subtitle = subtitle, body = body)
}

/** One grouped card of menu entries, separated by hairlines. */
@Composable
private fun MenuCard(entries: List<Triple<ImageVector, String, () -> Unit>>) {
    NCard {
        // The index check puts a hairline only between rows, so three entries get two hairlines.
        entries.forEachIndexed { index, (glyph, label, action) ->
            if (index > 0) HairLine(MENU_INSET)
            MenuRow(icon = glyph, title = label, tone = null, onward = true, onClick = action)
        }
    }
}

@Composable
private fun MenuRow(icon: ImageVector, title: String, tone: Color?, onward: Boolean, onClick: () -> Unit) {
    // Because padding comes after clickable, the padded area stays inside the touch and ripple
    // bounds.
    Row(
        Modifier.fillMaxWidth().heightIn(min = T.tapMin)
            .clickable(onClick = onClick)
            .padding(vertical = T.s3),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null tone falls back to Ink.primary for both icon and title, so any given tone
        // recolours them together.
        Icon(icon, null, Modifier.size(T.listGlyph), tint = tone ?: Ink.primary)
        Spacer(Modifier.width(T.s4))
        // Weight 1 gives the title all leftover width, which pushes the optional chevron to the
        // row's end.
        Text(
            title,
            style = TypeScale.label,
            color = tone ?: Ink.primary,
            modifier = Modifier.weight(1f),
        )
        if (onward) Icon(NIcons.next, null, Modifier.size(17.dp), tint = Ink.quiet)
    }
}

/** The wards needing attention, filling a [TabPage] through WardAttentionScreenContent. */
@Composable
fun WardAttentionScreen(
    o: Oversight,
    s: Strings,
    bell: @Composable () -> Unit,
    openWard: (String) -> Unit,
) {
    // The page receiver, generation and reload action are passed on so the content is built inside
    // this TabPage.
    TabPage(s.get(K.wardAttentionTitle), actions = { bell() }) { generation, reload ->
        WardAttentionScreenContent(s, o, { openWard(it.id) }, generation, reload)
    }
}

/*
 * Builds the manager's More tab and the filter items for an audit card's dropdown. The tab lists
 * the principal's tool entries and own entries from ManagerShell in separate cards, each row
 * opening its route, then a card with profile and sign-out rows. Sign-out only raises a
 * confirmation dialog tracked in remembered local state; signOut runs just when that dialog is
 * confirmed.
 */
/**
 * The action filter is always offered; actor and subject items appear only when the card holds a
 * non-null filter for them. Every item closes the menu before passing its filter on.
 */
@Composable
private fun ColumnScope.AuditCardMenuItems(
    expanded: MutableState<Boolean>,
    card: AuditCard,
    onFilter: (AuditFilters) -> Unit,
    s: Strings,
) {
    DropdownMenuItem(
        text = { Text(s[K.auditOnlyAction]) },
        onClick = { expanded.value = false; onFilter(card.onlyAction) },
    )
    // A null onlyActor leaves out this item.
    card.onlyActor?.let { actor ->
        DropdownMenuItem(
            text = { Text(s[K.auditOnlyActor]) },
            onClick = { expanded.value = false; onFilter(actor) },
        )
    }
    card.onlySubject?.let { subject ->
        DropdownMenuItem(
            text = { Text(s[K.auditOnlySubject]) },
            onClick = { expanded.value = false; onFilter(subject) },
        )
    }
}

/* ═══════════════════════ More ══════════════════════════════════════════ */

@Composable
fun ManagerMoreScreen(
    principal: Principal,
    s: Strings,
    open: (String) -> Unit,
    signOut: () -> Unit,
) {
    // A plain remember keeps this flag across recompositions only, not across saved-state
    // restoration.
    var confirm by remember { mutableStateOf(false) }
    TabPage(s[K.navMore]) { _, _ ->
        val tools = ManagerShell.tools(principal)
        // An empty tool list shows no card, not an empty one.
        if (tools.isNotEmpty()) {
            MenuCard(
                tools.map { e -> Triple(menuIcon(e.icon), s[e.key], { open(e.route) }) },
            )
        }
        val own = ManagerShell.own(principal)
        if (own.isNotEmpty()) {
            // This gap is drawn only together with the own card.
            Spacer(Modifier.height(T.s6))
            MenuCard(
                own.map { e -> Triple(menuIcon(e.icon), s[e.key], { open(e.route) }) },
            )
        }
        Spacer(Modifier.height(T.s6))
        NCard {
            MenuRow(NIcons.Person, s[K.profileTitle], null, true) { open("/m/profile") }
            HairLine(MENU_INSET)
            // This row only raises the dialog below.
            MenuRow(NIcons.SignOut, s[K.signOut], Ink.Bad, false) { confirm = true }
        }
    }
    // Confirming calls signOut without resetting the flag; dismissing clears it and hides the
    // dialog.
    if (confirm) {
        ConfirmDialog(
            title = s[K.signOutConfirmTitle],
            body = s[K.signOutConfirmBody],
            confirmLabel = s[K.signOut],
            cancelLabel = s[K.cancel],
            destructive = true,
            onConfirm = signOut,
            onDismiss = { confirm = false },
        )
    }
}

/*
 * Shows the audit tab: a row of filter chips above a server-paged list of audit events.
 * AuditScreen keeps every piece of state in remembered holders and runs a first-page load whenever
 * the filters or the reload counter change. auditScreenBody draws that state and picks one of four
 * views: loading, failure, empty, or the event cards. The body's load-more button calls
 * auditScreenNext, which adds the next page to the same rows, page and pageHasNext holders.
 * Pull-to-refresh and retry only bump the counter, so the effect alone starts every fresh load.
 */
/**
 * Lets the boolean holders loading, busy and pageHasNext be written as loading.set(true).
 */
private fun MutableState<Boolean>.set(value: Boolean) { this.value = value }

/** Audit tab — filter row plus a server-paged event list with explicit
 * load-more and pull-to-refresh. */
@Composable
internal fun AuditScreen(
    strings: Strings,
    oversight: Oversight,
    wards: List<Ward>,
    modifier: Modifier,
) {
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // Only a change in this counter matters, because it is a key of the first-page effect. Bumping
    // it from 3 to 4 restarts the load even when the filters have not changed.
    val reloadPage: MutableIntState = remember { mutableIntStateOf(0) }
    val refreshing: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Index of the last page added to rows, counted from 1 as the server counts. The effect resets
    // it to 1, and load-more requests the page after it.
    val page: MutableIntState = remember { mutableIntStateOf(0) }

    val filters: MutableState<AuditFilters> = remember { mutableStateOf(AuditFilters()) }
    // Starts as Loading and is only passed to the chip row.
    val rowSelection: MutableState<Load<List<AuditAction>>> = remember {
        mutableStateOf(Load.Loading)
    }
    val search: MutableState<String?> = remember { mutableStateOf(null) }
    // Rows gathered from every page loaded so far, combined through oversight.merge, and shown in
    // the order it returns.
    val rows: MutableState<List<JsonObject>> = remember { mutableStateOf(emptyList()) }
    val pageHasNext: MutableState<Boolean> = remember { mutableStateOf(false) }
    val loading: MutableState<Boolean> = remember { mutableStateOf(false) }
    // True while a load-more request is in flight. It disables the load-more button.
    val busy: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Set only by the first-page load. A failed load-more shows a toast instead, so rows already
    // on screen stay visible.
    val failure: MutableState<Load.Failed?> = remember { mutableStateOf(null) }

    // Reloads the first page whenever the filters change or a refresh/retry bumps the reload key.
    LaunchedEffect(filters.value, reloadPage.intValue) {
        // The refresh indicator goes away as soon as the effect restarts, and the loading
        // placeholder takes its place.
        setRefreshing(refreshing, false)
        setPage(page, 1)
        loading.set(true)
        failure.value = null
        // Rows and hasNext are cleared before the request, so rows from the old filters never
        // appear under the new ones.
        setRows(rows, emptyList())
        pageHasNext.set(false)
        try {
            // If the filters change during this call, Compose cancels this coroutine and starts a
            // new one, so a stale first page never lands.
            val first = oversight.auditPage(filters.value, 1)
            setRows(rows, oversight.merge(emptyList(), first.rows))
            pageHasNext.set(first.hasNext)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            failure.value = Load.Failed(failureText(e, strings), e is Failure.Forbidden, failureReference(e, strings))
        }
        // Reached after both success and failure, but not after cancellation.
        loading.set(false)
    }

    Scaffold(modifier = modifier) { padding ->
        auditScreenBody(
            strings = strings,
            oversight = oversight,
            wards = wards,
            scope = scope,
            toaster = toaster,
            refreshing = refreshing,
            page = page,
            filters = filters,
            rowSelection = rowSelection,
            search = search,
            pageHasNext = pageHasNext,
            reloadPage = reloadPage,
            failure = failure,
            loading = loading,
            rows = rows,
            busy = busy,
            padding = padding,
        )
    }
}

private fun setRefreshing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setRefreshPage(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setRows(state: MutableState<List<JsonObject>>, value: List<JsonObject>) {
    state.value = value
}

private fun setPage(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun auditLoad(state: MutableState<Load<List<AuditAction>>>) = state.value
private fun auditFilters(state: MutableState<AuditFilters>) = state.value
private fun setAuditFilters(state: MutableState<AuditFilters>, value: AuditFilters) { state.value = value }
private fun setQuery(state: MutableState<String?>, value: String?) { state.value = value }
private fun isLoadingMore(state: MutableState<Boolean>) = state.value

/**
 * The chips above the trail: action, ward and dates. A chip opens its picker ([picker] names the
 * open one) and a set filter clears with its close icon. The action list loads here.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
private fun auditChipFlowRowLambda(
    oversight: Oversight,
    filters: MutableState<AuditFilters>,
    actions: MutableState<Load<List<AuditAction>>>,
    strings: Strings,
    wards: List<Ward>,
    picker: MutableState<String?>,
): @Composable FlowRowScope.() -> Unit = {
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) { AuditActionsState(strings, actions, oversight)(this) }
    val f = filters.value
    InputChip(f.action != null, { picker.value = "action" }, {
        if (f.action == null) Text(strings[K.auditAllActions]) else ActionLabelText(oversight, (actions.value as? Load.Ready)?.value.orEmpty(), f)
    }, trailingIcon = if (f.action == null) null else { { ChipClose { filters.value = f.withAction(null) } } })
    InputChip(f.departmentId != null, { picker.value = "ward" }, { Text(wards.find { it.id == f.departmentId }?.name ?: strings[K.auditAllWards]) },
        trailingIcon = if (f.departmentId == null) null else { { ChipClose { filters.value = f.withWard(null) } } })
    InputChip(f.from != null, { picker.value = "dates" }, { Text(oversight.dateChip(f) ?: strings[K.auditAnyDate]) },
        trailingIcon = if (f.from == null) null else { { ChipClose { filters.value = f.withDates(null, null) } } })
    when (picker.value) {
        "action" -> NSheet(onDismiss = { picker.value = null }) { AuditSheet(strings, scope, oversight, actions, filters, picker) }
        "ward" -> NSheet(onDismiss = { picker.value = null }) { AuditFilterContent(strings, filters, picker, remember(wards) { mutableStateOf(wards) }, this) }
        "dates" -> NSheet(onDismiss = { picker.value = null }) {
            val state = rememberDateRangePickerState()
            AuditDatePickerContent(state, this)
            Row(Modifier.align(Alignment.End)) { AuditDateCancelButton(picker, strings); AuditDateSaveButton(state, picker, filters, strings) }
        }
    }
}

/** One audit card; its menu's filter narrows the trail to the card's action. */
private fun auditCardListItemLambda(strings: Strings, filters: MutableState<AuditFilters>): @Composable LazyItemScope.(AuditCard) -> Unit = { card ->
    NCard { auditCardContent(card, remember { mutableStateOf(false) }, strings) { filters.value = it.onlyAction } }
}

/** Loads the page after the current one and appends its rows; the result is
 * dropped if the filters changed while the request was in flight. */
internal fun auditScreenNext(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    filters: MutableState<AuditFilters>,
    oversight: Oversight,
    toaster: Toaster,
    strings: Strings,
    page: MutableIntState,
    rows: MutableState<List<JsonObject>>,
    pageHasNext: MutableState<Boolean>,
) {
    busy.set(true)
    // The filters are captured at click time and compared after the request. The scope comes from
    // rememberCoroutineScope, so a filter change does not cancel this request.
    val requested = filters.value
    // A refresh replaces the rows list, so comparing identity tells whether this page still fits.
    val base = rows.value
    scope.launch {
        try {
            // page is read when the request starts. For example, after pages 1 and 2 are loaded,
            // page is 2 and page 3 is requested.
            val next = oversight.auditPage(requested, page.intValue + 1)
            // If the filters changed or a reload ran meanwhile, the effect has already reset rows
            // and page, so adding this page would mix result sets. In that case the page is dropped.
            if (requested == filters.value && rows.value === base) {
                setRows(rows, oversight.merge(rows.value, next.rows))
                // page moves forward only after the rows have landed, so a failed request can be
                // retried for the same page.
                setPage(page, page.intValue + 1)
                pageHasNext.set(next.hasNext)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // The toast is skipped when the filters changed, since the error belongs to a list
            // that is no longer shown.
            if (requested == filters.value && rows.value === base) toaster.show(failureText(e, strings))
        }
        // Cleared after success, failure or a dropped result alike, so the button is enabled
        // again.
        busy.set(false)
    }
}

/** Audit-screen body. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun auditScreenBody(
    strings: Strings,
    oversight: Oversight,
    wards: List<Ward>,
    scope: CoroutineScope,
    toaster: Toaster,
    refreshing: MutableState<Boolean>,
    page: MutableIntState,
    filters: MutableState<AuditFilters>,
    rowSelection: MutableState<Load<List<AuditAction>>>,
    search: MutableState<String?>,
    pageHasNext: MutableState<Boolean>,
    reloadPage: MutableIntState,
    failure: MutableState<Load.Failed?>,
    loading: MutableState<Boolean>,
    rows: MutableState<List<JsonObject>>,
    busy: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // Pull-to-refresh bumps the reload key, which restarts the first-page load.
    val onRefresh = remember {
        {
            // The indicator stays on until the restarted effect clears it. The lambda is
            // remembered without keys because the holders it captures are stable across
            // recompositions.
            setRefreshing(refreshing, value = true)
            // Changing the effect key restarts the first-page load.
            setRefreshPage(reloadPage, reloadPage.intValue + 1)
        }
    }
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = onRefresh,
        modifier = Modifier.padding(padding).fillMaxSize(),
    ) {
        val gutter = pagePadding(T.gutter, T.s4)
        val arrangement = Arrangement.spacedBy(T.s3)
        LazyColumn(
            modifier = Modifier,
            contentPadding = gutter,
            verticalArrangement = arrangement,
            content = {
                item(
                    content = {
                        FlowRow(
                            modifier = Modifier,
                            horizontalArrangement = Arrangement.spacedBy(T.s2),
                            verticalArrangement = Arrangement.spacedBy(T.s2),
                            content = auditChipFlowRowLambda(oversight, filters, rowSelection, strings, wards, search),
                        )
                    },
                )

                val currentFailure = failure.value
                when {
                    // Checked in order: loading, then failure, then empty, then cards. The effect
                    // clears failure before it sets loading, so an old error never appears during
                    // a reload.
                    loading.value -> {
                        item(content = { LoadingSkeleton(rows = 4, rowHeight = 72) })
                    }

                    currentFailure != null -> {
                        item(content = { FailedItem(currentFailure, strings, reloadPage) })
                    }

                    // Reached only after a successful load that returned no rows.
                    rows.value.isEmpty() -> {
                        item(content = { EmptyAuditItem(strings, filters) })
                    }

                    else -> {
                        // Cards are rebuilt from rows and the current filters on each
                        // recomposition. Their ids are used as lazy keys and must be unique within
                        // the list.
                        val cards = oversight.auditCards(rows.value, filters.value)
                        items(
                            cards,
                            key = { it.id },
                            itemContent = auditCardListItemLambda(
                                strings = strings,
                                filters = filters,
                            ),
                        )

                        // The button appears only when the most recently loaded page reported
                        // hasNext.
                        if (pageHasNext.value) {
                            item {
                                val onLoadMore = remember(scope, oversight, toaster, strings) {
                                    {
                                        auditScreenNext(scope, busy, filters, oversight, toaster, strings, page, rows, pageHasNext)
                                    }
                                }
                                // Disabled while busy, so a second tap cannot request the same
                                // page twice.
                                TonalButton(
                                    onClick = onLoadMore,
                                    modifier = Modifier.fillMaxWidth(),
                                    enabled = !busy.value,
                                    content = { LoadMoreContent(strings, busy) },
                                )
                            }
                        }
                    }
                }
            },
        )
    }
}

/*
 * Composables for the manager audit trail, reading and writing hoisted Compose state only through
 * helper accessors such as auditLoad, auditFilters, setAuditFilters, setQuery and auditPage. The
 * sheet turns a Load state into a loading skeleton, a retry prompt or a list of action rows.
 * Picking an action clears the text query and stores a copy of the filters carrying that action
 * code, where null means all actions. Item helpers cover an empty result, a failed page and the
 * load-more content.
 */
// ── Audit trail ──────────────────────────────────────────────────────

@Composable
private fun ColumnScope.AuditSheet(
    strings: Strings,
    scope: CoroutineScope,
    oversight: Oversight,
    loadState: MutableState<Load<List<AuditAction>>>,
    filtersState: MutableState<AuditFilters>,
    queryState: MutableState<String?>,
) {
    // Scrolls vertically because the action list can be taller than the sheet.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5)
            .padding(bottom = T.S6),
    ) {
        when (val state = auditLoad(loadState)) {
            Load.Loading -> LoadingSkeleton(rows = 6, rowHeight = 44)

            is Load.Failed -> Failed(state, strings) {
                // The click handler launches a coroutine in the supplied scope and runs
                // AuditActionsState there, passing loadState and oversight so the action list is
                // fetched again.
                scope.launch { AuditActionsState(strings, loadState, oversight)(this) }
            }

            is Load.Ready -> {
                val options = state.value
                // The "all actions" row counts as selected only when the filter's action is null.
                // Tapping it also clears the query.
                PickRow(
                    label = strings.get(K.auditAllActions),
                    selected = auditFilters(filtersState).action == null,
                    onClick = {
                        setQuery(queryState, null)
                        setAuditFilters(filtersState, auditFilters(filtersState).withAction(null))
                    },
                )
                // Each row is marked selected by comparing its code with the current action
                // filter, so two options sharing a code would both show as selected.
                options.forEach { option ->
                    PickRow(
                        label = option.label,
                        selected = option.code == auditFilters(filtersState).action,
                        onClick = {
                            setQuery(queryState, null)
                            setAuditFilters(filtersState, auditFilters(filtersState).withAction(option.code))
                        },
                    )
                }
            }
        }
    }
}

@Composable
private fun ActionLabelText(
    oversight: Oversight,
    options: List<AuditAction>,
    filters: AuditFilters,
) {
    // When actionLabel returns null, an empty string is shown instead.
    Text(text = oversight.actionLabel(options, filters.action) ?: "")
}

@Composable
private fun LazyItemScope.FailedItem(
    state: Load.Failed,
    strings: Strings,
    pageState: MutableIntState,
) {
    // Retry raises the page counter by one, for example from 3 to 4, rather than setting it
    // directly.
    Failed(state, strings) { setRefreshPage(pageState, pageState.intValue + 1) }
}

@Composable
private fun LazyItemScope.EmptyAuditItem(
    strings: Strings,
    filtersState: MutableState<AuditFilters>,
) {
    // With no filters the message reports an empty trail. With filters it reports no matches and
    // adds a button to clear them.
    EmptyState(
        title = strings.get(
            if (auditFilters(filtersState).isEmpty()) K.auditEmpty else K.auditNoMatch,
        ),
        icon = NIcons.history,
        action = if (auditFilters(filtersState).isEmpty()) {
            null
        } else {
            {
                // Clearing replaces the whole filter object with a default AuditFilters instead of
                // resetting single fields.
                TextButton(onClick = { setAuditFilters(filtersState, AuditFilters()) }) {
                    Text(strings.get(K.auditClearFilters), style = TypeScale.label)
                }
            }
        },
    )
}

@Composable
private fun RowScope.LoadMoreContent(
    strings: Strings,
    loadingMoreState: MutableState<Boolean>,
) {
    // While another page is loading, an 18 dp spinner takes the place of the label.
    if (isLoadingMore(loadingMoreState)) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    } else {
        Text(strings.get(K.auditLoadMore), style = TypeScale.label)
    }
}

/*
 * Builds the controls for filtering an audit view: a scrollable ward chooser, a date-range picker
 * with cancel and save buttons, and a small close icon for chips. The pieces share state through
 * caller-owned MutableState holders. openPicker names the open picker, with null meaning none, and
 * filters holds the current AuditFilters. Each choice clears openPicker and then replaces filters
 * with a copy made by withWard or withDates.
 */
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

/** A full-width selectable row: label on the left, a check mark when selected. */
@Composable
fun PickRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the click target and is at least T.tapMin tall, so short labels still get a
    // full tap area.
    Row(
        Modifier.fillMaxWidth().heightIn(min = T.tapMin).clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the label the remaining width, which pushes the check mark to the right
        // edge.
        Text(
            label,
            Modifier.weight(1f),
            style = TypeScale.body,
            color = if (selected) Ink.accent else Ink.primary
        )
        if (selected) {
            // The icon has no content description, and selection is also shown by the label
            // switching to the accent color.
            Icon(NIcons.check, null, Modifier.size(18.dp), tint = Ink.accent)
        }
    }
}

/*
 * Draws the body of one audit card inside a column, with a trailing icon button that opens a
 * one-item dropdown menu. Both composables share one MutableState for the menu's open flag. The
 * button sets it true, and dismissing the menu or picking its item sets it false. Optional card
 * fields add their rows only when present, in a fixed top-to-bottom order.
 */
/**
 * Renders the menu's single filter entry for this card.
 */
@Composable
private fun ColumnScope.auditMenuContent(
    onAction: (AuditCard) -> Unit,
    card: AuditCard,
    strings: Strings,
    expandedState: MutableState<Boolean>,
) {
    // The click first closes the menu through the shared state, then hands the same card to the
    // callback.
    DropdownMenuItem(
        onClick = {
            expandedState.value = false
            onAction(card)
        },
        text = { Text(strings[K.auditFilterBy], style = TypeScale.caption) },
        leadingIcon = {
            Icon(
                NIcons.search,
                null,
                Modifier.size(16.dp),
                tint = Ink.secondary
            )
        },
    )
}

@Composable
private fun ColumnScope.auditCardContent(
    card: AuditCard,
    expandedState: MutableState<Boolean>,
    strings: Strings,
    onAction: (AuditCard) -> Unit,
) {
    // Delegating to the passed state means this function and auditMenuContent read and write the
    // same flag.
    var expanded by expandedState
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        Text(
            text = card.action,
            style = TypeScale.label,
            color = Ink.primary,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(T.s3))
        LtrText(card.stamp, style = TypeScale.caption, color = Ink.secondary)
        // The Box anchors the dropdown to the icon button's position.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { expanded = true },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    NIcons.search,
                    contentDescription = strings[K.auditFilterBy],
                    modifier = Modifier.size(18.dp),
                    tint = Ink.quiet
                )
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }) {
                auditMenuContent(onAction, card, strings, expandedState)
            }
        }
    }
    // The subject row appears only when subject is non-null. A shift code with no subject
    // therefore draws nothing.
    card.subject?.let {
        Spacer(Modifier.height(T.s1))
        Row(verticalAlignment = Alignment.CenterVertically) {
            card.shiftCode?.let { code -> ShiftChip(code = code); Spacer(Modifier.width(T.s2)) }
            Text(text = it, style = TypeScale.body, color = Ink.primary)
        }
    }
    // Facts is a plain string, so emptiness is the skip test; an empty string adds no row.
    if (card.facts.isNotEmpty()) {
        Text(
            text = card.facts,
            style = TypeScale.caption,
            color = Ink.secondary
        )
    }
    // Dates sit directly under the facts, with no spacer.
    card.dates?.let { LtrText(text = it, style = TypeScale.caption, color = Ink.secondary) }
    card.actor?.let {
        Spacer(Modifier.height(T.s2))
        Text(text = it, style = TypeScale.caption, color = Ink.secondary)
    }
    card.reason?.let {
        Spacer(Modifier.height(T.s3))
        Text(text = it, style = TypeScale.caption, color = Ink.primary)
    }
    // Rest is set off by a hairline with T.s3 spacing above and below it.
    card.rest?.let {
        Spacer(Modifier.height(T.s3))
        HairLine()
        Spacer(Modifier.height(T.s3))
        Text(text = it, style = TypeScale.caption, color = Ink.secondary)
    }
}
