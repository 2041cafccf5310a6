/*
 * Lets a manager add, edit and remove temporary duties and off-ward blocks, and review off-ward
 * activity per day. The screen reads three state flows from the Temporary view model and shows one
 * of two tabs. Any add or edit starts by asking the view model for an ItemDraft; a non-null draft
 * opens ItemSheet. The sheet never changes the draft in place: each control passes the current
 * draft to a Temporary method and keeps the draft it returns. Saving runs in a coroutine and
 * closes the sheet only when the view model reports success.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import net.zalledor.design.ChoiceRow
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.Ink
import net.zalledor.design.LocalNtColors
import net.zalledor.design.LocalStrings
import net.zalledor.design.LocalToaster
import net.zalledor.design.NBSize
import net.zalledor.design.NBVariant
import net.zalledor.design.NButton
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.ScreenHeader
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.OffWardReason
import net.zalledor.shared.manager.Temporary
import net.zalledor.shared.manager.TemporaryView

@Composable
fun TemporaryScreen(
    onBack: () -> Unit,
    vm: Temporary = viewModel(),
) {
    // Drives the temporary tab's list, the nurse picker and the sheet's choice rows; each new
    // emission recomposes the screen.
    val view by vm.view.collectAsState()
    // Feeds the tab bar's count and the per-day audit cards on the off-ward tab.
    val offWard by vm.offWardView.collectAsState()
    val calendar by vm.calendar.collectAsState()
    val strings = LocalStrings.current
    val toaster = LocalToaster.current
    val c = LocalNtColors.current
    // Both activeTab and draft are remembered only while the screen is in composition, so leaving
    // it resets to the TEMPORARY tab with the sheet closed.
    var activeTab by remember { mutableStateOf(TempTab.TEMPORARY) }
    // The add/edit sheet's working draft; null means the sheet is closed.
    var draft by remember { mutableStateOf<ItemDraft?>(null) }
    Scaffold { pad ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(pad)
                .padding(horizontal = T.s5),
        ) {
            ScreenHeader(onBack = onBack, title = strings.get(K.temporaryTitle))
            // The lambda writes the picked tab back into activeTab, and that switches both the add
            // button's label and the body below.
            TabBar(activeTab, offWard.activeCount) { activeTab = it }
            Spacer(Modifier.height(T.s4))
            // One button adds whatever the active tab manages: a temporary
            // duty, or an off-ward block that carries its nurse and reason.
            NButton(
                strings.get(
                    if (activeTab == TempTab.OFF_WARD) K.addOffWard
                    else K.temporaryAddAction
                ),
                variant = NBVariant.AccentSoft, size = NBSize.Md, fillWidth = true,
                leadingIcon = NIcons.add,
                onClick = { draft = vm.startNewItem() },
            )
            Spacer(Modifier.height(T.s5))
            if (activeTab == TempTab.TEMPORARY) {
                // An empty list shows help text and a second add button; it calls the same
                // vm.startNewItem() as the top button.
                if (view.items.isEmpty()) {
                    // One act instead of a blank page.
                    Spacer(Modifier.height(T.s10))
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(strings.get(K.temporaryHelp), color = c.muted)
                        Spacer(Modifier.height(T.s3))
                        NButton(
                            strings.get(K.temporaryAddAction), NBVariant.AccentSoft,
                            leadingIcon = NIcons.add,
                            onClick = { draft = vm.startNewItem() },
                        )
                    }
                } else {
                    LazyColumn {
                        // This header item is always emitted but draws the done caption only when
                        // view.done has entries, so the list always starts with one slot.
                        item {
                            if (view.done.isNotEmpty()) {
                                Text(
                                    strings.get(K.temporaryDone).uppercase(),
                                    color = c.muted,
                                    style = TypeScale.title,
                                    modifier = Modifier.padding(
                                        top = T.s4, bottom = T.s2,
                                    ),
                                )
                            }
                        }
                        // Rows are keyed by nurseUid followed directly by date, so each pair must
                        // be unique within view.items for the lazy list to keep per-row state.
                        items(view.items, key = { it.nurseUid + it.date }) { item ->
                            val entry = remember(view.nurses, item.nurseUid) {
                                // The lookup is remembered against view.nurses and the uid, so it
                                // reruns only when either changes; entry is null when the uid has
                                // no nurse in the list.
                                view.nurses.find { it.uid == item.nurseUid }
                            }
                            // An item counts as done when its nurse's name is in view.done, or its
                            // bare uid when no nurse matched. Removal shows its toast right after
                            // vm.remove returns.
                            ItemRow(
                                item = item,
                                done = (entry?.name ?: item.nurseUid) in view.done,
                                entry = entry,
                                strings = strings,
                                onClick = { draft = vm.startEditItem(item) },
                                onRemove = {
                                    vm.remove(item)
                                    toaster.show(
                                        strings.get(K.temporaryRemoved))
                                },
                            )
                        }
                    }
                }
            } else {
                // Off ward is managed above; what remains here is audit.
                Text(
                    strings.get(K.offWardHelp),
                    color = c.muted,
                    style = TypeScale.caption,
                )
                Spacer(Modifier.height(T.s3))
                // Puts the two export buttons at the end of the row, above the day cards.
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    val me = vm.planCtx.uid
                    // Starts the CSV export; the PDF export beside it is wired the same way.
                    NButton(
                        strings.get(K.shareSpreadsheetAction), NBVariant.Outline,
                        leadingIcon = NIcons.download, onClick = { vm.exportCsv() },
                    )
                    Spacer(Modifier.width(T.s2))
                    NButton(
                        strings.get(K.rosterHubActionPdf), NBVariant.Outline,
                        leadingIcon = NIcons.document, onClick = { vm.exportPdf() },
                    )
                }
                Spacer(Modifier.height(T.s3))
                // One card per entry in offWard.days, keyed by row.day, so day strings must be
                // unique in that list.
                LazyColumn {
                    items(offWard.days, key = { it.day }) { row ->
                        NCard(Modifier.padding(bottom = T.s2)) {
                            Column(Modifier.padding(T.s3)) {
                                Text(row.day, color = c.ink, style = TypeScale.title)
                                Spacer(Modifier.height(T.s1))
                                // The same row is drawn twice with opposite filters: first the
                                // entries whose nurseUid matches planCtx.uid, then all the others.
                                // Together the two lines cover every entry once.
                                OffWardActivityLine(
                                    row,
                                    filter = { it.nurseUid == vm.planCtx.uid },
                                    strings.get(K.offWardEntries),
                                )
                                OffWardActivityLine(
                                    row,
                                    filter = { it.nurseUid != vm.planCtx.uid },
                                    strings.get(K.offWardEntries),
                                )
                                Spacer(Modifier.height(T.s1))
                                // Shows the lowercased label and the count, for example "<label>:
                                // 3". Any count above zero uses accentDeep, and zero is muted.
                                Text(
                                    strings.get(K.allocationUnallocated)
                                        .lowercase() + ": " + row.openSlots.toString(),
                                    color = if (row.openSlots > 0) c.accentDeep else c.muted,
                                    style = TypeScale.caption,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // The sheet exists exactly while draft is non-null; both dismissal and a successful save set
    // it back to null, which removes the sheet.
    draft?.let { d ->
        ItemSheet(
            t = vm,
            view = view,
            initial = d,
            uid = vm.planCtx.uid,
            onDismiss = { draft = null },
            onDone = { draft = null },
        )
    }
}

/**
 * Edits a local copy of the draft through a nurse menu, kind and shift rows, a day calendar and a
 * note field. Save and confirm both call Temporary.save. While a save is running, the saving flag
 * disables the buttons and calendar. Picking the OTHER shift stacks a second sheet for choosing an
 * off-ward reason, and a confirm dialog can stack on top as well.
 */
@Composable
private fun ItemSheet(
    t: Temporary,
    view: TemporaryView,
    initial: ItemDraft,
    uid: String,
    onDismiss: () -> Unit,
    onDone: () -> Unit,
) {
    val strings = LocalStrings.current
    val toaster = LocalToaster.current
    val scope = rememberCoroutineScope()
    // Remembered without a key, so initial is read only on first composition; a new initial does
    // not reach d while the sheet stays composed. month starts from initial.month and then moves
    // on its own, apart from the draft.
    var d by remember { mutableStateOf(initial) }
    var month by remember { mutableStateOf(initial.month) }
    // saving covers the save button, confirm button and calendar only; the nurse menu, choice rows
    // and note field stay editable during a save.
    var saving by remember { mutableStateOf(false) }
    // The off-ward reason sheet; picking the "OTHER" shift opens it.
    var offWardOpen by remember { mutableStateOf(false) }
    var confirmOpen by remember { mutableStateOf(false) }
    var nursePickerOpen by remember { mutableStateOf(false) }

    NSheet(onDismiss = onDismiss) {
        Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s8)) {
            Box {
                // Shows the chosen nurse's name, or the hint while d.nurseName is null.
                TonalButton(onClick = { nursePickerOpen = true }, modifier = Modifier.fillMaxWidth()) {
                    Text(
                        d.nurseName ?: strings.get(K.temporaryNurseHint),
                        Modifier.weight(1f),
                        style = TypeScale.label,
                    )
                    Icon(NIcons.chevronDown, null, Modifier.size(18.dp))
                }
                // Choosing a nurse closes the menu first, then replaces d with the draft returned
                // by setNurse.
                DropdownMenu(expanded = nursePickerOpen, onDismissRequest = { nursePickerOpen = false }) {
                    for (nurse in view.nurses) {
                        DropdownMenuItem(
                            text = { Text(nurse.name) },
                            onClick = {
                                nursePickerOpen = false
                                d = t.setNurse(d, nurse)
                            },
                        )
                    }
                }
            }
            Spacer(Modifier.height(T.s3))
            // setKind also receives the view, unlike the other setters, and its result replaces d.
            ChoiceRow(view.kinds, d.kind, onPick = { d = t.setKind(view, d, it) })
            Spacer(Modifier.height(T.s3))
            ChoiceRow(
                view.shifts, d.shiftCode,
                onPick = { c ->
                    if (c == "OTHER") {
                        // OTHER does not go through setShift; it only opens the reason sheet, so d
                        // is unchanged until a reason is picked there.
                        offWardOpen = true
                    } else {
                        d = t.setShift(d, c)
                    }
                },
            )
            Spacer(Modifier.height(T.s3))
            // The arrows only change which month is shown. A day tap goes through t.onDay, and the
            // draft it returns replaces d.
            DaysCalendar(
                t, view, d, month,
                onMonth = { month = it },
                enabled = !saving,
                onDay = { d = t.onDay(d, it) },
            )
            Spacer(Modifier.height(T.s3))
            // Every keystroke goes through setNote, so the field shows whatever text the returned
            // draft holds.
            OutlinedTextField(
                value = d.note,
                onValueChange = { d = t.setNote(d, it) },
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(T.s4))
            // saving is set before the coroutine starts. If save returns false, the sheet stays
            // open with d intact and the controls enabled again.
            NButton(
                strings.get(K.save), NBVariant.Accent, fillWidth = true,
                enabled = !saving,
                onClick = {
                    saving = true
                    scope.launch {
                        // onDone only clears the parent's draft, and no suspension follows it, so
                        // the next line still resets saving before the sheet leaves composition.
                        if (t.save(d, uid, toaster)) onDone()
                        saving = false
                    }
                },
            )
            Spacer(Modifier.height(T.s2))
            // This button does not save directly; it opens ConfirmDialog, which runs its own save.
            NButton(
                strings.get(K.temporaryConfirmAction), NBVariant.Outline, fillWidth = true,
                enabled = !saving,
                onClick = { confirmOpen = true },
            )
        }
    }

    // Drawn after the item sheet, so it appears over it. Dismissing it only closes it and leaves d
    // as it was.
    if (offWardOpen) {
        NSheet(onDismiss = { offWardOpen = false }) {
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = T.s5)
                    .padding(bottom = T.s8),
            ) {
                Text(strings.get(K.temporaryOffWardTitle), color = Ink.primary, style = TypeScale.heading)
                Spacer(Modifier.height(T.s1))
                Text(strings.get(K.temporaryOffWardHint), color = Ink.secondary, style = TypeScale.caption)
                Spacer(Modifier.height(T.s4))
                // Each reason card closes the sheet and stores the draft from setReason, which is
                // the only path that applies the OTHER choice.
                for (r in view.reasons) {
                    NCard(
                        Modifier.padding(bottom = T.s2),
                        onClick = {
                            offWardOpen = false
                            d = t.setReason(d, r)
                        },
                    ) {
                        ReasonLine(r)
                    }
                }
            }
        }
    }

    if (confirmOpen) {
        // Confirming closes the dialog before saving, so it cannot be tapped again. This path
        // calls save with only the draft and toaster, with the same done and saving handling as
        // the save button.
        ConfirmDialog(
            message = strings.get(K.temporaryConfirmMessage),
            onConfirm = {
                confirmOpen = false
                saving = true
                scope.launch {
                    if (t.save(d, toaster)) onDone()
                    saving = false
                }
            },
            onDismiss = { confirmOpen = false },
            confirmLabel = strings.get(K.save), confirmVariant = NBVariant.Accent,
        )
    }
}

/**
 * Draws a month header with back and forward arrows, then one row per week from t.weeksOf. Days in
 * d.days use primary ink and the rest secondary. When enabled is false, the arrows and day cells
 * ignore taps.
 */
@Composable
private fun DaysCalendar(
    t: Temporary,
    v: TemporaryView,
    d: ItemDraft,
    month: String,
    onMonth: (String) -> Unit,
    enabled: Boolean,
    onDay: (String) -> Unit,
) {
    NCard {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Steps one month back through shiftMonth with -1, and the arrow at the other end uses
            // +1; the resulting string comes back through onMonth.
            Icon(
                NIcons.chevronLeft, null,
                Modifier.size(18.dp).clickable(enabled) { onMonth(t.shiftMonth(month, -1)) },
            )
            Text(
                month, Modifier.weight(1f),
                color = Ink.primary, style = TypeScale.label, textAlign = TextAlign.Center,
            )
            Icon(
                NIcons.chevronRight, null,
                Modifier.size(18.dp).clickable(enabled) { onMonth(t.shiftMonth(month, 1)) },
            )
        }
        Spacer(Modifier.height(T.s2))
        // Every day cell has weight 1f, so the cells share the row evenly: a seven-day week gives
        // each a seventh of the width, and a shorter week gives wider cells.
        for (week in t.weeksOf(v, month)) {
            Row(Modifier.fillMaxWidth()) {
                for (day in week) {
                    // Only the last two characters of the day string are shown, so a day ending in
                    // 07 displays as 07.
                    Text(
                        day.takeLast(2),
                        Modifier
                            .weight(1f)
                            .clickable(enabled) { onDay(day) }
                            .padding(vertical = T.s2),
                        color = if (day in d.days) Ink.primary else Ink.secondary,
                        style = TypeScale.label,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }
    }
}
