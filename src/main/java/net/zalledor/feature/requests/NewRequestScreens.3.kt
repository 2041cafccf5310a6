/*
 * Supports the new-request screens: it attaches a picked document after a size and name check,
 * handles navigating up with a confirmation for unsaved edits, applies the outcome of a send, and
 * draws the screen shown after a leave request is sent. Every handler takes the caller's Compose
 * state holders and writes to them instead of keeping its own state, so the composables that read
 * those holders recompose with the new values. The small read and set helpers only unwrap or
 * assign a single holder.
 */
package net.zalledor.feature.requests

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.datetime.LocalDate
import net.zalledor.design.EmptyState
import net.zalledor.design.NIcons
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Document
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.InRosterView
import net.zalledor.shared.requests.PreviewView
import net.zalledor.shared.requests.RequestForm
import net.zalledor.shared.requests.RequestKind
import net.zalledor.shared.requests.Returned
import net.zalledor.shared.requests.SendResult

/**
 * These wrappers only read `value` or write it. A read made during composition is still recorded
 * as a read of that state, so a later change recomposes the caller.
 */
fun readFormContext(state: MutableState<FormContext>): FormContext = state.value

private fun readTitle(state: MutableState<String>): String = state.value

private fun readBody(state: MutableState<String>): String = state.value

/**
 * `intValue` reads the primitive int held by a `MutableIntState` without boxing it.
 */
private fun readCount(state: MutableIntState): Int = state.intValue

fun readKind(state: MutableState<RequestKind>): RequestKind = state.value

fun readReturned(state: MutableState<Returned>): Returned = state.value

fun readReason(state: MutableState<String>): String = state.value

fun readFromDate(state: MutableState<LocalDate>): LocalDate = state.value

fun readToDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

fun readPickedName(state: MutableState<String>): String = state.value

fun readPickedLabel(state: MutableState<String>): String = state.value

fun readAttachment(state: MutableState<Document?>): Document? = state.value

fun readConfirmed(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmed(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readNote(state: MutableState<String?>): String? = state.value

private fun readOpenFlag(state: MutableState<Boolean>): Boolean = state.value

fun setOpenFlag(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readPreview(state: MutableState<PreviewView?>): PreviewView? = state.value

fun readSentTo(state: MutableState<String?>): String? = state.value

private fun readUploadName(state: MutableState<String?>): String? = state.value

private fun readSentId(state: MutableState<String>): String = state.value

private fun readRoster(state: MutableState<Load<InRosterView>>): Load<InRosterView> = state.value

private fun readRosterCount(state: MutableIntState): Int = state.intValue

private fun readSelectedDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun readAgreed(state: MutableState<Boolean>): Boolean = state.value

private fun setAgreed(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readSaving(state: MutableState<Boolean>): Boolean = state.value

private fun setSaving(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readPreviewOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setPreviewOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun readDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

/** Reads a picked document and attaches it, or shows why it could not be used. */
private fun onDocumentPicked(
  context: Context,
  strings: Strings,
  form: RequestForm,
  errorState: MutableState<String?>,
  attachmentState: MutableState<Document?>,
  uri: Uri?
) {
  // A null uri means no document came back from the picker, so nothing changes and any earlier
  // error stays visible.
  if (uri == null) return
  // If the content cannot be read, only a generic error is shown, and an attachment picked earlier
  // stays in place.
  val document = readDocument(context, uri) ?: run {
    setError(errorState, strings.get(K.errorGeneric))
    return
  }
  // `refuse` gets the document's name and byte length and returns a message when the file is not
  // acceptable. For example, a refused file leaves the current attachment untouched and shows only
  // that message.
  val refusal = form.refuse(document.name, document.bytes.size)
  if (refusal != null) {
    setError(errorState, refusal)
  } else {
    // The error is cleared only after an accepted attachment, so a successful pick hides the
    // message left by an earlier refusal.
    setAttachment(attachmentState, document)
    setError(errorState, null)
  }
}

/**
 * Navigate up: close an open preview first; if [dirty] and not [allowed], ask for confirmation;
 * otherwise call [onLeave].
 */
private fun handleLeave(
  dirty: Boolean,
  allowed: Boolean,
  onLeave: () -> Unit,
  previewState: MutableState<PreviewView?>,
  dialogState: MutableState<Boolean>
) {
  // The checks run in a fixed order. An open preview is closed first, so pressing back while
  // editing with a preview open only closes the preview and does not yet ask about unsaved
  // changes.
  if (readPreview(previewState) != null) {
    setPreview(previewState, null)
  } else if (dirty && !allowed) {
    setDialogOpen(dialogState, true)
  } else {
    onLeave()
  }
}

/**
 * Applies a `SendResult` to screen state: it shows every toast, puts the result's error in the
 * error holder (null clears it), and then decides whether to stay on the sent state or leave.
 */
fun handleDone(
  toaster: Toaster,
  onDone: () -> Unit,
  errorState: MutableState<String?>,
  pendingState: MutableState<String?>,
  previewState: MutableState<PreviewView?>,
  sentIdState: MutableState<String?>,
  result: SendResult
) {
  for (toast in result.toasts) toaster.show(toast)
  setError(errorState, result.error)
  // When an upload is still pending, the pending name is stored and the preview is closed, whether
  // or not the send counts as ok.
  if (result.uploadPendingFor != null) {
    setUploadPending(pendingState, result.uploadPendingFor)
    setPreview(previewState, null)
  }
  // The send must be ok before anything else happens. With a sent id, the id is stored so the sent
  // screen can show. With no id, `onDone` runs at once. A failed result calls neither.
  if (result.ok) if (result.sentId != null) setSentId(sentIdState, result.sentId) else onDone()
}

/** Post-submit state for a leave request. */
@Composable
fun leaveSentContent(
  strings: Strings,
  onDone: () -> Unit,
  onNavigate: (String) -> Unit,
  sentId: String,
  padding: PaddingValues
) {
  // Shown after a sent leave request. It offers two exits, and each one calls `onDone` before it
  // navigates.
  Column(
    modifier = Modifier.padding(padding).padding(T.gutter),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.CenterHorizontally
  ) {
    EmptyState(
      title = strings.get(K.leaveSentTitle),
      body = strings.get(K.leaveSentBody),
      true,
      icon = NIcons.check
    )
    // The detail route is built from `sentId`. For example, the id "42" gives "/leave/detail/42".
    PrimaryButton(strings.get(K.leaveViewRequest), false, onClick = {
      onDone()
      onNavigate("/leave/detail/$sentId")
    })
    Spacer(Modifier.height(T.s2))
    // Goes home instead. It clears the flow the same way through `onDone`.
    TonalButton(
      onClick = {
        onDone()
        onNavigate("/home")
      },
      modifier = Modifier.fillMaxWidth().height(T.hPrimary)
    ) { Text(strings.get(K.backHome)) }
  }
}
