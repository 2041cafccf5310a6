/*
 * Picks which request-form call a submit tap makes, based on the filed flag and the selected kind,
 * and reads every input from Compose MutableState holders. A filed request retries its upload
 * under the pending id, a non-leave kind goes to sendRoster, and a leave kind only builds a
 * preview. The first two hand their result to done, while the preview path writes the preview and
 * error pair itself. Every path ends by setting the busy flag to false.
 */
package net.zalledor.feature.requests

import androidx.compose.runtime.MutableState
import kotlinx.datetime.LocalDate
import kotlin.Pair
import net.zalledor.design.Toaster
import net.zalledor.shared.requests.Document
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.PreviewView
import net.zalledor.shared.requests.RequestForm
import net.zalledor.shared.requests.RequestKind

/**
 * Runs the form's submit action: retries the upload of an already filed
 * request, sends a non-leave request directly, or builds the preview for a
 * leave request. Clears the busy flag when done.
 */
@Suppress("LongParameterList")
internal suspend fun submitNewRequest(
    filed: Boolean,
    form: RequestForm,
    context: FormContext,
    assignment: Pair<String, LocalDate>?,
    pendingState: MutableState<String?>,
    documentState: MutableState<Document?>,
    kindState: MutableState<RequestKind>,
    typeIdState: MutableState<String?>,
    medicalState: MutableState<Boolean>,
    toast: Toaster,
    onBack: () -> Unit,
    errorState: MutableState<String?>,
    previewState: MutableState<PreviewView?>,
    sentIdState: MutableState<String?>,
    fromState: MutableState<LocalDate?>,
    toState: MutableState<LocalDate?>,
    noteState: MutableState<String>,
    shiftState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    if (filed) { // already filed: retry the upload
        val pendingId = pendingState.value!! // filed ⇒ pending ≠ null
        // The third argument is true for every kind except Leave. For Leave, the fourth argument
        // reads the first value of the document rule for the selected type, so a type with no rule
        // gives false; other kinds use the medical checkbox.
        val result = form.retryUpload(
            pendingId,
            documentState.value,
            kindState.value != RequestKind.Leave,
            if (kindState.value == RequestKind.Leave) context.documentRules[typeIdState.value]?.first == true else medicalState.value,
        )
        // Passes the result to done along with the toast, back navigation and the states done
        // receives.
        done(toast, onBack, errorState, pendingState, previewState, sentIdState, result)
        busyState.value = false
        // Returning here keeps a retry from also sending or previewing a second time.
        return
    }
    if (kindState.value != RequestKind.Leave) { // non-leave: send directly
        val result = form.sendRoster(
            kindState.value,
            fromState.value,
            toState.value,
            shiftState.value,
            noteState.value,
            documentState.value,
            medicalState.value,
        )
        done(toast, onBack, errorState, pendingState, previewState, sentIdState, result)
        busyState.value = false
    } else { // leave: build the preview first
        // Only whether a document is attached is passed here, not the document itself, and the
        // assignment is forwarded unchanged.
        val previewResult = form.preview(
            typeIdState.value,
            fromState.value,
            toState.value,
            noteState.value,
            documentState.value != null,
            assignment,
        )
        // Preview and error both come from the returned pair, so a new preview replaces any
        // earlier error. Done is not called, which leaves the pending and sent ids untouched.
        previewState.value = previewResult.first; errorState.value = previewResult.second; busyState.value = false
    }
}
