/*
 * Builds the screen for a Temporary. The composable creates four remembered state holders and
 * hands them, with the department, strings and flags, to TemporaryScreenContent inside an NScreen.
 * The private helpers below read or write those holders' values.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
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
import net.zalledor.design.clearBar
import net.zalledor.design.localToast
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.pageScroll
import net.zalledor.feature.requests.LeaveFiles
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.OffWardReason
import net.zalledor.shared.manager.TempItem
import net.zalledor.shared.manager.Temporary
import net.zalledor.shared.manager.TemporaryView
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.requests.FileRef

/**
 * Screen for a [Temporary], shown inside an [NScreen] with a back action.
 */
@Composable
fun TemporaryScreen(
    t: Temporary,
    s: Strings,
    focus: String?,
    adding: Boolean,
    onBack: () -> Unit,
) {
    val dept = t.dept
    // Remembered, so the counter survives recomposition starting from 0; the holders are passed as
    // objects, so the content can change them.
    val refreshKey = remember { mutableIntStateOf(0) }
    val showAddSheet = remember { mutableStateOf(false) }
    // Null means no item draft is open.
    val openItem = remember { mutableStateOf<ItemDraft?>(null) }
    val showConveyance = remember { mutableStateOf(false) }
    NScreen(title = s[K.temporaryTitle], onBack = onBack, backLabel = s[K.back]) { padding ->
        TemporaryScreenContent(dept, s, t, focus, adding, refreshKey, showAddSheet, showConveyance, openItem, padding)
    }
}

private fun readIntState(state: MutableIntState): Int = state.intValue

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

/**
 * Assigning the value makes Compose recompose any reader of this state.
 */
private fun writeFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDraft(state: MutableState<ItemDraft?>): ItemDraft? = state.value

/*
 * Renders the temporary-items tab for one scope key. With no key it shows only the forbidden view;
 * otherwise it loads the scope's view, listing items as cards or an empty state. The caller owns
 * the shared state: refreshKey is bumped by pull-to-refresh, retry and a sheet save to request a
 * reload, and its value is passed to rememberLoad. refreshing drives the pull spinner,
 * openConsumed limits the deep-link open to one time, and a non-null draft is what shows the item
 * sheet. The add button and the sheet exist only once the load is Ready, because both need the
 * loaded view.
 */
// Screen body: the forbidden view when there is no key, otherwise the loader,
// the pull-to-refresh list, the add button and the item sheet.
@Composable
internal fun TemporaryScreenContent(
    key: String?,
    strings: Strings,
    temporary: Temporary,
    openItemId: String?,
    openOnLoad: Boolean,
    refreshKey: MutableIntState,
    refreshing: MutableState<Boolean>,
    openConsumed: MutableState<Boolean>,
    draft: MutableState<ItemDraft?>,
    paddingValues: PaddingValues,
) {
    // Returning here means a null key never reaches rememberLoad or the effect, so nothing is
    // loaded for a caller without a scope.
    if (key == null) {
        Box(
            modifier = Modifier.padding(paddingValues),
            contentAlignment = Alignment.TopStart,
        ) { Forbidden(strings) }
        return
    }
    val temporaryValue = temporary
    // After the null check, key is smart-cast to String, so the load lambda passes a non-null
    // scope to view.
    val scopeValue = key
    // The current refreshKey value is passed in here, so incrementing the counter from pull, retry
    // or save is the only way a reload is requested.
    val load = rememberLoad(strings, refreshKey.intValue, key) { loadTemporaryView(temporaryValue, scopeValue) }
    // Keyed on the load object, the effect runs again for each new load state: a finished load ends
    // the pull spinner, and the first ready one opens the requested item's sheet, or a new one.
    LaunchedEffect(load) { openTemporarySheet(load, openItemId, temporaryValue, openOnLoad, refreshing, openConsumed, draft) }
    Box(
        modifier = Modifier.padding(paddingValues).fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Pull anywhere in the tab body reloads.
        PullToRefreshBox(
            isRefreshing = refreshing.value,
            onRefresh = {
                refreshing.value = true
                refreshKey.intValue++
            },
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(Modifier.fillMaxSize().pageScroll().padding(horizontal = T.gutter, vertical = T.s4)) {
                when (load) {
                    Load.Loading -> LoadingSkeleton(4, 84)
                    is Load.Failed -> Failed(load, strings) { refreshKey.intValue++ }
                    is Load.Ready -> Body(temporaryValue, strings, scopeValue, load.value, { refreshKey.intValue++ }) { draft.value = it }
                }
                // Bottom room for the pinned add-item CTA.
                Spacer(Modifier.height(T.hPrimary + T.s9))
            }
        }
        // The CTA and the sheet act on the active scope view.
        (load as? Load.Ready)?.value?.let { view ->
            Button(
                onClick = { draft.value = temporaryValue.newDraft(view) },
                modifier =
                    Modifier
                        .align(Alignment.BottomCenter)
                        .clearBar()
                        .padding(T.s5)
                        .fillMaxWidth()
                        .height(T.hPrimary),
            ) {
                // The description is null because the label text beside the icon already names the
                // action.
                Icon(
                    imageVector = NIcons.add,
                    contentDescription = null,
                    modifier = Modifier.size(T.s5),
                )
                Spacer(Modifier.width(T.s2))
                Text(text = strings.get(K.temporaryAdd), style = TypeScale.label)
            }
            // The first callback only closes the sheet. The second also bumps refreshKey, so a
            // save reloads the list along with the soonest marker.
            draft.value?.let { d ->
                ItemSheet(
                    temporaryValue,
                    strings,
                    key,
                    view,
                    d,
                    { draft.value = null },
                    {
                        draft.value = null
                        refreshKey.intValue++
                    },
                )
            }
        }
    }
}

/**
 * Lays out the intro and period line, then the pending requests, the per-employee item groups and
 * the leave of the period, each drawn only when its list is non-empty.
 */
@Composable
private fun Body(
    temporary: Temporary,
    strings: Strings,
    dept: String,
    view: TemporaryView,
    reload: () -> Unit,
    edit: (net.zalledor.shared.manager.ItemDraft) -> Unit,
) {
    Text(strings.get(K.temporaryIntro), color = Ink.quiet, style = TypeScale.body)
    Spacer(Modifier.height(T.s2))
    LtrText(view.periodLine, net.zalledor.design.TypeScale.label, color = Ink.primary)

    // The empty state is added above the sections rather than replacing them, and each section
    // below still checks its own list.
    if (view.empty) {
        Spacer(Modifier.height(T.s6))
        EmptyState(
            strings.get(K.temporaryEmptyTitle),
            strings.get(K.temporaryEmptyBody),
            icon = net.zalledor.design.NIcons.calendar,
        )
    }

    if (view.pending.isNotEmpty()) {
        SectionHeader(strings.get(K.temporaryPending))
        for (item in view.pending) {
            // Keying by request id keeps each card's remembered state with its own request when
            // the list changes after a reload.
            key(item.id) {
                Box(Modifier.padding(bottom = T.s2)) {
                    RequestCard(temporary, strings, item, reload)
                }
            }
        }
    }

    if (view.groups.isNotEmpty()) {
        SectionHeader(strings.get(K.temporaryItems))
        for (group in view.groups) {
            // Keyed by employee id so a group's composition state follows that employee when
            // groups are added, removed or reordered.
            key(group.employeeId) {
                Column(
                    Modifier
                        .padding(bottom = T.s2)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(T.r))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(horizontal = T.s4, vertical = T.s2)
                ) {
                    // Employee group heading.
                    Text(
                        group.name,
                        modifier = Modifier.padding(top = T.s2, bottom = T.s1),
                        color = Ink.primary,
                        style = net.zalledor.design.TypeScale.label,
                    )
                    // The draft is built inside the click lambda, so editDraft runs only when the
                    // action is actually used.
                    for (item in group.items) {
                        // Only editable items get an edit action.
                        ItemRow(temporary, item, if (item.editable) { { edit(temporary.editDraft(item)) } } else null)
                    }
                }
            }
        }
    }

    if (view.leave.isNotEmpty()) {
        SectionHeader(strings.get(K.temporaryLeaveOfPeriod))
        BulletCard {
            // All leave entries share one card, each shown as a title, a left-to-right date range
            // and a status chip.
            for (bullet in view.leave) {
                Column(modifier = Modifier.padding(vertical = T.s2)) {
                    Text(bullet.title, color = Ink.primary, style = net.zalledor.design.TypeScale.label)
                    Spacer(Modifier.height(2.dp))
                    LtrText(bullet.range, net.zalledor.design.TypeScale.caption, color = Ink.secondary)
                    Spacer(Modifier.height(T.s1))
                    // Approved leave gets the good color, and any other leave the warn color.
                    StatusChip(bullet.chip, if (bullet.approved) Ink.good else Ink.warn)
                }
            }
        }
    }
}

@Composable
private fun ItemRow(temporary: Temporary, item: TempItem, onClick: (() -> Unit)?) {
    Row(
        modifier = Modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it }.padding(vertical = T.s2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // weight(1f) gives the text column all the width left over, which keeps the optional edit
        // icon at the row's end.
        Column(Modifier.weight(1f)) {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(T.s2),
                verticalArrangement = Arrangement.spacedBy(T.s1),
            ) {
                StatusChip(item.kindText, tint(item.tone))
                // The shift chip appears only when shiftCode is non-null, and the warning chip
                // appears only when overridden is true.
                item.shiftCode?.let { ShiftChip(it) }
                if (item.overridden) StatusChip(temporary.overriddenLabel, Ink.warn)
            }
            Spacer(Modifier.height(T.s1))
            LtrText(item.line, TypeScale.caption, Ink.secondary)
            item.note?.let { Text(it, style = TypeScale.caption, color = Ink.quiet) }
        }
        // The edit icon appears under the same condition as the clickable modifier above, so it
        // marks exactly the rows that can be tapped.
        if (onClick != null)
            Icon(NIcons.edit, null, Modifier.size(18.dp), Ink.quiet)
    }
}

/*
 * Shows one temporary request as a card with its name, details row, any attached files, and reject
 * and accept buttons, and runs the accept or reject call in a coroutine. A shared busy flag is set
 * before each call is launched and cleared by requestCardDone when the Answer arrives, which
 * disables both buttons in between. Reject only sets the rejecting state; rejectWithReason takes a
 * reason and follows the same busy-then-settle path as acceptRequest.
 */
/** Settles an answer: unlocks the card, shows its toast, and leaves on success. */
internal fun requestCardDone(
    toaster: Toaster,
    done: () -> Unit,
    busy: MutableState<Boolean>,
    answer: Answer,
) {
    // Busy is cleared whatever the outcome, so after a failed answer the buttons re-enable and the
    // user can try again.
    busy.value = false
    answer.toast?.let(toaster::show)
    // A failed answer keeps the card open, and done runs only when ok is true.
    if (answer.ok) done()
}

@Composable
private fun ColumnScope.requestCardContent(
    item: TempItem,
    temporary: Temporary,
    strings: Strings,
    scope: CoroutineScope,
    toaster: Toaster,
    done: () -> Unit,
    rejecting: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    Text(item.name, style = TypeScale.label, color = Ink.primary)
    ItemRow(temporary, item, null)
    // With no files, the files section is left out entirely.
    if (item.files.isNotEmpty()) {
        val files: List<FileRef> = item.files
        // The lambda is remembered with temporary as its key, so LeaveFiles gets the same instance
        // across recompositions until temporary changes.
        val openFile = remember<suspend (String) -> Pair<String?, String?>>(temporary) { { id -> requestFileUrl(temporary, id) } }
        LeaveFiles(files, strings, openFile)
    }
    Spacer(Modifier.height(T.s2))
    Row(verticalAlignment = Alignment.Top) {
        // Rejecting first asks for a reason.
        TonalButton(remember { { rejecting.value = true } }, Modifier.weight(1f), enabled = !busy.value) {
            Text(strings.get(K.temporaryReject), style = TypeScale.label)
        }
        Spacer(Modifier.width(T.s3))
        // The click lambda is rebuilt only when one of its keyed inputs changes.
        Button(
            remember(scope, toaster, done, temporary, item) { { acceptRequest(scope, busy, temporary, item, toaster, done) } },
            enabled = !busy.value,
            modifier = Modifier.weight(1f),
        ) {
            Text(strings.get(K.temporaryAccept), style = TypeScale.label)
        }
    }
}

private fun acceptRequest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    temporary: Temporary,
    item: TempItem,
    toaster: Toaster,
    done: () -> Unit,
) {
    // Busy is set before the coroutine starts, so both buttons are already disabled while the call
    // runs.
    busy.value = true
    scope.launch { requestCardDone(toaster, done, busy, temporary.accept(item.id)) }
}

private fun rejectWithReason(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    temporary: Temporary,
    item: TempItem,
    toaster: Toaster,
    done: () -> Unit,
    reason: String,
) {
    // The reason is passed to temporary.reject as given.
    busy.value = true
    scope.launch { requestCardDone(toaster, done, busy, temporary.reject(item.id, reason)) }
}

/** Runs when the delete dialog is confirmed: closes it and deletes the current draft. */
private fun confirmDelete(
    scope: CoroutineScope,
    deleteDialogState: MutableState<Boolean>,
    savingState: MutableState<Boolean>,
    temporary: Temporary,
    draftState: MutableState<ItemDraft>,
    toaster: Toaster,
    onDone: () -> Unit,
) {
    // Hiding the dialog first means it leaves the screen on the next recomposition while the
    // delete request runs.
    setDeleteDialogShown(deleteDialogState, false)
    // The draft is read once here, so the id sent to the store is the one current at confirmation,
    // even if draftState changes later.
    val draft = draftValue(draftState)
    // Saving is set before the coroutine starts, and afterSave clears it once the store call has
    // returned its Answer.
    setFlag(savingState, true)
    // The delete runs in the composition's coroutine scope, and its Answer goes to afterSave. On
    // success afterSave calls onDone, which ItemSheet passes as onSaved.
    scope.launch { afterSave(toaster, onDone, savingState, temporary.delete(draft.editing!!)) }
}

/** Bottom sheet for one item, with a stacked edit sheet and a delete confirmation. */
@Composable
private fun ItemSheet(
    temporary: Temporary,
    strings: Strings,
    department: String,
    view: TemporaryView,
    draft: ItemDraft,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // Keyed on draft: when the caller passes a different draft, both the local copy and the
    // opening month are rebuilt from it, dropping edits held only in draftState.
    val draftState = remember(draft) { mutableStateOf(draft) }
    val monthState = remember(draft) { mutableStateOf(temporary.openingMonth(view, draft)) }
    // These holders have no key, so they keep their values across a change of draft and reset only
    // when ItemSheet leaves composition.
    val savingState = remember { mutableStateOf(false) }
    val editSheetState = remember { mutableStateOf(false) }
    val deleteDialogState = remember { mutableStateOf(false) }
    val flagState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    val style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold)
    // With skipPartiallyExpanded set to true, the sheet opens fully instead of stopping at half
    // height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss = onDismiss, sheetState = sheetState) {
        // sheetContent receives the shared state holders and this sheet's scope. Its writes to
        // draftState, editSheetState, deleteDialogState and savingState drive the edit sheet and
        // dialog composed below.
        itemSheetContent(
            temporary, strings, style, draftState, view, monthState, scope, toaster, onSaved,
            department, flagState, editSheetState, savingState, deleteDialogState,
        )
    }
    // Edit sheet shown on top of the item sheet.
    if (isEditSheetShown(editSheetState)) {
        // Dismissing only clears editSheetState. draftState stays as editContent left it.
        NSheet(onDismiss = { setEditSheetShown(editSheetState, false) }) {
            editContent(strings, view, draftState, temporary, editSheetState)
        }
    }
    // The dialog is composed only while deleteDialogState is true. Cancel clears that flag and
    // leaves the draft and saving flag untouched.
    if (isDeleteDialogShown(deleteDialogState)) {
        ConfirmDialog(
            title = strings.get(K.temporaryDeleteTitle),
            body = strings.get(K.temporaryDeleteBody),
            confirmLabel = strings.get(K.temporaryDelete),
            cancelLabel = strings.get(K.cancel),
            destructive = true,
            onConfirm = {
                confirmDelete(scope, deleteDialogState, savingState, temporary, draftState, toaster, onSaved)
            },
            onDismiss = { setDeleteDialogShown(deleteDialogState, false) },
        )
    }
}

/**
 * draftValue is internal, unlike the other accessors, so other code in the module can read a draft
 * holder through it.
 */
internal fun draftValue(state: MutableState<ItemDraft>) = state.value
private fun stringValue(state: MutableState<String>) = state.value
private fun flagValue(state: MutableState<Boolean>) = state.value
private fun setFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isEditSheetShown(state: MutableState<Boolean>) = state.value
private fun setEditSheetShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isDeleteDialogShown(state: MutableState<Boolean>) = state.value
private fun setDeleteDialogShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun isSheetFlagShown(state: MutableState<Boolean>) = state.value
private fun setSheetFlagShown(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/** Clears the saving flag, shows the answer's toast if any, and calls [onDone] on success. */
internal fun afterSave(
    toaster: Toaster,
    onDone: () -> Unit,
    savingState: MutableState<Boolean>,
    answer: Answer,
) {
    // The flag is cleared first whatever the outcome, so a failed answer also leaves the saving
    // state.
    setFlag(savingState, false)
    val toast = answer.toast
    // A toast is shown for any answer that carries one, whether ok is true or false.
    if (toast != null) {
        toaster.show(toast)
    }
    // For example, ok true with a toast shows the toast and then calls onDone, while ok false with
    // no toast does nothing beyond clearing the flag.
    if (answer.ok) {
        onDone()
    }
}

/*
 * Builds the scrollable sheet used to create or edit one temporary item, drawing from a single
 * draft snapshot and sending every user action to helpers along with the MutableState holders they
 * need. The draft's editing field picks the mode: an edited item shows its nurse as fixed text and
 * offers delete, while a new item gets a nurse dropdown filled from the view. The sections run
 * nurse, kind, an optional shift and reason, dates, note, then save. The busy flag disables date
 * picking and delete, and it puts the save button into its loading state.
 */
/**
 * The caller owns all mutable state and passes it in as MutableState holders, so the only state
 * this function remembers itself is the scroll position. The scope, toaster, itemKey and onDone
 * parameters are used only to forward them to the save handler.
 */
@Composable
private fun ColumnScope.itemSheetContent(
    temporary: Temporary,
    strings: Strings,
    style: TextStyle,
    draftState: MutableState<ItemDraft>,
    view: TemporaryView,
    daysTextState: MutableState<String>,
    scope: CoroutineScope,
    toaster: Toaster,
    onDone: () -> Unit,
    itemKey: String,
    nurseMenuState: MutableState<Boolean>,
    reasonState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    deleteConfirmState: MutableState<Boolean>,
) {
    // Everything below reads this snapshot, and changes go back through draftState rather than
    // through it.
    val draft = draftValue(draftState)
    val busy = flagValue(busyState)
    // Scrolling is applied before the padding, so the padding sits inside the scrolled content.
    // The bottom gap therefore scrolls into view under the last button.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.s5)
            .padding(bottom = T.s8),
    ) {
        Text(temporary.title(draft), style = TypeScale.heading, color = Ink.primary)
        Spacer(Modifier.height(T.s4))

        // An item being edited keeps its nurse; a new one picks from the ward's nurses.
        if (draft.editing != null) {
            Text(
                draft.nurseName.orEmpty(),
                style = TypeScale.label,
                color = Ink.primary,
            )
        } else {
            Column {
                Text(strings.get(K.temporaryNurse), style = style, color = Ink.secondary)
                Spacer(Modifier.height(T.s2))
                // The button and the menu share a TopStart box, so the dropdown opens anchored at
                // the button.
                Box(Modifier, contentAlignment = Alignment.TopStart) {
                    TonalButton(
                        onClick = { setNurseMenuOpen(nurseMenuState, true) },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The button's own row scope is passed along, so buttonRow lays out its
                        // content inside the button.
                        buttonRow(strings, draftState, this)
                    }
                    DropdownMenu(
                        expanded = isNurseMenuOpen(nurseMenuState),
                        onDismissRequest = { setNurseMenuOpen(nurseMenuState, false) },
                    ) {
                        // There is one entry per nurse in the view. An empty list opens an empty
                        // menu.
                        view.nurses.forEach { nurse ->
                            DropdownMenuItem(
                                text = { Text(nurse.name, style = TypeScale.body) },
                                onClick = { chooseNurse(temporary, nurse, nurseMenuState, draftState) },
                            )
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(T.s4))
        Text(strings.get(K.temporaryKindLabel), style = style, color = Ink.secondary)
        Spacer(Modifier.height(T.s2))
        // Each choice becomes a value-to-label pair, and the segment whose value equals draft.kind
        // is shown as selected.
        Segmented(
            options = temporary.kindChoices(draft).map { it.value to it.label },
            selected = draft.kind,
            onSelect = { selectKind(temporary, view, draftState, it) },
        )

        // The shift choices, and the reason card under them, appear only when temporary.showsShift
        // accepts the current draft.
        if (temporary.showsShift(draft)) {
            Spacer(Modifier.height(T.s4))
            Text(strings.get(K.temporaryShift), style = style, color = Ink.secondary)
            Spacer(Modifier.height(T.s2))
            Segmented(
                options = temporary.shiftChoices(view, draft).map { it.value to it.label },
                selected = temporary.shiftValue(draft),
                onSelect = { selectShift(temporary, reasonState, draftState, it) },
            )
            // The reason card and its hint appear only when the draft carries a reason. Tapping
            // the card sets the reason flag through setReasonExpanded.
            draft.reason?.let { reason ->
                Spacer(Modifier.height(T.s3))
                NCard(onClick = { setReasonExpanded(reasonState, true) }) { ReasonLine(reason) }
                Spacer(Modifier.height(T.s1))
                Text(
                    strings.get(K.temporaryOffWardHint),
                    style = TypeScale.caption,
                    color = Ink.quiet,
                )
            }
        }

        Spacer(Modifier.height(T.s5))
        Text(strings.get(K.temporaryDates), style = style, color = Ink.secondary)
        Spacer(Modifier.height(T.s2))
        // The typed date text is kept in its own state next to the draft, and the calendar is
        // disabled while a save is busy.
        DaysCalendar(
            temporary = temporary,
            view = view,
            draft = draft,
            dateText = dateTextOf(daysTextState),
            onDateText = { setDateText(daysTextState, it) },
            enabled = !busy,
            onPick = { pickDate(temporary, draftState, it) },
        )
        Spacer(Modifier.height(T.s3))
        // An edited item without a start date has no days line to show.
        if (draft.editing == null || draft.from != null) {
            LtrText(text = temporary.daysLine(draft), style = TypeScale.label, color = Ink.primary)
        }
        // The hint line appears only when daysHint returns text for this draft.
        temporary.daysHint(draft)?.let {
            Text(it, style = TypeScale.caption, color = Ink.quiet)
        }

        Spacer(Modifier.height(T.s4))
        // Setting both minLines and maxLines to two keeps the note field at a fixed height.
        OutlinedTextField(
            value = draft.note,
            onValueChange = { editNote(temporary, draftState, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(strings.get(K.temporaryNote)) },
            maxLines = 2,
            minLines = 2,
        )

        Spacer(Modifier.height(T.s5))
        // Save stays disabled until temporary.ready accepts the draft, and it shows loading while
        // busy.
        PrimaryButton(
            text = strings.get(K.save),
            loading = busy,
            enabled = temporary.ready(draft),
            onClick = { saveItem(scope, busyState, temporary, itemKey, draftState, toaster, onDone) },
        )
        // Delete is offered only for an existing item, and it only raises the confirm flag. It is
        // also disabled while a save is busy.
        if (draft.editing != null) {
            Spacer(Modifier.height(T.s2))
            TextButton(
                onClick = { setDeleteConfirm(deleteConfirmState, true) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
            ) {
                Text(strings.get(K.temporaryDelete), style = TypeScale.label, color = Ink.bad)
            }
        }
    }
}

/**
 * Shows a reason's code as a shift chip, followed by its label.
 */
@Composable
private fun ReasonLine(r: OffWardReason) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ShiftChip(r.code)
        Spacer(Modifier.width(T.s3))
        Text(r.label, color = Ink.primary, style = TypeScale.label)
    }
}

/*
 * Draws a month calendar as the body of a card, taking every label, date key and rule from the
 * Temporary object and the current TemporaryView. The caller owns the month string and the draft.
 * This code only reports intent, through onStep with -1 or +1 and onPick with a cell key, so the
 * caller must update month or draft for the change to show. Each cell's open and picked state is
 * computed again on every recomposition.
 */
/**
 * Card body of the days calendar: month head with step buttons, week head,
 * then the day grid, one row of 7 cells per week.
 */
@Composable
private fun ColumnScope.daysCalendarCardContent(
    temporary: Temporary,
    month: String,
    view: TemporaryView,
    onStep: (Int) -> Unit,
    showDays: Boolean,
    draft: ItemDraft,
    onPick: (String) -> Unit,
) {
    // Month head: previous / title / next
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A step handler is passed only when canPrevious allows it; otherwise null is passed, so
        // this button can never request a step of -1.
        StepButton(
            NIcons.Previous,
            temporary.previousLabel,
            if (temporary.canPrevious(view, month)) { { onStep(-1) } } else null,
        )
        // Weight 1f gives the title all the width left between the two step buttons, which keeps
        // it centred.
        Text(
            temporary.monthTitle(month),
            style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold),
            color = Ink.primary,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(1f),
        )
        StepButton(
            NIcons.Next,
            temporary.nextLabel,
            if (temporary.canNext(view, month)) { { onStep(1) } } else null,
        )
    }
    Spacer(Modifier.height(T.s2))

    // week head
    Row(Modifier.fillMaxWidth()) {
        // Each heading uses weight 1f, the same as the grid columns, so headings line up with the
        // days only when weekHeads has seven entries.
        temporary.weekHeads.forEach { h ->
            Text(
                h,
                style = TypeScale.caption,
                color = Ink.quiet,
                textAlign = TextAlign.Center,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
        }
    }
    Spacer(Modifier.height(T.s1))

    // grid — a plain Row per week with exactly 7 equal-weight columns;
    // a week shorter than 7 keeps its empty columns.
    temporary.cells(month).chunked(7).forEach { week ->
        Row(Modifier.fillMaxWidth()) {
            // The loop runs over a fixed 0 until 7 rather than over the week, because the last
            // chunk from chunked(7) may be short: 30 cells give chunks of 7, 7, 7, 7 and 2, and
            // the final row still gets seven boxes.
            for (c in 0 until 7) {
                // getOrNull returns null for columns past the end of a short chunk instead of
                // throwing.
                val key = week.getOrNull(c)
                Box(
                    Modifier.weight(1f).heightIn(min = T.tapMin),
                    contentAlignment = Alignment.Center,
                ) {
                    if (key == null) return@Box  // padding cell — keeps the column
                    // When showDays is false, no day is clickable, even one that isOpen accepts.
                    val enabled = showDays && temporary.isOpen(view, key)
                    // Picked is worked out separately from enabled, so a picked day that is not
                    // open keeps its accent background but cannot be clicked.
                    val picked = temporary.isPicked(draft, key)
                    Box(
                        Modifier.padding(1.dp).fillMaxWidth().heightIn(min = 40.dp)
                            .clip(RoundedCornerShape(T.rSm))
                            .background(if (picked) Ink.accent else Color.Transparent)
                            .then(if (enabled) Modifier.clickable { onPick(key) } else Modifier),
                        contentAlignment = Alignment.Center,
                    ) {
                        val day = temporary.dayNumber(key)
                        // Picked takes priority over enabled, so a picked cell uses onPrimary to
                        // contrast with the accent fill.
                        val tone = when {
                            picked -> MaterialTheme.colorScheme.onPrimary
                            enabled -> Ink.primary
                            else -> Ink.quiet
                        }
                        // The tnum feature asks for tabular figures, so one-digit and two-digit
                        // day numbers take equal widths.
                        Text(
                            day,
                            style = TypeScale.caption.copy(fontFeatureSettings = "tnum"),
                            color = tone,
                        )
                    }
                }
            }
        }
    }
}

/*
 * Private helpers that assign new values to Compose state holders for item drafts, a screen index
 * and sheet text, and move a month by one step through Temporary.
 */
private fun setTemporaryDraft(state: MutableState<ItemDraft>, draft: ItemDraft) {
    state.value = draft
}

private fun setScreenIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setItemSheetDraft(state: MutableState<ItemDraft>, draft: ItemDraft) {
    state.value = draft
}

private fun setItemSheetText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Offset -1 goes to rule.shiftMonth, and the result is only passed to onMonthChange, never stored
 * here.
 */
private fun shiftMonthBack(rule: Temporary, month: String, onMonthChange: (String) -> Unit) {
    onMonthChange(rule.shiftMonth(month, -1))
}

private fun shiftMonthForward(rule: Temporary, month: String, onMonthChange: (String) -> Unit) {
    onMonthChange(rule.shiftMonth(month, 1))
}

/** A nurse's request for the next roster: its card, and the reason asked before a rejection. */
@Composable
private fun RequestCard(temporary: Temporary, strings: Strings, item: TempItem, reload: () -> Unit) {
    val rejecting = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    NCard(startRule = Ink.warn) { requestCardContent(item, temporary, strings, scope, toaster, reload, rejecting, busy) }
    if (rejecting.value) ReasonDialog(
        strings = strings,
        title = strings.get(K.temporaryRejectTitle),
        label = strings.get(K.temporaryRejectHint),
        confirm = strings.get(K.temporaryRejectSend),
        body = strings.get(K.temporaryRejectBody),
        destructive = true,
        onDismiss = { rejecting.value = false },
    ) { reason ->
        rejecting.value = false
        rejectWithReason(scope, busy, temporary, item, toaster, reload, reason)
    }
}

/** The sheet over the item sheet: the ward's off-ward reasons, one of which a work day takes. */
@Composable
private fun ColumnScope.editContent(
    strings: Strings,
    view: TemporaryView,
    draftState: MutableState<ItemDraft>,
    temporary: Temporary,
    shown: MutableState<Boolean>,
) {
    Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s8)) {
        Text(strings.get(K.temporaryShiftOther), style = TypeScale.heading, color = Ink.primary)
        for (r in view.reasons) {
            Box(Modifier.fillMaxWidth().clickable {
                setItemSheetDraft(draftState, temporary.setReason(draftValue(draftState), r))
                setFlag(shown, false)
            }.padding(vertical = T.s3)) { ReasonLine(r) }
        }
    }
}

/** The days calendar of the item sheet: [dateText] is the month shown, [onPick] a day tapped. */
@Composable
private fun DaysCalendar(
    temporary: Temporary,
    view: TemporaryView,
    draft: ItemDraft,
    dateText: String,
    onDateText: (String) -> Unit,
    enabled: Boolean,
    onPick: (String) -> Unit,
) {
    NCard {
        daysCalendarCardContent(
            temporary, dateText, view,
            { if (it < 0) shiftMonthBack(temporary, dateText, onDateText) else shiftMonthForward(temporary, dateText, onDateText) },
            enabled, draft, onPick,
        )
    }
}

private fun setNurseMenuOpen(state: MutableState<Boolean>, value: Boolean) = setFlag(state, value)
private fun isNurseMenuOpen(state: MutableState<Boolean>) = flagValue(state)
private fun setReasonExpanded(state: MutableState<Boolean>, value: Boolean) = setFlag(state, value)
private fun setDeleteConfirm(state: MutableState<Boolean>, value: Boolean) = setFlag(state, value)
private fun dateTextOf(state: MutableState<String>) = stringValue(state)
private fun setDateText(state: MutableState<String>, value: String) = setItemSheetText(state, value)

/** The nurse button's face: the chosen nurse, or the prompt to choose one. */
@Composable
private fun buttonRow(strings: Strings, draftState: MutableState<ItemDraft>, row: androidx.compose.foundation.layout.RowScope) = with(row) {
    Text(draftValue(draftState).nurseName ?: strings.get(K.temporaryNurse), Modifier.weight(1f), style = TypeScale.label)
    Icon(NIcons.chevronDown, null, Modifier.size(18.dp))
}

private fun chooseNurse(temporary: Temporary, nurse: net.zalledor.shared.manager.TempNurse, menu: MutableState<Boolean>, draftState: MutableState<ItemDraft>) {
    setItemSheetDraft(draftState, temporary.setNurse(draftValue(draftState), nurse))
    setFlag(menu, false)
}

private fun selectKind(temporary: Temporary, view: TemporaryView, draftState: MutableState<ItemDraft>, kind: String) =
    setItemSheetDraft(draftState, temporary.setKind(view, draftValue(draftState), kind))

/** The leave-type chip opens the reasons; a shift is taken as it is. */
private fun selectShift(temporary: Temporary, reasons: MutableState<Boolean>, draftState: MutableState<ItemDraft>, code: String) {
    if (code == Temporary.OTHER) setFlag(reasons, true)
    setItemSheetDraft(draftState, temporary.setShift(draftValue(draftState), code))
}

private fun pickDate(temporary: Temporary, draftState: MutableState<ItemDraft>, iso: String) =
    setItemSheetDraft(draftState, temporary.onDay(draftValue(draftState), iso))

private fun editNote(temporary: Temporary, draftState: MutableState<ItemDraft>, note: String) =
    setItemSheetDraft(draftState, temporary.setNote(draftValue(draftState), note))

private fun saveItem(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    temporary: Temporary,
    dept: String,
    draftState: MutableState<ItemDraft>,
    toaster: Toaster,
    onDone: () -> Unit,
) {
    setFlag(busy, true)
    scope.launch { saveItemSheet(temporary, dept, draftState, toaster, onDone, busy) }
}
