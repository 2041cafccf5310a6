/*
 * Builds the scrolling body of the new-request screen and its submit button. NewRequestScreenBody
 * reads the current form context from formState and passes it, together with the screen's state
 * holders, to lazyContent, which fills a LazyColumn. The submit item picks its label from the
 * returned state, shows loading from the busy state and is disabled while the preview view is
 * blocked. A tap goes through submitRequest, which sets busy and then launches sendRequest in the
 * caller's coroutine scope with the same state holders.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.NIcons
import net.zalledor.design.NoteCard
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.pagePadding
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.PreviewView
import net.zalledor.shared.requests.RequestForm

/**
 * Adds one list item with a note card: the lock icon when locked is true, otherwise the info icon.
 */
internal fun LazyListScope.noteCardItem(text: String, locked: Boolean) {
    item { NoteCard(text, if (locked) NIcons.lock else NIcons.info) }
}


/**
 * The state holders are owned by the caller and passed through unchanged. The call below is
 * positional, and several parameters share the type MutableState<Map<String, String>>
 * (fieldErrors, modes, fileHints, versions). The compiler would not catch a swap, so the arguments
 * must follow submitRequest's parameter order, which differs from this one's.
 */
private fun LazyListScope.submitButtonItem(
    strings: Strings,
    scope: CoroutineScope,
    toaster: Toaster,
    onDone: () -> Unit,
    form: RequestForm,
    pair: Pair<*, *>,
    view: PreviewView,
    returned: MutableState<Returned?>,
    busy: MutableState<Boolean>,
    fieldErrors: MutableState<Map<String, String>>,
    attachments: MutableState<List<PickedAttachment>>,
    dates: MutableState<List<PickedDate>>,
    notes: MutableState<String>,
    contacts: MutableState<Contacts?>,
    modes: MutableState<Map<String, String>>,
    fileHints: MutableState<Map<String, String>>,
    versions: MutableState<Map<String, String>>,
    counters: MutableState<Map<String, Int>>,
    files: MutableState<Map<String, PickedAttachment?>>,
) {
    item {
        // Reading returned inside the item ties the label to that state, so it switches between
        // submit and resubmit when the state changes. Any non-null result from returnedOf counts
        // as a resubmit.
        val isResubmit = returnedOf(returned) != null
        PrimaryButton(
            text = strings[if (isResubmit) K.leaveResubmit else K.leaveSubmit],
            loading = isBusy(busy),
            onClick = { submitRequest(
                scope, busy, form, pair, fieldErrors, attachments, dates,
                notes, contacts, returned, modes, toaster, onDone,
                fileHints, versions, counters, files,
            ) },
            enabled = !view.blocked,
        )
    }
}


// Marks the form busy and sends it in the background.
private fun submitRequest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    form: RequestForm,
    pair: Pair<*, *>,
    fieldErrors: MutableState<Map<String, String>>,
    attachments: MutableState<List<PickedAttachment>>,
    dates: MutableState<List<PickedDate>>,
    notes: MutableState<String>,
    contacts: MutableState<Contacts?>,
    returned: MutableState<Returned?>,
    modes: MutableState<Map<String, String>>,
    toaster: Toaster,
    onDone: () -> Unit,
    fileHints: MutableState<Map<String, String>>,
    versions: MutableState<Map<String, String>>,
    counters: MutableState<Map<String, Int>>,
    files: MutableState<Map<String, PickedAttachment?>>,
) {
    // Busy is set before launching, so the button's loading state shows at once, before the
    // coroutine starts running.
    setBusy(busy, true)
    scope.launch {
        // Here busy is passed last and the order differs again. The same-typed map holders must
        // stay in sendRequest's parameter order.
        sendRequest(
            form, pair, fieldErrors, attachments, dates, notes, contacts,
            returned, modes, toaster, onDone,
            fileHints, versions, counters, files, busy,
        )
    }
}


/**
 * Keeps no state of its own: every holder comes from the caller and is only read or forwarded.
 * Padding is the outer inset applied to the list.
 */
@Composable
internal fun NewRequestScreenBody(
    strings: Strings,
    form: RequestForm,
    blocked: Boolean,
    lockedTooBig: Boolean,
    onCheckResult: (PickedFile) -> Unit,
    scope: CoroutineScope,
    toaster: Toaster,
    onDone: () -> Unit,
    pair: Pair<*, *>,
    formState: MutableState<FormContext?>,
    busyState: MutableState<Boolean>,
    errorsState: MutableState<Map<String, String>>,
    stepIndex: MutableIntState,
    datesState: MutableState<List<PickedDate>>,
    notesState: MutableState<String>,
    contactsState: MutableState<Contacts?>,
    modesState: MutableState<Map<String, String>>,
    filesState: MutableState<Map<String, PickedAttachment?>>,
    sizeState: MutableState<FileSize?>,
    sessionsState: MutableState<Map<String, String?>>,
    rejectedState: MutableState<List<Rejection>>,
    progressState: MutableState<Float?>,
    messagesState: MutableState<Map<String, String>>,
    dialogState: MutableState<DialogState?>,
    cursorState: MutableState<DatePickEditorState>,
    pickerState: MutableState<PickerState?>,
    pendingState: MutableIntState,
    scrollState: MutableState<ScrollState>,
    openEachState: MutableState<String?>,
    activeElement: MutableState<FocusElement?>,
    returnedState: MutableState<Returned?>,
    tabIndex: MutableState<String?>,
    scrolledState: MutableState<List<PickedFile>?>,
    expectedState: MutableState<List<PickedFile>?>,
    versionsState: MutableState<Map<String, String>>,
    padding: PaddingValues,
) {
    // The form context is read here, in composable scope, so a new value in formState recomposes
    // the body.
    val context = formContextOf(formState)
    // The caller's padding is applied as a modifier outside the list. Page padding is set as
    // content padding, so it scrolls with the items and the gaps between items are set by T.s4.
    LazyColumn(
        modifier = Modifier.padding(padding),
        contentPadding = pagePadding(horizontal = T.gutter, vertical = T.s4),
        verticalArrangement = Arrangement.spacedBy(T.s4),
    ) {
        // All arguments are positional, and many of them share a state type, so they must match
        // lazyContent's parameter order exactly.
        lazyContent(
            context, form, lockedTooBig, busyState, errorsState, stepIndex, strings, datesState, blocked,
            notesState, contactsState, modesState, filesState, sizeState, sessionsState, rejectedState,
            progressState, messagesState, dialogState, cursorState, onCheckResult, pickerState, pendingState,
            scrollState, openEachState, activeElement, returnedState, scope, toaster, onDone, pair,
            tabIndex, scrolledState, expectedState, versionsState,
        )
    }
}
