/*
 * Sends a leave request from the current form state in one submitLeave call, then passes the
 * outcome to done and clears the busy flag. The context, type id and both dates must already be
 * set, because they are read with non-null assertions.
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
import net.zalledor.shared.requests.Returned

/** Submits the previewed leave request and clears the busy flag when done. */
@Suppress("LongParameterList")
internal suspend fun submitLeaveRequest(form: RequestForm, assignment: Pair<String, LocalDate>?, ctxState: MutableState<FormContext?>, typeIdState: MutableState<String?>, fromState: MutableState<LocalDate?>, toState: MutableState<LocalDate?>, noteState: MutableState<String>, returnedState: MutableState<Returned?>, documentState: MutableState<Document?>, toast: Toaster, onBack: () -> Unit, errorState: MutableState<String?>, pendingState: MutableState<String?>, previewState: MutableState<PreviewView?>, sentIdState: MutableState<String?>, busyState: MutableState<Boolean>) {
    val context = ctxState.value!!
    // The returned id is sent only when a returned request is held, otherwise null. The last flag
    // is true only when the chosen type's rule has first set to true, so an unknown type id gives
    // false.
    val result = form.submitLeave(
        typeIdState.value!!,
        fromState.value!!,
        toState.value!!,
        noteState.value,
        returnedState.value?.id,
        assignment,
        documentState.value,
        context.documentRules[typeIdState.value]?.first == true,
    )
    // Uses the same done call as the new-request path, so both submit routes report their results
    // the same way.
    done(toast, onBack, errorState, pendingState, previewState, sentIdState, result)
    busyState.value = false
}
