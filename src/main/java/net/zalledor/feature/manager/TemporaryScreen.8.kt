/*
 * Builds the scrollable sheet used to create or edit one temporary item, drawing from a single
 * draft snapshot and sending every user action to helpers along with the MutableState holders they
 * need. The draft's editing field picks the mode: an edited item shows its nurse as fixed text and
 * offers delete, while a new item gets a nurse dropdown filled from the view. The sections run
 * nurse, kind, an optional shift and reason, dates, note, then save. The busy flag disables date
 * picking and delete, and it puts the save button into its loading state.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.PrimaryButton
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.Temporary
import net.zalledor.shared.manager.TemporaryView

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
    val draft = draftOf(draftState)
    val busy = isBusy(busyState)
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
