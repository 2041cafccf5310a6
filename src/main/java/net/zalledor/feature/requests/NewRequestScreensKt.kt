/*
 * Builds the lazy-list items of the new-request form from state holders owned by the caller. The
 * list short-circuits in a fixed order. An error shows only a retry item. A missing form context
 * shows only a spinner. Otherwise items are added top to bottom: kind picker, leave, day, off-day
 * hint, shifts, for-others, comment, details, error line and submit. Which items appear is decided
 * from the state values read while the list is built. Child items get the same holders, so a
 * choice made in one item, such as a kind or a shift, changes which items are listed when the
 * content is rebuilt.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.EmptyState
import net.zalledor.design.ErrorLine
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.RequestForm
import net.zalledor.shared.requests.RequestKind

/** Items of the new-request form list. */
private fun LazyListScope.requestScreenItems(
    context: FormContext?,
    form: RequestForm,
    others: Boolean,
    errorMessage: MutableState<String?>,
    loading: MutableState<Boolean>,
    retryCount: MutableIntState,
    strings: Strings,
    rosterState: MutableState<Any?>,
    locked: Boolean,
    kindState: MutableState<RequestKind>,
    windowState: MutableState<Any?>,
    leaveState: MutableState<Any?>,
    fieldsState: MutableState<Any?>,
    selectedShift: MutableState<String?>,
    noteState: MutableState<Any?>,
    errorLineState: MutableState<String?>,
    leaveStartState: MutableState<Any?>,
    dateState: MutableState<Any?>,
    offDaysState: MutableState<Any?>,
    fieldState: MutableState<Any?>,
    end: (Any?) -> Unit,
    submitState: MutableState<Any?>,
    submitCount: MutableIntState,
    commentState: MutableState<Any?>,
    choiceState: MutableState<Any?>,
    dateTextState: MutableState<Any?>,
    busyState: MutableState<Any?>,
    scope: CoroutineScope,
    flash: Toaster,
    deleteMsg: () -> Unit,
    msg: Pair<*, *>,
    sentState: MutableState<Any?>,
    resultState: MutableState<Any?>,
    editingState: MutableState<Any?>,
    mockMessageState: MutableState<Any?>,
) {
    // error & retry
    if (errorMessage.value != null) {
        item {
            EmptyState(errorMessage.value!!, loading = loading.value) {
                // Retry only raises retryCount by one, for example from 2 to 3. This function does
                // not clear errorMessage itself.
                TonalButton(onClick = {
                    retryCount.intValue = retryCount.intValue + 1
                }) {
                    Text(strings.get(K.retry))
                }
            }
        }
        // Returning here keeps the form items from showing beside the error.
        return
    }
    // no form context yet
    val ctxLocal = context
    // Copying to a local val lets the null check smart-cast, so every later use sees a non-null
    // FormContext.
    if (ctxLocal == null) {
        item { CircularProgressIndicator() }
        // With no context, kinds and windows cannot be computed, so nothing but the spinner is
        // listed.
        return
    }
    val kindsList = form.kinds(ctxLocal)
    // more than one kind to choose from
    if (rosterState.value == null && kindsList.size > 1) {
        // The picker appears only while rosterState is null and at least two kinds exist. A single
        // kind such as Leave alone gets no picker.
        item {
            KindPickerItem(
                kindsList, locked, form, kindState, windowState, leaveState,
                fieldsState, selectedShift, noteState, errorLineState,
            )
        }
    }
    // leave kind only
    if (kindState.value == RequestKind.Leave) {
        item {
            LeaveItem(
                ctxLocal, strings, locked, form, leaveStartState,
                fieldsState, windowState, leaveState, dateState,
            )
        }
    }
    // The day item is listed for every kind.
    item {
        DayItem(
            strings, form, ctxLocal, locked,
            offDaysState, windowState, leaveState, kindState,
            noteState, fieldState,
        )
    }
    // day-off hint and remaining off days
    if (kindState.value == RequestKind.Off && !others) {
        // The hint always shows for Off when others is false. The remaining count is added only
        // when both offDaysLeft and offDaysMax are non-null; for example, 3 and 8 are filled into
        // the K.nextRosterOffLeft template as left and max.
        item {
            Text(strings.get(K.dayOffRequestHint), color = Ink.secondary, style = TypeScale.caption)
            val off = ctxLocal.window
            if (off?.offDaysLeft != null && off.offDaysMax != null) {
                LtrText(
                    strings.fill(
                        K.nextRosterOffLeft,
                        "left" to off.offDaysLeft!!,
                        "max" to off.offDaysMax!!,
                    ),
                    TypeScale.caption,
                    Ink.secondary,
                )
            }
        }
    }
    // shifts
    if (kindState.value == RequestKind.Duty || kindState.value == RequestKind.Avoid) {
        // For Duty or Avoid with a null window, no shift card is shown.
        if (ctxLocal.window != null) {
            item {
                NCard {
                    // A HairLine goes before every row but the first, so three shifts get two
                    // separators.
                    ctxLocal.window!!.shifts.forEachIndexed { i, s ->
                        if (i > 0) HairLine()
                        // Tapping a row replaces selectedShift with that shift's id, so at most
                        // one shift is marked. Taps are ignored while locked.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp)
                                .clickable(enabled = !locked) { selectedShift.value = s.id },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            ShiftChip(s.id)
                            Spacer(Modifier.width(T.s3))
                            Column(Modifier.weight(1f)) {
                                Text(s.label, color = Ink.primary, style = TypeScale.label)
                                // The time is looked up by shift id, and a shift with no entry
                                // simply shows no time line.
                                val time = ctxLocal.window!!.shiftTimes[s.id]
                                if (time != null) LtrText(time, TypeScale.caption, Ink.secondary)
                            }
                            // The check icon marks the row whose id equals selectedShift.
                            if (selectedShift.value == s.id) {
                                Icon(NIcons.check, null, tint = Ink.accent)
                            }
                        }
                    }
                }
            }
        }
    }
    // Acting for others also needs a non-null window and either the Off kind or an already chosen
    // shift.
    if (others && windowState.value != null &&
        (kindState.value == RequestKind.Off || selectedShift.value != null)
    ) {
        item { ForOthersItem(strings, end, submitState, submitCount) }
    }
    item { CommentItem(locked, commentState, strings) }
    item {
        DetailsItem(
            form, ctxLocal, strings, kindState, fieldsState,
            windowState, leaveState, dateState, choiceState, dateTextState,
            busyState,
        )
    }
    // Reading the value once lets the null check and the displayed text use the same string.
    val err = errorLineState.value
    if (err != null) item { ErrorLine(err) }
    // Submit is always the last item. It receives nearly every holder because it reads the chosen
    // kind, shift, dates and comment, and writes the busy, sent, result and error-line states.
    item {
        SubmitItem(
            others, form, locked, strings, scope, flash, deleteMsg,
            ctxLocal, msg, windowState, kindState, selectedShift,
            leaveState, fieldsState, submitState, sentState, resultState,
            dateState, busyState, errorLineState, editingState,
            mockMessageState, commentState,
        )
    }
}
