/*
 * Shows a titled page whose body can be reloaded by a pull gesture or by the body itself, plus a
 * department workforce page built on it. Page keeps an integer counter as the reload signal and
 * hands it to the body with a callback that bumps it. WorkforceScreen keeps the filter and search
 * text, a coroutine scope and the toast handle, and passes them to workforceContent along with Page's
 * counter and refresh callback.
 */
package net.zalledor.feature.manager

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberDatePickerState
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toLocalDateTime
import net.zalledor.design.BarIcon
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.CountryFlag
import net.zalledor.design.EmptyState
import net.zalledor.design.ErrorLine
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.design.PersonAvatar
import net.zalledor.design.PrimaryButton
import net.zalledor.design.SectionHeader
import net.zalledor.design.Segmented
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.StepButton
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Deputy
import net.zalledor.shared.manager.DeputyNurse
import net.zalledor.shared.manager.DeputyWindow
import net.zalledor.shared.manager.Details
import net.zalledor.shared.manager.DetailsDraft
import net.zalledor.shared.manager.DetailsOriginal
import net.zalledor.shared.manager.EmployeeView
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.HerShift
import net.zalledor.shared.manager.JoinFact
import net.zalledor.shared.manager.JoinRequests
import net.zalledor.shared.manager.JoinRow
import net.zalledor.shared.manager.JoinSheet
import net.zalledor.shared.manager.PolicyCardView
import net.zalledor.shared.manager.StaffRowView
import net.zalledor.shared.manager.Staffing
import net.zalledor.shared.manager.StaffingShift
import net.zalledor.shared.manager.WardRules
import net.zalledor.shared.manager.Workforce
import net.zalledor.shared.requests.Answer
import org.json.JSONObject

/** One page — scaffold + its own pull-to-refresh (reloads its body) + padding. */
@Composable
fun Page(
    title: String,
    s: Strings,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
    body: @Composable ColumnScope.(count: Int, onRefresh: () -> Unit) -> Unit,
) {
    // Starts at 0 and only ever grows; the body gets it as tick and can key its loading on it, so
    // going from 2 to 3 is one reload request.
    var count by remember { mutableIntStateOf(0) }
    // True only from a pull gesture until the effect below sees the new count.
    var refreshing by remember { mutableStateOf(false) }
    // A new count means the body has been asked to reload; hide the indicator again.
    LaunchedEffect(count) { refreshing = false }
    NScreen(title, onBack, s[K.back], actions) { pad ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = { refreshing = true; count++ },
            modifier = Modifier.padding(pad).fillMaxSize(),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().pageScroll().padding(horizontal = T.gutter, vertical = T.s4),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This callback bumps count without setting refreshing, so a reload the body asks
                // for shows no pull indicator, though the effect above still runs.
                body(count) { count++ }
                // Leaves fixed space after the last body item at the scroll end.
                Spacer(Modifier.height(T.s8))
            }
        }
    }
}
/** A dept's workforce page, built on [Page]. */
@Composable
fun WorkforceScreen(w: Workforce, s: Strings, onBack: () -> Unit, open: (moduleId: String) -> Unit) {
    val dept = w.dept
    // Filter and search start empty and live here, outside Page's counter, so a reload keeps them.
    val filter = remember { mutableStateOf("") }
    val search = remember { mutableStateOf("") }
    // Both are taken in composition, because LocalToast.current can only be read inside a
    // composable, and then passed down with the tick.
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current
    Page(
        title = w.title,
        s = s,
        onBack = onBack,
        body = { tick, refresh ->
            workforceContent(dept, s, w, filter, search, open, scope, toast, tick, refresh)
        },
    )
}

/*
 * Renders the manager's workforce tab into a surrounding column. It shows a staff search field,
 * loads staff rows for the current site and query, and draws each row as a tappable card. Two
 * pieces of state are shared with the caller. `queryInput` holds the live text, and
 * `submittedQuery` is committed only when the keyboard's search action fires, so only a committed
 * query changes what is loaded. Loading, failure and empty results each get their own placeholder.
 * A card opens the employee's page through `open`, and its mail button starts a message through
 * `workforceScreenMessage`.
 */
/* ────────────────────── Workforce ────────────────────── */

@Composable
private fun ColumnScope.workforceContent(
    site: String?,
    s: Strings,
    workforce: Workforce,
    queryInput: MutableState<String>,
    submittedQuery: MutableState<String>,
    open: (String) -> Unit,
    scope: CoroutineScope,
    toaster: Toaster,
    generation: Int,
    reload: () -> Unit,
) {
    // With no site (a manager over the whole hospital) the roll covers every ward in scope.
    // Typing only updates `queryInput`. The search action copies a trimmed value into
    // `submittedQuery`, so "  ann " is submitted as "ann".
    OutlinedTextField(
        value = queryInput.value,
        onValueChange = { queryInput.value = it },
        modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(s.get(K.searchStaff)) },
        leadingIcon = { Icon(NIcons.search, null) },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = {
            submittedQuery.value = queryInput.value.trim()
        }),
    )
    Spacer(Modifier.height(T.s6))

    // One fused key (site + submitted query): a re-search re-fetches, a
    // keystroke does not.
    val key = arrayOf(site, submittedQuery.value)
    // The loader is re-created only when `workforce` or `site` changes. It receives the
    // `submittedQuery` state holder itself rather than its current string, so a new query does not
    // rebuild the loader.
    val loader = remember(workforce, site) { suspend { workforceScreenRoll(workforce, site, submittedQuery) } }
    // `generation` and `key` both go to `rememberLoad`, and `reload` is handed to the failure
    // view.
    when (val load = rememberLoad(s, generation, *key, loader = loader)) {
        Load.Loading -> LoadingSkeleton(rows = 6, rowHeight = 76)
        is Load.Failed -> Failed(load, s, reload)
        is Load.Ready -> {
            // The empty message is built from the submitted query, not from the text still being
            // edited.
            if (load.value.isEmpty()) {
                EmptyState(workforce.emptyLine(submittedQuery.value))
            } else {
                // Rows are composed eagerly in a plain loop inside the column, one card each, with
                // bottom padding between them.
                load.value.forEach { row ->
                    NCard(
                        modifier = Modifier.padding(bottom = T.s3),
                        onClick = { open("/m/employee/${row.id}") },
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Weight 1 gives the name and detail column whatever width is left
                            // after the optional mail button and the chevron.
                            Column(modifier = Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // `fill = false` lets a long name shrink and truncate to one
                                    // line while the lead star stays directly beside it.
                                    Text(
                                        row.name,
                                        style = TypeScale.heading,
                                        color = Ink.primary,
                                        maxLines = 1,
                                        modifier = Modifier.weight(1f, fill = false),
                                    )
                                    // Only rows flagged as lead get the small accent star.
                                    if (row.lead) {
                                        Spacer(Modifier.width(T.s2))
                                        Icon(NIcons.star, null, modifier = Modifier.size(14.dp), tint = Ink.accent)
                                    }
                                }
                                Spacer(Modifier.height(2.dp))
                                Text(row.detail, style = TypeScale.caption, color = Ink.secondary, maxLines = 1)
                            }
                            // The mail button exists only for rows whose `canMessage` is true.
                            if (row.canMessage) {
                                // workforceScreenMessage runs in the coroutine scope, with the
                                // toaster and `open` as well as the row.
                                IconButton(onClick = { scope.launch { workforceScreenMessage(workforce, row, toaster, open) } }) {
                                    Icon(
                                        NIcons.mail,
                                        contentDescription = s.get(K.messageColleague),
                                        tint = Ink.primary,
                                    )
                                }
                            }
                            // The trailing chevron is decorative, with no content description,
                            // because the whole card is the click target.
                            Icon(NIcons.next, null, modifier = Modifier.size(17.dp), tint = Ink.quiet)
                        }
                    }
                }
            }
        }
    }
}

/*
 * Shows one employee inside a Page, where the embedded EmployeeSheet reports a new title and an
 * edit target through callbacks, and the page's title and toolbar recompose from that remembered
 * state.
 */
/**
 * An empty id reaches EmployeeSheet as null.
 */
@Composable
fun EmployeeScreen(w: Workforce, s: Strings, id: String, onBack: () -> Unit, open: (String) -> Unit) {
    // Starts as the workforce title until EmployeeSheet reports another through onTitleChange.
    val title = remember { mutableStateOf<String?>(s.get(K.workforceTitle)) }
    // Set only by onEditTarget; its id is what open receives when the edit icon is tapped.
    val selected = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // Page supplies its reload count and callback to the content lambda, which passes them
    // straight to employeeScreenContent.
    Page(
        title = title.value.orEmpty(),
        s = s,
        onBack = onBack,
        actions = {
            // The edit action only shows once an employee has been picked for editing
            selected.value?.let { BarIcon(NIcons.edit, s.get(K.manageEmployee), onClick = { open(it) }) }
        },
        body = { generation, reload ->
            employeeScreenContent(s, id, w, title, selected, this, context, generation, reload)
        },
    )
}

/*
 * Renders one employee's page inside a caller-supplied column. It builds a loader for the employee
 * view and passes it to rememberLoad, then shows a skeleton, a failure block or the loaded
 * sections. A ready view writes its name and role into the caller's head states for the top bar.
 * The shifts list comes from a second loader that is built only when the view names a shifts ward.
 * Both loads take generation as a key, while the failure blocks and the details sheet receive
 * reload; the edit card keeps its own sheet flag, toggled through setSheetOpen and read through
 * isSheetOpen.
 */
// Page content of the employee screen: the name card, then the phone, edit,
// shifts, workload and certifications sections.
@Composable
internal fun employeeScreenContent(
    strings: Strings,
    employeeId: String,
    workforce: Workforce,
    headName: MutableState<String?>,
    headRole: MutableState<String?>,
    scope: ColumnScope,
    context: Context,
    generation: Int,
    reload: () -> Unit,
) {
    // Keyed on workforce and employeeId, so the same loader instance is reused across
    // recompositions and is replaced only when one of those two inputs changes.
    val loader = remember(workforce, employeeId) { suspend { workforce.employee(employeeId) } }
    // generation and employeeId are passed as keys beside the loader, and the result is matched on
    // its three cases: Loading, Failed and Ready.
    when (val loaded = rememberLoad(strings, generation, employeeId, loader = loader)) {
        // Four placeholder rows of 92 dp stand in for the name card and the first sections until
        // the view arrives.
        Load.Loading -> LoadingSkeleton(rows = 4, rowHeight = 92)
        is Load.Failed -> Failed(loaded, strings, reload)
        is Load.Ready -> {
            val view = loaded.value
            // Hand the loaded employee's name and manage route up to the top bar.
            LaunchedEffect(view) {
                headName.value = view.name
                // A null route (no right to manage) leaves the bar without its edit action. Because
                // the effect is keyed on view, both head states are rewritten only when a different
                // view value arrives.
                headRole.value = view.manageRoute
            }
            NCard {
                Text(view.name, style = TypeScale.title, color = Ink.primary)
                Spacer(Modifier.height(T.S1))
                LtrText(view.line, style = TypeScale.caption, color = Ink.secondary)
            }

            // Phone card; it is clickable only when a number is linked.
            if (view.showPhone) {
                Spacer(Modifier.height(T.S3))
                val phone = view.phone
                // With no linked number the card gets a null onClick. Otherwise the call lambda is
                // remembered per scope, context and phone, so the card keeps the same handler
                // until one of those changes.
                val call = if (phone == null) null
                    else remember(scope, context, phone) { { dialNumber(context, phone) } }
                NCard(onClick = call) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(NIcons.Device, null, Modifier.size(22.dp), tint = Ink.accent)
                        Spacer(Modifier.width(T.S4))
                        Column {
                            Text(
                                strings.get(K.settingsHeadPhone),
                                style = TypeScale.caption,
                                color = Ink.secondary,
                            )
                            Spacer(Modifier.height(T.S1))
                            // Digits render left-to-right.
                            if (phone != null) {
                                // Semantics of the number node come from the workforce model.
                                val selectNumber = remember(workforce, view) {
                                    { node: SemanticsPropertyReceiver -> node.describeCall(workforce, view) }
                                }
                                // The semantics lambda is remembered per workforce and view and
                                // handed to Modifier.semantics as its properties block, so
                                // phoneSemantics fills in this node's semantics.
                                LtrText(
                                    phone,
                                    style = TypeScale.heading,
                                    color = Ink.primary,
                                    modifier = Modifier.semantics(properties = selectNumber),
                                )
                            } else {
                                // Reached when showPhone is true but phone is null, so the phone
                                // card still appears, without a click handler.
                                Text(
                                    strings.get(K.settingsHeadNoPhone),
                                    style = TypeScale.body,
                                    color = Ink.primary,
                                )
                            }
                        }
                    }
                }
            }

            // Edit card, shown where the view names a ward to edit at; it
            // opens the details sheet.
            val editWard = view.editWard
            if (editWard != null) {
                Spacer(Modifier.height(T.S3))
                // The flag lives only while editWard is non-null. If the branch leaves composition
                // the flag is forgotten, and the card comes back with the sheet closed.
                val sheet = remember { mutableStateOf(false) }
                // Remembered so the card's click handler stays stable.
                val openEdit = remember { { setSheetOpen(sheet, true) } }
                NCard(onClick = openEdit) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(NIcons.Edit, null, Modifier.size(22.dp), tint = Ink.accent)
                        Spacer(Modifier.width(T.S4))
                        Text(
                            strings.get(K.adminEditTitle),
                            style = TypeScale.heading,
                            color = Ink.primary,
                            modifier = Modifier.weight(1f),
                        )
                        Icon(NIcons.Next, null, Modifier.size(18.dp), tint = Ink.quiet)
                    }
                }
                // The details from workforce.details() are remembered inside this branch, so they
                // are fetched once per opening. Closing the sheet drops them, and the next opening
                // calls details() again.
                if (isSheetOpen(sheet)) {
                    // The details and the close handler are remembered once
                    // while the sheet is shown.
                    val adminDetails = remember { workforce.details() }
                    val closeSheet = remember { { setSheetOpen(sheet, false) } }
                    // The sheet gets the ward and employee it edits, the handler that clears the
                    // flag, and reload so that a saved change can refresh the page.
                    DetailsSheet(adminDetails, strings, editWard, employeeId, closeSheet, reload)
                }
            }

            // Shifts at the employee's ward, loaded separately.
            val shiftsWard = view.shiftsWard
            if (shiftsWard != null) {
                SectionHeader(strings.get(K.settingsHeadShifts))
                // Keyed on workforce, shiftsWard and employeeId, so moving the employee to another
                // ward builds a fresh shifts loader.
                val shiftsLoader = remember(workforce, shiftsWard, employeeId) {
                    suspend { workforce.shifts(shiftsWard, employeeId) }
                }
                // Keys here are generation, shiftsWard and employeeId. A failed shifts load shows
                // its own failure block under the header while the rest of the page stays visible.
                when (val shifts = rememberLoad(strings, generation, shiftsWard, employeeId, loader = shiftsLoader)) {
                    Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 56)
                    is Load.Failed -> Failed(shifts, strings, reload)
                    is Load.Ready -> NCard {
                        // An empty list gets an explicit no-shifts line, so the card is never left
                        // blank.
                        if (shifts.value.isEmpty()) {
                            Text(strings.get(K.settingsHeadNoShifts), style = TypeScale.body, color = Ink.primary)
                        } else {
                            FlowCells(shifts.value)
                        }
                    }
                }
            }

            // Workload: each comparison's value beside its average line,
            // figures kept left-to-right.
            if (view.compares.isNotEmpty()) {
                SectionHeader(strings.get(K.workload))
                // The period caption, rendered left-to-right.
                view.period?.let { period ->
                    LtrText(
                        period,
                        style = TypeScale.caption,
                        color = Ink.secondary,
                        modifier = Modifier.padding(bottom = T.S2),
                    )
                }
                NCard {
                    // Separators go only between rows: three comparisons give two hairlines, each
                    // with S3 space above and below, and a single comparison gives none.
                    view.compares.forEachIndexed { index, compare ->
                        if (index > 0) {
                            Spacer(Modifier.height(T.S3))
                            HairLine()
                            Spacer(Modifier.height(T.S3))
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                compare.label,
                                style = TypeScale.body,
                                color = Ink.primary,
                                modifier = Modifier.weight(1f),
                            )
                            // End-aligned trailing column: the value over its average.
                            Column(horizontalAlignment = Alignment.End) {
                                LtrText(compare.value, style = TypeScale.heading, color = Ink.primary)
                                // The average line is formatted by workforce.averageLine from
                                // compare.average, and it sits in the end-aligned column under the
                                // value.
                                LtrText(
                                    workforce.averageLine(compare.average),
                                    style = TypeScale.caption,
                                    color = Ink.secondary,
                                )
                            }
                        }
                    }
                }
            }

            // Certifications, each with an expiry chip that turns to the
            // warning colour when the expiry is soon.
            if (view.certs.isNotEmpty()) {
                SectionHeader(strings.get(K.certifications))
                NCard {
                    // The same between-rows rule applies here, with the vertical spacing coming
                    // from the row padding: three certifications give two hairlines.
                    view.certs.forEachIndexed { index, cert ->
                        if (index > 0) HairLine()
                        Row(
                            modifier = Modifier.padding(vertical = T.S3),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                cert.name,
                                style = TypeScale.body,
                                color = Ink.primary,
                                modifier = Modifier.weight(1f),
                            )
                            // A certification without an expiry shows no chip. When soon is true
                            // the chip takes Ink.warn, otherwise Ink.secondary.
                            cert.expires?.let { expires ->
                                StatusChip(expires, if (cert.soon) Ink.warn else Ink.secondary)
                            }
                        }
                    }
                }
            }
        }
    }
}

// (The call, dial, flag and day-cell helpers, moved from TeamScreens.5.kt)
/**
 * Sets the spoken description from the workforce's call label for this employee's name, so screen
 * readers announce whom the control calls.
 */
private fun SemanticsPropertyReceiver.describeCall(
    workforce: Workforce, employee: EmployeeView,
) {
    contentDescription = workforce.callLabel(employee.name)
}

// Opens the dialer; a failure to start it is ignored.
private fun dialNumber(context: Context, raw: String) {
    // ACTION_DIAL only opens the dialer with the number filled in. runCatching also swallows an
    // ActivityNotFoundException when no app can handle the intent.
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_DIAL, Uri.parse("tel:$raw")),
        )
    }
}

/**
 * Reading MutableState.value inside composition subscribes the reader, so a later setSheetOpen
 * triggers its recomposition.
 */
private fun isSheetOpen(box: androidx.compose.runtime.MutableState<Boolean>): Boolean = box.value

private fun setSheetOpen(box: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    box.value = value
}

/** Each day's label above its shift chip, wrapped in a flow row. */
@Composable
private fun FlowCells(days: List<HerShift>) {
    // Cells wrap onto a new line when the width runs out, with T.s4 between cells and T.s3 between
    // lines.
    androidx.compose.foundation.layout.FlowRow(
        horizontalArrangement = Arrangement.spacedBy(T.s4),
        verticalArrangement = Arrangement.spacedBy(T.s3),
    ) {
        // Draws one column per entry, in list order. An empty list draws nothing.
        days.forEach { cell ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                LtrText(cell.day, TypeScale.caption, Ink.secondary)
                Spacer(Modifier.height(T.s1))
                ShiftChip(cell.letter)
            }
        }
    }
}

/*
 * Shows ward policies as cards grouped under section headers, each card with its value,
 * description, scheduled changes, chips and a tone-tinted meaning. Inside Page, rememberLoad
 * fetches the policies, and the screen draws a skeleton, a failure view or the groups depending on
 * the load state. Tapping an editable card stores its code in editing, which opens one of two
 * sheets for the department. Saving in a sheet increments reloads, which changes the load key and
 * fetches the policies again, and dismissing clears editing.
 */
@Composable
fun PoliciesScreen(strings: Strings, workforce: Workforce, rules: WardRules, roster: HeadRoster, onBack: () -> Unit) {
    // Code of the card whose sheet is open, or null when no sheet shows; remember keeps it across
    // recompositions.
    var editing by remember { mutableStateOf<String?>(null) }
    // Counts saves from either sheet; only the onSaved callbacks increase it.
    var reloads by remember { mutableIntStateOf(0) }
    Page(strings[K.policiesTitle], strings, onBack) { generation, reload ->
        // Bumping reloads changes the load key so the policies are fetched again.
        val load = rememberLoad(strings, generation + reloads * 1000) { workforce.policies(rules) }
        // Failed receives the reload callback from Page, so retrying goes through Page rather than
        // through reloads.
        when (load) {
            Load.Loading -> LoadingSkeleton(6, 108)
            is Load.Failed -> Failed(load, strings, reload)
            is Load.Ready -> load.value.groups.forEach { group ->
                SectionHeader(group.title)
                Text(
                    group.note, style = TypeScale.caption, color = Ink.secondary,
                    modifier = Modifier.padding(horizontal = T.S1).padding(bottom = T.S3),
                )
                // Only editable cards get an onClick, so tapping any other card leaves editing
                // unchanged.
                group.cards.forEach { card ->
                    NCard(
                        modifier = Modifier.padding(bottom = T.S3),
                        onClick = if (card.editable) {{ editing = card.code }} else null,
                    ) {
                        // The name takes the remaining width, while the value shares the weight
                        // but only takes the space it needs, so a long value wraps instead of
                        // pushing the name out.
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                card.name, style = TypeScale.heading, color = Ink.primary,
                                modifier = Modifier.weight(1f),
                            )
                            Spacer(Modifier.width(T.S4))
                            LtrText(card.value, style = TypeScale.label, color = Ink.accent,
                                modifier = Modifier.weight(1f, fill = false))
                            // The edit icon follows the same editable flag as onClick, so only
                            // tappable cards show it.
                            if (card.editable) {
                                Spacer(Modifier.width(T.S2))
                                Icon(NIcons.edit, contentDescription = strings[K.policyEdit],
                                    tint = Ink.quiet, modifier = Modifier.size(16.dp))
                            }
                        }
                        Spacer(Modifier.height(T.S2))
                        Text(card.description, style = TypeScale.caption, color = Ink.secondary)
                        // Scheduled changes, each shown with a pending icon.
                        card.scheduled.forEach { note ->
                            Spacer(Modifier.height(T.S2))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(NIcons.pending, contentDescription = null,
                                    tint = Ink.accent, modifier = Modifier.size(14.dp))
                                Spacer(Modifier.width(T.S2))
                                Text(note, style = TypeScale.caption, color = Ink.secondary)
                            }
                        }
                        Spacer(Modifier.height(T.S4))
                        // The chips are added in the FlowRow scope, so they wrap onto new lines
                        // with T.S2 gaps.
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(T.S2)) {
                            PolicyChips(strings, card)
                        }
                        Spacer(Modifier.height(T.S2))
                        // The meaning line is coloured by passing the card's tone to tint.
                        Text(card.meaning, style = TypeScale.caption, color = tint(card.tone))
                    }
                }
            }
        }
        // A nurse's own rules open the nurse rules sheet; other policies open the policy editor.
        val dept = rules.dept
        // A sheet appears only while editing is set and rules.dept is non-null; with no
        // department, a tap sets editing but nothing opens.
        editing?.let { code ->
            if (dept != null) {
                if (WardRules.ownSheet(code)) {
                    // Both sheets share the same callbacks: dismiss clears editing and save bumps
                    // reloads to trigger a refetch.
                    NurseRulesSheet(
                        roster.nurseRules(code, dept), strings,
                        onDismiss = { editing = null },
                        saved = { reloads = reloads + 1 },
                    )
                } else PolicyEditorSheet(
                    rules.editor(code, dept), strings,
                    onDismiss = { editing = null },
                    saved = { reloads = reloads + 1 },
                )
            }
        }
    }
}

/*
 * Renders a department's staffing screen. A page body shows shifts for the selected weekday, and
 * two bottom sheets sit on top of it: one edits a tapped shift, the other copies the current day
 * to other weekdays. Both are offered only when a department exists and the staffing model allows
 * editing it.
 */
/**
 * Shows one chip for fixed or variable policy, in the bad tone when fixed and the warn tone
 * otherwise, plus a default chip when the policy is the default.
 */
@Composable
private fun FlowRowScope.PolicyChips(strings: Strings, view: PolicyCardView) {
    StatusChip(
        strings[if (view.fixed) K.policyFixed else K.policyVariable],
        if (view.fixed) Ink.bad else Ink.warn,
    )
    if (view.isDefault) StatusChip(strings[K.policyDefault])
}

@Composable
fun StaffingScreen(st: Staffing, s: Strings, onBack: () -> Unit) {
    val dept = st.dept
    // Indexes Staffing.WEEKDAYS and starts at the first entry.
    val dayState = remember { mutableIntStateOf(0) }
    var dayIdx by dayState
    // A non-null value opens the edit sheet, and dismissing it clears the value.
    val cellState = remember { mutableStateOf<StaffingShift?>(null) }
    var cell by cellState
    var copyOpen by remember { mutableStateOf(false) }
    // Incremented after each edit or copy and passed to the body.
    val versionState = remember { mutableIntStateOf(0) }
    var version by versionState
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current

    // False when there is no department, which hides the copy action.
    val canEdit = dept != null && st.canEdit(dept)
    Page(
        title = s[K.staffingTitle],
        s = s,
        onBack = onBack,
        actions = {
            if (canEdit) {
                BarIcon(NIcons.copy, s[K.staffingCopyTitle]) { copyOpen = true }
            }
        },
    ) { generation, reload ->
        StaffingScreenContent(s, dept, st, canEdit, dayState, versionState, cellState, generation, reload)
    }
    val day = Staffing.WEEKDAYS[dayIdx]
    // The edit sheet needs both a tapped shift and a department.
    cell?.let { shift ->
        dept?.let { d ->
            StaffingEditSheet(
                st = st, s = s, dept = d, weekday = day, sh = shift,
                onDismiss = { cell = null }, saved = { version++ },
            )
        }
    }
    if (copyOpen) {
        dept?.let { d ->
            var targets by remember { mutableStateOf<Set<String>>(emptySet()) }
            NSheet(onDismiss = { copyOpen = false }) {
                // Toggling adds or removes a day name, and finishing closes the sheet and bumps
                // the version.
                staffingSheetBody(
                    strings = s, staffing = st, dayName = day, coroutineScope = scope, dept = d,
                    toaster = toast,
                    targets = targets, toggleTarget = { dayName ->
                        targets = if (dayName in targets) targets - dayName else targets + dayName
                    },
                    onDone = { copyOpen = false; version++ },
                )
            }
        }
    }
}

/*
 * Renders the staffing pages of a team: a weekday strip with the shifts of the chosen day, and an
 * edit form for one shift's headcount and rules. The list screen loads the whole week through the
 * staffing loader and picks the selected day from that result in memory. Tapping a shift card
 * stores it in the shared selected-shift state, which the detail screen reads back as its `shift`.
 * The detail form keeps a draft of text fields, checks it with the `Staffing` rules, and turns it
 * into a PATCH request on save.
 */
/** Page body of the staffing screen: weekday picker and the shifts of the selected day. */
@Composable
internal fun StaffingScreenContent(
    strings: Strings,
    teamId: String?,
    staffing: Staffing,
    canEdit: Boolean,
    selectedDay: MutableIntState,
    generation: MutableIntState,
    selectedShift: MutableState<StaffingShift?>,
    pageGeneration: Int,
    reload: () -> Unit,
) {
    // Without a team id the page shows Forbidden and returns before any loading, so the `teamId`
    // captured by the loader below is always non-null.
    if (teamId == null) {
        Forbidden(strings)
        return
    }

    Text(
        text = staffing.note(canEdit),
        modifier =
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(T.rSm))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = T.s4, vertical = 14.dp),
        color = Ink.secondary,
        style = TypeScale.body,
    )
    Spacer(Modifier.height(T.s4))

    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Staffing.WEEKDAYS.forEachIndexed { index, _ ->
            if (index > 0) Spacer(Modifier.width(T.s1))
            // Selection compares against `selectedStaffingDay` rather than the raw state, so the
            // highlighted tab and the shown day use the same index.
            val selected = index == selectedStaffingDay(selectedDay)
            Box(
                modifier =
                Modifier
                    .weight(1f)
                    .height(T.tapMin)
                    .clip(RoundedCornerShape(T.rSm))
                    .background(if (selected) Ink.accent else MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { selectStaffingDay(index, selectedDay) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    staffing.dayShort(index),
                    color = if (selected) MaterialTheme.colorScheme.surface else Ink.secondary,
                    style = TypeScale.caption,
                )
            }
        }
    }
    Spacer(Modifier.height(T.s2))
    // The load key packs both counters into one number: generation 2 and page generation 5 give
    // 2005, so bumping either one changes the key. The selected day is not part of the key, so
    // switching weekdays reuses the loaded week.
    val data =
        rememberLoad(
            strings,
            staffingGeneration(generation) * 1_000 + pageGeneration,
            teamId,
        ) { staffing.load(teamId) }

    when (data) {
        Load.Loading -> LoadingSkeleton(3, 108)
        is Load.Failed -> Failed(data, strings, reload)
        is Load.Ready -> {
            // The day is taken from the already loaded week by index, which is why changing tabs
            // needs no new request.
            val day = staffing.day(data.value, selectedStaffingDay(selectedDay))
            if (day.shifts.isEmpty()) {
                EmptyState(strings[K.staffingNoShifts], strings[K.staffingNoShiftsBody])
            } else {
                // Cards get a click handler only when the user may edit; with a null `onClick`
                // they are read-only.
                day.shifts.forEach { shift ->
                    NCard(
                        modifier = Modifier.padding(bottom = T.s3),
                        onClick = if (canEdit) ({ selectStaffingShift(shift, selectedShift) }) else null,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ShiftChip(shift.code)
                            Spacer(Modifier.width(T.s3))
                            Column(Modifier.weight(1f)) {
                                Text(shift.name, color = Ink.primary, style = TypeScale.label)
                                Spacer(Modifier.height(2.dp))
                                LtrText(shift.time, style = TypeScale.caption, color = Ink.quiet)
                            }
                            // A shift without a headcount shows the `unset` label in the warning
                            // colour instead of a number.
                            StatusChip(
                                label = shift.headcount?.toString() ?: staffing.unset,
                                tone = if (shift.headcount == null) Ink.warn else Ink.accent,
                            )
                        }
                        if (shift.rules.isNotEmpty()) {
                            Spacer(Modifier.height(T.s3))
                            // Fixed rules are shown in the secondary colour and all other rules in
                            // the warning colour.
                            shift.rules.forEach { rule ->
                                StatusChip(
                                    label = rule.text,
                                    tone = if (rule.fixed) Ink.secondary else Ink.warn,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

// (StaffingEditSheet, moved from TeamScreens.9.kt)
/**
 * Bottom sheet for editing one shift's headcount; reports a successful save through [saved].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StaffingEditSheet(
    st: Staffing,
    s: Strings,
    dept: String,
    weekday: String,
    sh: StaffingShift,
    onDismiss: () -> Unit,
    saved: () -> Unit,
) {
    // A shift with no headcount starts the stepper at 1.
    var headcount by remember { mutableIntStateOf(sh.headcount ?: 1) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current

    NSheet(onDismiss = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s8)) {
            Text(s[K.staffingSheetTitle], color = Ink.primary, style = TypeScale.heading)
            Spacer(Modifier.height(T.s1))
            Text(st.dayName(weekday), color = Ink.secondary, style = TypeScale.body)

            Spacer(Modifier.height(T.s5))
            StaffingNumberStepper(
                value = headcount,
                onValueChange = { headcount = it },
                label = s[K.staffingHeadcountLabel],
            )

            error?.let {
                Spacer(Modifier.height(T.s1))
                Text(it, color = Ink.secondary, style = TypeScale.body)
            }

            Spacer(Modifier.height(T.s5))
            PrimaryButton(
                s[K.staffingSheetDone],
                saving,
                {
                    // saving is passed to the button only for as long as the call is running.
                    scope.launch {
                        saving = true
                        // A null result means success. Any other value is kept as a message shown
                        // above the button, and the sheet stays open with the entered headcount.
                        error = st.save(dept, weekday, sh, headcount).let { if (it.ok) null else it.toast ?: it.refusal }
                        saving = false
                        if (error == null) {
                            toaster.show(s[K.staffingSheetDone])
                            // saved runs before onDismiss. Dismissing removes this sheet and
                            // cancels its coroutine scope, so the reload is already requested by
                            // the time that happens.
                            saved()
                            onDismiss()
                        }
                    }
                },
            )
        }
    }
}

// The staffing screen's state, read and set by its body.
private fun selectedStaffingDay(state: MutableIntState) = state.intValue

private fun selectStaffingDay(i: Int, state: MutableIntState) { state.intValue = i }

private fun staffingGeneration(state: MutableIntState) = state.intValue

private fun selectStaffingShift(shift: StaffingShift, state: MutableState<StaffingShift?>) { state.value = shift }

/** The headcount with its step buttons, from 1 to 60, under its label. */
@Composable
private fun StaffingNumberStepper(value: Int, onValueChange: (Int) -> Unit, label: String) {
    Text(label, style = TypeScale.label, color = Ink.secondary)
    Spacer(Modifier.height(T.s3))
    Row(verticalAlignment = Alignment.CenterVertically) {
        StepButton(NIcons.minus, "\u2212", if (value > 1) ({ onValueChange(value - 1) }) else null)
        Box(Modifier.width(64.dp), contentAlignment = Alignment.Center) {
            LtrText(value.toString(), TypeScale.heading, Ink.primary)
        }
        StepButton(NIcons.add, "+", if (value < 60) ({ onValueChange(value + 1) }) else null)
    }
}

/** The copy sheet's body: the other weekdays to tick and the button that copies [dayName] to them. */
@Composable
private fun staffingSheetBody(
    strings: Strings, staffing: Staffing, dayName: String, coroutineScope: CoroutineScope, dept: String,
    toaster: Toaster, targets: Set<String>, toggleTarget: (String) -> Unit, onDone: () -> Unit,
) {
    Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s8)) {
        Text(strings[K.staffingCopyTitle], color = Ink.primary, style = TypeScale.heading)
        Spacer(Modifier.height(T.s1))
        Text(staffing.copyBody(dayName), color = Ink.secondary, style = TypeScale.body)
        Spacer(Modifier.height(T.s5))
        Staffing.WEEKDAYS.filter { it != dayName }.forEach { day ->
            Row(Modifier.fillMaxWidth().clickable { toggleTarget(day) }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = day in targets, onCheckedChange = { toggleTarget(day) })
                Text(staffing.dayName(day), color = Ink.primary, style = TypeScale.body)
            }
        }
        Spacer(Modifier.height(T.s5))
        PrimaryButton(staffing.copyAction(targets.size), false, {
            coroutineScope.launch {
                val answer = staffing.copy(dept, dayName, Staffing.WEEKDAYS.filter { it in targets })
                toaster.show(answer.toast ?: answer.refusal.orEmpty())
                if (answer.ok) onDone()
            }
        }, enabled = targets.isNotEmpty())
    }
}

/*
 * Renders the department deputy screen inside a Page, with a roster card whose actions either open
 * the appoint sheet or stage a deputy window for ending. Three remembered states drive it:
 * showAppoint gates AppointSheet, endWindow holds the row awaiting end confirmation, and
 * appointRound is bumped after appoint or end actions. Ending runs d.end on a scope tied to this
 * composition, so the call survives the dialog click but is cancelled if the screen leaves
 * composition.
 */
/**
 * Leader "Head of Deputies" screen: lists the department roster with appoint/end actions,
 * asks for confirmation before ending a deputy window and opens [AppointSheet] to appoint.
 */
@Composable
fun DeputyScreen(
    d: Deputy,
    s: Strings,
    onBack: () -> Unit,
) {
    val dept = d.dept
    val showAppoint = remember { mutableStateOf(false) }
    // Non-null while the end confirmation dialog is shown; dismissing it resets the value to null.
    val endWindow = remember { mutableStateOf<DeputyWindow?>(null) }
    val round = remember { mutableIntStateOf(0) }
    var appointRound by round
    val scope = rememberCoroutineScope()
    val toaster = localToast.current

    Page(s.get(K.settingsHeadDeputy), s, onBack) { generation, reload ->
        deputyScreenContent(dept, s, d, round, endWindow, showAppoint, generation, reload)
    }

    endWindow.value?.let { row ->
        ConfirmDialog(
            title = s.get(K.settingsHeadDeputyEndTitle),
            body = d.endBody(row.name),
            confirmLabel = s.get(K.settingsHeadDeputyEnd),
            cancelLabel = s.get(K.cancel),
            destructive = true,
            onConfirm = { deputyWindowAction(scope, d, dept, row, toaster, round) },
            onDismiss = { endWindow.value = null },
        )
    }

    // The sheet also needs a department, so when dept is null a set showAppoint flag renders
    // nothing; the null check also lets dept pass as non-null below.
    if (showAppoint.value && dept != null) {
        // The two trailing lambdas are positional: the first closes the sheet, the second bumps
        // appointRound.
        AppointSheet(
            d,
            s,
            dept,
            { showAppoint.value = false },
            { appointRound += 1 },
        )
    }
}

/*
 * Shows the signed-in user's deputy windows and ends a chosen window in the background.
 * deputyScreenContent loads the windows through rememberLoad and shows a skeleton, a failure view,
 * an empty state or one card per window. Its buttons only write the shared states (`selected` and
 * `appointVisible`) that the caller hands in. deputyWindowAction ends a window on a coroutine and
 * then bumps the same reload counter, which changes the load key and refetches the list.
 */
/**
 * A null uid shows the no-staff empty state and skips loading entirely, so `deputy.listWindows` is
 * only called with a non-null uid.
 */
@Composable
private fun ColumnScope.deputyScreenContent(
    currentUserUid: String?, strings: Strings, deputy: Deputy,
    reloadCount: MutableIntState, selected: MutableState<DeputyWindow?>, appointVisible: MutableState<Boolean>,
    generation: Int, onReload: () -> Unit,
) {
    if (currentUserUid == null) {
        EmptyState(strings[K.noStaff], icon = NIcons.building)
    } else {
        Text(strings[K.settingsHeadDeputyIntro], style = TypeScale.body, color = Ink.primary)
        Spacer(Modifier.height(T.s5))
        // The local reload counter is folded into the load key so that ending a window refetches the list.
        val deputyLoad = rememberLoad(strings, generation + reloadCount.intValue * 1000, currentUserUid) {
            // With generation 3 and two ended windows, the key is 3 + 2 * 1000 = 2003, so each
            // bump of the counter yields a new key.
            deputy.windows(currentUserUid)
        }
        when (val s = deputyLoad) {
            Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 84)
            is Load.Failed -> Failed(s, strings, onReload)
            is Load.Ready -> {
                // An empty list still reaches the appoint button below, because only this branch
                // is replaced by the empty state.
                if (s.value.isEmpty()) {
                    EmptyState(strings[K.settingsHeadDeputyNone],
                        strings[K.settingsHeadDeputyNoneBody])
                } else {
                    s.value.forEach { w ->
                        NCard(Modifier.padding(bottom = T.s3)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(w.name, style = TypeScale.heading, color = Ink.primary)
                                    Spacer(Modifier.height(T.s1))
                                    LtrText(w.range, style = TypeScale.caption, color = Ink.secondary)
                                }
                                Spacer(Modifier.width(T.s3))
                                StatusChip(w.state, if (w.running) Ink.good else Ink.secondary)
                            }
                            Spacer(Modifier.height(T.s3))
                            // Clicking only records the window in `selected`; ending it is left to
                            // whatever code observes that state.
                            TextButton(onClick = { selected.value = w }, modifier = Modifier.align(Alignment.End)) {
                                Text(strings[K.settingsHeadDeputyEnd], style = TypeScale.label)
                            }
                        }
                    }
                }
                Spacer(Modifier.height(T.s3))
                // This button sits inside the Ready branch, so it is hidden while loading or after
                // a failure.
                PrimaryButton(strings[K.settingsHeadDeputyAppoint], false, onClick = { appointVisible.value = true })
            }
        }
    }
}

/**
 * The counter passed as `reload` must be the same one given to deputyScreenContent as
 * `reloadCount` for the list to refetch.
 */
private fun deputyWindowAction(
    scope: CoroutineScope,
    deputy: Deputy,
    currentUserUid: String?,
    window: DeputyWindow,
    toaster: Toaster,
    reload: MutableIntState,
) {
    scope.launch {
        // A missing uid exits before any toast or reload.
        if (currentUserUid == null) return@launch
        // `end` answers a refusal too, so its toast and the reload below run whether or not the
        // call succeeded.
        toaster.show(deputy.end(currentUserUid, window.id).toast.orEmpty())
        reload.intValue++
    }
}

/*
 * Lets a manager choose a deputy nurse and a coverage date range in a searchable bottom sheet,
 * then save the appointment through Deputy. The search text, the picked nurse and the page index
 * live in the sheet and are passed to AppointPage, which shows the candidates and reports picks
 * and page changes back through callbacks. The range starts from Deputy's defaults, may be
 * replaced once by its suggested range, and is edited in a date dialog that opens over the sheet.
 * Saving runs only after a separate confirmation dialog, and the sheet closes only when appoint
 * returns no error.
 */
/* ------------------------------------------------------------------ */
/*  대행 지정 모달 (검색 가능 바텀시트) — 콘텐츠는 공용 NSheet            */
/* ------------------------------------------------------------------ */

/** 대행 지정 — 표준 검색가능 바텀시트(NSheet). 검색·가용 인원 반복·페이지네이션. */
@Composable
private fun AppointSheet(
    deputy: Deputy, strings: Strings, dept: String,
    onDismiss: () -> Unit, done: () -> Unit,
) {
    var query by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<DeputyNurse?>(null) }
    // Both ends start from the deputy's defaults, and the LaunchedEffect below may overwrite them
    // once with the suggested range.
    var from by remember { mutableStateOf(deputy.defaultFrom()) }
    var to by remember { mutableStateOf(deputy.defaultTo()) }
    // 추천 기간으로 자동 채워졌는지 여부.
    var fromLeave by remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    var confirming by remember { mutableStateOf(false) }
    // Null means no date dialog is open. True edits From and false edits To, so this one variable
    // both opens the dialog and chooses which end it sets.
    var picker by remember { mutableStateOf<Boolean?>(null) }
    // This is reset to 0 whenever the query text or the picked nurse changes, so a new result list
    // never opens on a page that may no longer exist.
    var pageIndex by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current

    // 추천 기간이 있으면, 아직 선택·검색 전일 때만 기간을 자동으로 채운다.
    LaunchedEffect(Unit) {
        // Keyed on Unit, this runs once when the sheet enters composition. The check skips the
        // suggestion if a nurse was already picked or text was typed before it ran. The
        // destructuring takes the first two components of the returned value as From and To.
        deputy.suggested()?.let { (sFrom, sTo) ->
            if (picked == null && query.isEmpty()) {
                from = sFrom; to = sTo; fromLeave = true
            }
        }
    }

    // Setting skipPartiallyExpanded opens the sheet fully expanded, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss, sheetState) {
        Text(strings.get(K.deputySheetTitle), style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))

        // 검색 필드 — 값이 있으면 지우기 버튼을 보인다.
        var searchFocused by remember { mutableStateOf(false) }
        // This keeps the whole field value, including the cursor and selection, while query holds
        // only the text used for filtering.
        var fieldValue by remember { mutableStateOf(TextFieldValue(query)) }
        fun syncQuery(newValue: TextFieldValue) {
            fieldValue = newValue
            // Only a text change resets paging. Moving the cursor or selecting text calls this
            // with the same text, so the current page stays. For example, typing one letter into
            // an empty field sets query to that letter and returns to page 0.
            if (newValue.text != query) { query = newValue.text; pageIndex = 0 }
        }
        // Clearing goes through syncQuery so that the emptied text also resets the page.
        fun clearQuery() { syncQuery(TextFieldValue("")) }
        OutlinedTextField(
            value = fieldValue, onValueChange = { syncQuery(it) },
            modifier = Modifier.fillMaxWidth().onFocusChanged { searchFocused = it.isFocused },
            singleLine = true,
            placeholder = {
                Text(strings.get(
                    if (searchFocused) K.deputySearchHintFocused
                    else K.deputySearchHint))
            },
            leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
            trailingIcon = {
                if (fieldValue.text.isNotEmpty()) {
                    IconButton(onClick = { clearQuery() }) {
                        Icon(Icons.Outlined.Close,
                            contentDescription = strings.get(K.deputySearchClear))
                    }
                } else null
            },
        )
        Spacer(Modifier.height(10.dp))

        // AppointPage gets the range and fromLeave only as values. It changes sheet state only
        // through its callbacks. A pick resets paging to 0, and a release clears the pick but
        // leaves the page as it is.
        AppointPage(
            deputy = deputy, query = query, page = pageIndex,
            onPageChange = { pageIndex = it }, fromDate = from, toDate = to,
            picked = picked, strings = strings,
            onPick = { picked = it; pageIndex = 0 }, onRelease = { picked = null },
            fromLeave = fromLeave,
        )

        // 대상자 결근 기간 표시 — 아래 날짜 범위가 무엇을 채우는지 드러낸다.
        if (dept.isNotEmpty()) {
            Spacer(Modifier.height(14.dp))
            // This label is shown only when dept is non-empty, and dept is the same value later
            // passed to appoint.
            Text(deputy.absenceLabel(strings), style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold)
        }
        // 기간 — From/To 직접 지정(달력 피커).
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth()) {
            // Setting picker to true opens the dialog for From, and the button beside it uses
            // false for To.
            TextButton(onClick = { picker = true }) {
                Text("${strings.get(K.settingsStartLabel)} ${from}")
            }
            Text("–", Modifier.padding(horizontal = 8.dp))
            TextButton(onClick = { picker = false }) {
                Text("${strings.get(K.settingsEndLabel)} ${to}")
            }
        }

        Spacer(Modifier.height(20.dp))
        Row(Modifier.fillMaxWidth()) {
            // This button only opens the confirmation. It stays disabled until a nurse is picked
            // and while a save is running, so a second save cannot start from here.
            Button(onClick = { confirming = true },
                enabled = picked != null && !saving,
                modifier = Modifier.weight(1f)) {
                Text(strings.get(K.deputySheetConfirm))
            }
        }
    }

    // 날짜 피커 — From/To 각각 직접 선택. To 는 From 이후만 선택할 수 있다.
    picker?.let { isFrom ->
        val first = if (isFrom) deputy.defaultFrom() else from
        // The dialog opens on the end being edited. That date is converted to midnight UTC in
        // milliseconds, the form DatePicker expects.
        val current = if (isFrom) from else to
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = current.atStartOfDayIn(TimeZone.UTC).toEpochMilliseconds(),
            selectableDates = object : SelectableDates {
                override fun isSelectableDate(utcTimeMillis: Long): Boolean {
                    // Reading the millis back in UTC gives the same calendar day the picker
                    // showed, whatever the device's time zone.
                    val d = Instant.fromEpochMilliseconds(utcTimeMillis)
                        .toLocalDateTime(TimeZone.UTC).date
                    // From can be chosen from the default start up to lastDay, and a From past
                    // To moves To along with it. To can be chosen from the current From up to
                    // lastDay, so a To earlier than From is never offered.
                    return d >= first && d <= deputy.lastDay()
                }
            },
        )
        DatePickerDialog(
            onDismissRequest = { picker = null },
            confirmButton = {
                TextButton(onClick = {
                    pickerState.selectedDateMillis?.let { millis ->
                        val d = Instant.fromEpochMilliseconds(millis)
                            .toLocalDateTime(TimeZone.UTC).date
                        if (isFrom) from = d else to = d
                        if (to < from) to = from
                        // A manual choice on either end clears the suggested-range flag that
                        // AppointPage receives.
                        fromLeave = false
                    }
                    picker = null
                }) { Text(strings.get(K.workplaceChoose)) }
            },
            dismissButton = { TextButton(onClick = { picker = null }) { Text(strings.get(K.cancel)) } },
        ) { DatePicker(pickerState) }
    }

    // target is a local copy of picked, so the smart cast to non-null holds inside the dialog
    // lambdas below.
    val target = picked
    if (confirming && target != null) {
        ConfirmDialog(
            title = deputy.confirmTitle(target.name),
            body = deputy.confirmBody(from, to, target.name),
            confirmLabel = strings.get(K.settingsHeadDeputyConfirm),
            cancelLabel = strings.get(K.cancel),
            destructive = false,
            onConfirm = {
                scope.launch {
                    // saving disables the confirm button for the length of the suspend call.
                    saving = true
                    // The answer's toast is shown either way; a refusal keeps the sheet open for
                    // another try.
                    val answer = deputy.appoint(dept, target.id, from, to, target.name)
                    saving = false
                    // done runs before onDismiss, so the caller learns of the saved appointment
                    // before the sheet is removed.
                    toaster.show(answer.toast ?: answer.refusal.orEmpty())
                    if (answer.ok) { done(); onDismiss() }
                }
            },
            onDismiss = { confirming = false },
        )
    }
}

/** The appointable staff matching [query], one card each; a tap picks a nurse or lets the picked one go. */
@Composable
private fun AppointPage(
    deputy: Deputy, query: String, page: Int, onPageChange: (Int) -> Unit, fromDate: LocalDate, toDate: LocalDate,
    picked: DeputyNurse?, strings: Strings, onPick: (DeputyNurse) -> Unit, onRelease: () -> Unit, fromLeave: Boolean,
) {
    val dept = deputy.dept ?: return
    var retry by remember { mutableIntStateOf(0) }
    when (val l = rememberLoad(strings, retry, dept) { deputy.nurses(dept) }) {
        Load.Loading -> LoadingSkeleton(rows = 3, 60)
        is Load.Failed -> Failed(l, strings) { retry++ }
        is Load.Ready -> deputy.filter(l.value, query).ifEmpty {
            Text(deputy.noneLine(query), style = TypeScale.body, color = Ink.primary)
            emptyList()
        }.forEach { n ->
            NCard(modifier = Modifier.padding(bottom = T.s2), onClick = { if (picked?.id == n.id) onRelease() else onPick(n) }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(n.name, modifier = Modifier.weight(1f), style = TypeScale.heading, color = Ink.primary)
                    if (picked?.id == n.id) Icon(NIcons.check, null, Modifier.size(22.dp), tint = Ink.accent)
                }
            }
        }
    }
    if (fromLeave) Text(strings[K.settingsHeadDeputyLeaveHint], style = TypeScale.caption, color = Ink.secondary)
}

/*
 * Wires a per-row record editor: the editor overload turns a Details source into a "ward/id" path
 * plus remembered suspend read and save lambdas for the shared DetailsSheet. (The join sheet that
 * stood beside it is in TeamScreens.15.kt, with the join requests screen.)
 */
// ─── The full-record editor sheet ──

/** The record-editor sheet for one row: binds the shared [DetailsSheet] to `ward/id`, reading the original through [Details.open] and saving through [Details.save]. */
@Composable
private fun DetailsSheet(
    details: Details,
    strings: Strings,
    ward: String,
    id: String,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // For example, ward "w3" and id "17" give "w3/17".
    val recordPath = "$ward/$id"
    // Re-created only when the details source, ward or id change, so the sheet keeps a stable identity while editing.
    val readOriginal = remember(details, ward, id) { suspend { details.open(ward, id) } }
    // The save hands the original and the draft to the server and returns its answer.
    val submit: suspend (DetailsOriginal, DetailsDraft) -> Answer =
        remember(details, ward, id) {
            { original, draft -> details.save(ward, id, original, draft) }
        }
    // Seven arguments are passed, so this call resolves to the shared DetailsSheet overload rather
    // than calling itself.
    DetailsSheet(
        details,
        strings,
        recordPath,
        readOriginal,
        submit,
        onDismiss,
        onSaved,
    )
}
