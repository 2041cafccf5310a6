/*
 * Builds the new-request bottom sheet from a RequestForm and turns a picked content URI into a
 * Document. The sheet maps each present form entry's id to a route and an icon, and hands that
 * route to onOpen. readDocument is a separate private helper: it resolves a display name first,
 * then reads the whole stream into memory. The new-request screen and the parts it is built from
 * follow, each part under its own note.
 */
package net.zalledor.feature.requests

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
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
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.plus
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.ErrorLine
import net.zalledor.design.Eyebrow
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.design.NoteCard
import net.zalledor.design.PrimaryButton
import net.zalledor.design.Segmented
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.StepButton
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.pagePadding
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Choice
import net.zalledor.shared.requests.Document
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.InRosterView
import net.zalledor.shared.requests.PreviewView
import net.zalledor.shared.requests.RequestForm
import net.zalledor.shared.requests.RequestKind
import net.zalledor.shared.requests.Returned
import net.zalledor.shared.requests.SendResult
import net.zalledor.shared.requests.Tone
import net.zalledor.shared.schedule.ScheduleFeed
import org.koin.compose.viewmodel.koinViewModel

/** "New request" menu: one row per request kind the form offers. Tapping a row
 *  dismisses the sheet and opens that kind's route; "swap" goes to the Schedule
 *  tab's swap picker. */
@Composable
fun NewRequestSheet(
    form: RequestForm,
    onDismiss: () -> Unit,
    onOpen: (String) -> Unit,
) {
    NSheet(onDismiss = onDismiss) {
        Column(modifier = Modifier.padding(horizontal = T.gutter).padding(bottom = T.s8)) {
            // listOfNotNull drops absent entries, so the sheet shows zero to three rows in a fixed
            // order (leave, swap, availability); a form with none of them gives an empty sheet.
            listOfNotNull(form.sheetLeave, form.sheetSwap, form.sheetAvailability).forEach {
                // Ids other than "swap" are used directly as routes, so "/availability" opens that
                // path unchanged.
                val route = when (it.id) {
                    "swap" -> "/schedule?pick=swap"
                    else -> it.id
                }
                // The clip comes before clickable and padding comes after it, so the ripple keeps
                // the rounded shape and the vertical padding is part of the tap target.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 64.dp)
                        .clip(RoundedCornerShape(T.rSm))
                        .clickable { onDismiss(); onOpen(route) }
                        .padding(vertical = T.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Matching is on the raw id, so availability is recognised only when its id is
                    // exactly "/availability"; any other id gets the calendar icon.
                    val icon = when (it.id) {
                        "swap" -> NIcons.swap
                        "/availability" -> NIcons.checkCircle
                        else -> NIcons.calendar
                    }
                    Icon(icon, null, tint = Ink.accent)
                    Spacer(Modifier.width(T.s4))
                    Column {
                        Text(it.label, style = TypeScale.label, color = Ink.primary)
                        // The caption line appears only when sub is non-null.
                        it.sub?.let { sub -> Text(sub, style = TypeScale.caption, color = Ink.secondary) }
                    }
                }
            }
        }
    }
}

/** Reads a content-resolver picked file into a `Document` (name + bytes), or
 *  null if the picker returned something we could not open. */
private fun Context.readDocument(uri: Uri): Document? = try {
    val resolver = contentResolver
    // The name falls back in order: the display-name column, then the URI's last path segment,
    // then "document". A cursor with no rows also falls through.
    val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
        if (it.moveToFirst()) it.getString(0) else null
    } ?: uri.lastPathSegment ?: "document"
    // A null stream gives null, and any exception from query or read is caught above and also
    // gives null.
    resolver.openInputStream(uri)?.use { stream -> stream.readBytes() }?.let { Document(name, it) }
} catch (_: Throwable) { null }

/*
 * Builds the new-request screen for leave and next-roster requests (a day off, a shift to work or
 * a shift to avoid). NewRequestScreen keeps all form input in remembered state. One effect
 * loads the form context and, on the first load only, restores a sent-back request; further
 * effects derive the span line and the in-roster impact from the chosen days. Each composition
 * shows exactly one view: the sent confirmation once sent is set, the preview once preview is set,
 * and otherwise the editing form. Back and close both go through leave(), which asks before
 * unsaved input is dropped.
 */
/**
 * initialKind seeds the kind through form.kindOf, and initialType is matched against the loaded
 * idByCode map once the context arrives. initialDate seeds both the start and the end day, so a
 * prefilled request starts as a single day. onOpen takes a route string; here it opens the
 * sent leave's detail, home, or a swap the in-roster check suggests.
 */
@Composable
fun NewRequestScreen(
    form: RequestForm,
    s: Strings,
    initialKind: String?,
    initialType: String?,
    initialDate: String?,
    /** Paired with the day parsed from [initialDate]; left unpaired when that day does not parse. */
    assignmentId: String?,
    /** A sent-back request; the form loads it for editing. */
    returnedId: String?,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // The platform context, used only to read a picked file into a Document; it is separate from
    // ctx, the loaded form context.
    val androidContext = LocalContext.current
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // Stays null until a load succeeds; while it is null the editing view shows the spinner or the
    // error plate instead of the form.
    val ctx = remember { mutableStateOf<FormContext?>(null) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val loadRef = remember { mutableStateOf<String?>(null) }
    // The load effect is keyed on this counter, so each increment from the error plate's retry
    // runs the load again.
    val loadTrigger = remember { mutableIntStateOf(0) }
    // Starts from initialKind, and is forced to Leave by a load without a window.
    val kind = remember { mutableStateOf(form.kindOf(initialKind)) }
    /** The request being edited after it was sent back; null when this is a fresh one. */
    val returned = remember { mutableStateOf<Returned?>(null) }
    // Filled from a restored sent-back request, or from initialType's code when nothing was
    // restored; otherwise it waits for the dropdown.
    val typeId = remember { mutableStateOf<String?>(null) }
    // This and the next line both parse initialDate, so the start and end begin on the same day,
    // or both stay null.
    val from = remember { mutableStateOf(Format.parseDay(initialDate)) }
    val to = remember { mutableStateOf(Format.parseDay(initialDate)) }
    // True while the calendar waits for the end day of a range.
    val picking = remember { mutableStateOf(false) }
    // The shift code of a duty or avoid request; the impact effect needs it for any kind other
    // than Off.
    val shift = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    val attachment = remember { mutableStateOf<Document?>(null) }
    val submitting = remember { mutableStateOf(false) }
    val showSheet = remember { mutableStateOf(false) }
    // While set, the whole screen renders the preview view in place of the form; back, close and
    // the edit action all clear it.
    val preview = remember { mutableStateOf<PreviewView?>(null) }
    // Any non-null value marks the input as filed, so leave() goes straight back instead of asking
    // to discard; it holds the id of a sent request whose document still waits to upload.
    val discard = remember { mutableStateOf<String?>(null) }
    // The send's failure line, and the medical flag of a next-roster request's document.
    val error = remember { mutableStateOf<String?>(null) }
    val medical = remember { mutableStateOf(false) }
    // The server id of a sent request; once it is set, the screen shows only the confirmation,
    // with this id as the headline.
    val sent = remember { mutableStateOf<String?>(null) }
    /** The span summary for a leave request with both days set. */
    val span = remember { mutableStateOf<String?>(null) }
    /** The in-roster view for the chosen day, loaded only when that day falls in the roster. */
    val impact = remember { mutableStateOf<Load<InRosterView>?>(null) }
    val impactKey = remember { mutableIntStateOf(0) }
    // Derived once from the start day, or from form.firstDay() when there is no start day. A start
    // day on the 17th opens the picker on the 1st of that same month.
    val visibleMonth = remember {
        val day = from.value ?: form.firstDay()
        mutableStateOf(LocalDate(day.year, day.month, 1))
    }
    val actionsSheet = remember { mutableStateOf(false) }
    val documentSheet = remember { mutableStateOf(false) }
    // Shows the discard dialog; confirming goes back, and dismissing keeps editing.
    var confirmDiscard by remember { mutableStateOf(false) }

    // An assignment id counts only together with a day that parses.
    val assignment = assignmentId?.let { unit -> Format.parseDay(initialDate)?.let { unit to it } }

    // Loads the form context, and a sent-back request once; runs again on each retry.
    LaunchedEffect(loadTrigger.intValue) {
        try {
            // The form context loads first; if this throws, nothing below runs and the error plate
            // shows.
            val loaded = form.load()
            // The returned-is-null guard makes a retry neither fetch the sent-back request again
            // nor overwrite edits made after it was restored.
            if (returnedId != null && returned.value == null) {
                val request = form.returned(returnedId)
                returned.value = request
                typeId.value = request.typeId
                from.value = request.from
                to.value = request.to
                note.value = request.note
            }
            // Set only after a sent-back request has been copied in, so a failure in form.returned
            // also leaves ctx null and shows the error plate.
            ctx.value = loaded
            loadError.value = null
            // A context without a window allows only Leave, overriding whatever initialKind chose.
            if (loaded.window == null) kind.value = RequestKind.Leave
            // Looked up by code; an unknown code leaves the type unpicked.
            if (typeId.value == null && initialType != null) {
                typeId.value = loaded.idByCode[initialType]
            }
        } catch (c: CancellationException) {
            // Rethrown so that cancellation, for example when leaving the screen or on a new
            // trigger value, ends the load instead of being shown as a load error.
            throw c
        } catch (e: Throwable) {
            // The message and the reference both come from the same throwable; the reference is
            // shown on the error plate with its retry.
            loadError.value = failureText(e, s)
            loadRef.value = failureReference(e, s)
        }
    }
    // The span line only applies to leave with both days picked.
    LaunchedEffect(from.value, to.value, kind.value) {
        span.value = if (kind.value == RequestKind.Leave && from.value != null && to.value != null) {
            form.spanLine(from.value!!, to.value!!)
        } else {
            null
        }
    }

    val context = ctx.value
    // Only asked once the form context has loaded.
    val inRoster = context != null && form.inRoster(kind.value, context, from.value, to.value)
    // Clears the old view first, so a stale impact never shows while the new one loads. A load
    // happens only when the days fall in the roster, a start day exists, and the kind is Off or a
    // shift has been chosen.
    LaunchedEffect(inRoster, from.value, shift.value, impactKey.intValue) {
        impact.value = null
        if (inRoster && from.value != null && (kind.value == RequestKind.Off || shift.value != null)) {
            impact.value = load(s) { inRosterImpact(form, kind, from, shift) }
        }
    }

    // GetContent gives a null uri when the picker is cancelled, in which case the current
    // attachment is kept.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) onDocumentPicked(androidContext, s, form, error, attachment, uri)
    }

    // Whitespace-only notes count as empty, so a form holding just spaces can be left without the
    // discard question.
    val empty =
        typeId.value == null && shift.value == null && from.value == null &&
            attachment.value == null && note.value.isBlank()
    val dirty = !empty
    val filed = discard.value != null
    // Checks run in order: an open preview is closed first, then unsaved and unfiled input asks
    // for confirmation, and only then does the screen go back. With a dirty form and an open
    // preview, the first back closes the preview and the second opens the dialog.
    fun leave() {
        when {
            preview.value != null -> preview.value = null
            dirty && !filed -> confirmDiscard = true
            else -> onBack()
        }
    }
    // Back closes the preview first, then asks before unsaved input is dropped.
    BackHandler(preview.value != null || dirty && !filed) { leave() }

    // State, effects and the launcher above stay alive across these early returns because they are
    // declared before them.
    val sentId = sent.value
    if (sentId != null) {
        NScreen(s.get(K.leaveSentTitle)) { padding -> leaveSentContent(s, onBack, onOpen, sentId, padding) }
        return
    }

    val view = preview.value
    if (view != null) {
        NScreen(
            title = s.get(K.leaveImpactTitle),
            onBack = { preview.value = null },
            backLabel = s.get(K.back),
        ) { padding ->
            // The footer sends the previewed leave; the edit button under it returns to the form
            // with every input still in place.
            NewRequestScreenContent(padding, s, view, error, submitting, preview) {
                submitButtonItem(
                    s, scope, toaster, onBack, form, assignment, view, returned, submitting,
                    ctx, typeId, from, to, note, attachment, error, discard, preview, sent,
                )
            }
        }
        return
    }

    NScreen(
        title = s.get(
            if (returned.value == null) K.leaveNewTitle else K.leaveEditRequest,
        ),
        onBack = ::leave,
        backLabel = s.get(K.close),
    ) { padding ->
        NewRequestScreenBody(
            s, form, filed, inRoster, onOpen, scope, toaster, onBack, assignment, ctx, loadError, loadRef,
            loadTrigger, returned, kind, from, to, typeId, shift, picking, error, showSheet, attachment,
            visibleMonth, span, impact, impactKey, note, actionsSheet, documentSheet, medical, sent, preview,
            discard, submitting, padding,
        )
    }

    if (showSheet.value) {
        NSheet(onDismiss = { showSheet.value = false }) { RequestTypeSheet(ctx, typeId, showSheet) }
    }

    attachment.value?.let { document ->
        if (documentSheet.value) {
            NSheet(onDismiss = { documentSheet.value = false }) {
                DocumentPreviewSheet(document, s)
            }
        }
    }

    if (actionsSheet.value) {
        NSheet(onDismiss = { actionsSheet.value = false }) { AttachmentSheet(launcher, actionsSheet, s) }
    }

    if (confirmDiscard) {
        // Confirming calls onBack directly, without clearing the form state.
        ConfirmDialog(
            title = s.get(K.leaveDiscardTitle),
            body = s.get(K.leaveDiscardBody),
            confirmLabel = s.get(K.leaveDiscardGo),
            cancelLabel = s.get(K.leaveKeepEditing),
            true,
            onConfirm = onBack,
            onDismiss = { confirmDiscard = false },
        )
    }
}

/*
 * Supports the new-request screens: it attaches a picked document after a size and name check,
 * handles navigating up with a confirmation for unsaved edits, applies the outcome of a send, and
 * draws the screen shown after a leave request is sent. Every handler takes the caller's Compose
 * state holders and writes to them instead of keeping its own state, so the composables that read
 * those holders recompose with the new values. The small read and set helpers only unwrap or
 * assign a single holder.
 */
/**
 * These wrappers only read `value` or write it. A read made during composition is still recorded
 * as a read of that state, so a later change recomposes the caller.
 */
fun readFormContext(state: MutableState<FormContext?>): FormContext? = state.value

private fun readTitle(state: MutableState<String>): String = state.value

private fun readBody(state: MutableState<String>): String = state.value

/**
 * `intValue` reads the primitive int held by a `MutableIntState` without boxing it.
 */
private fun readCount(state: MutableIntState): Int = state.intValue

fun readKind(state: MutableState<RequestKind>): RequestKind = state.value

fun readReturned(state: MutableState<Returned?>): Returned? = state.value

fun readReason(state: MutableState<String>): String = state.value

fun readFromDate(state: MutableState<LocalDate>): LocalDate = state.value

fun readToDate(state: MutableState<LocalDate>): LocalDate = state.value

private fun readBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, value: Boolean) {
  state.value = value
}

private fun setError(state: MutableState<String?>, value: String?) {
  state.value = value
}

private fun setAttachment(state: MutableState<Document?>, value: Document?) {
  state.value = value
}

private fun setPreview(state: MutableState<PreviewView?>, value: PreviewView?) {
  state.value = value
}

private fun setUploadPending(state: MutableState<String?>, value: String?) {
  state.value = value
}

private fun setSentId(state: MutableState<String?>, value: String?) {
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
  val document = context.readDocument(uri) ?: run {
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
fun done(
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

/*
 * Renders a pending request's preview as one scrolling list, in this order: a summary card,
 * warnings, a card of label/value facts, an impact note, an optional error, a footer supplied by
 * the caller, and a button that returns to editing. The caller owns three state holders.
 * `errorState` is only read, to show the error. `busyState` disables the edit button.
 * `previewState` is cleared by that button.
 */
/** Scaffold body of the new request screen while a preview is shown. */
@Composable
private fun NewRequestScreenContent(
    padding: PaddingValues,
    strings: Strings,
    view: PreviewView,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    previewState: MutableState<PreviewView?>,
    // Item shown between the error line and the edit button.
    footer: @Composable LazyItemScope.() -> Unit
) {
    // The scaffold padding is applied as a modifier so the list stays clear of the bars, while the
    // gutter padding sits inside the scrolling area.
    LazyColumn(
        modifier = Modifier.padding(padding),
        contentPadding = pagePadding(horizontal = T.gutter, vertical = T.gutter),
        verticalArrangement = Arrangement.spacedBy(T.s4)
    ) {

        item {
            NCard {
                Text(view.head, style = TypeScale.label, color = Ink.primary)
                // Each shift string becomes its own caption line, so an empty list leaves only the
                // head in the card.
                view.shifts.forEach { line -> Text(line, style = TypeScale.caption, color = Ink.secondary) }
            }
        }

        // Each warning is destructured into its text and error flag and gets its own lazy item, so
        // no warning items appear when the list is empty.
        view.warnings.forEach { (text, error) -> item { NewRequestWarning(text, error = error) } }

        item {
            NCard {
                // A hairline goes before every fact except the first, so three facts give two
                // dividers.
                view.facts.forEachIndexed { i, fact ->
                    if (i > 0) HairLine()
                    Row(Modifier.padding(vertical = T.s2)) {
                        Text(fact.label, style = TypeScale.label, color = Ink.quiet)
                        // The weighted spacer takes the leftover width and pushes the value to the
                        // row's right edge.
                        Spacer(Modifier.weight(1f))
                        Text(fact.value, style = TypeScale.label, color = Ink.primary)
                    }
                }
            }
        }

        item { Text(strings[K.leaveImpactBody], style = TypeScale.caption, color = Ink.secondary) }

        // Error message
        errorState.value?.let { item { ErrorLine(it) } }

        item(content = footer)

        // Edit the request button
        item {
            // Clicking sets `previewState` to null, which ends the preview this body depends on.
            // The button stays disabled while `busyState` is true.
            TonalButton(
                onClick = { previewState.value = null },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(T.hPrimary),
                enabled = !busyState.value
            ) { Text(strings[K.leaveEditRequest]) }
        }
    }
}

/** One preview warning: a blocking one in the bad tone, any other in the warning tone. */
@Composable
private fun NewRequestWarning(text: String, error: Boolean) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(NIcons.warn, null, Modifier.size(18.dp), tint = if (error) Ink.bad else Ink.warn)
        Spacer(Modifier.width(T.s2))
        Text(text, style = TypeScale.body, color = if (error) Ink.bad else Ink.primary)
    }
}

/*
 * Builds the scrolling body of the new-request screen and its submit button. NewRequestScreenBody
 * reads the current form context from formState and passes it, together with the screen's state
 * holders, to requestScreenItems, which fills a LazyColumn. The submit item picks its label from the
 * returned state, shows loading from the busy state and is disabled while the preview view is
 * blocked. A tap goes through submitRequest, which sets busy and then launches submitLeaveRequest
 * in the caller's coroutine scope with the same state holders.
 */
/**
 * Adds one list item with a note card: the lock icon when locked is true, otherwise the info icon.
 */
internal fun LazyListScope.noteCardItem(text: String, locked: Boolean) {
    item { NoteCard(text, if (locked) NIcons.lock else NIcons.info) }
}


/**
 * The state holders are owned by the caller and passed through unchanged. The call below is
 * positional, and several parameters share a type (attachments, fileHints, versions and files
 * hold a String?; dates and notes a LocalDate?). The compiler would not catch a swap, so the
 * arguments must follow submitRequest's parameter order, which differs from this one's.
 */
@Composable
private fun LazyItemScope.submitButtonItem(
    strings: Strings,
    scope: CoroutineScope,
    toaster: Toaster,
    onDone: () -> Unit,
    form: RequestForm,
    pair: Pair<String, LocalDate>?,
    view: PreviewView,
    returned: MutableState<Returned?>,
    busy: MutableState<Boolean>,
    fieldErrors: MutableState<FormContext?>,
    attachments: MutableState<String?>,
    dates: MutableState<LocalDate?>,
    notes: MutableState<LocalDate?>,
    contacts: MutableState<String>,
    modes: MutableState<Document?>,
    fileHints: MutableState<String?>,
    versions: MutableState<String?>,
    counters: MutableState<PreviewView?>,
    files: MutableState<String?>,
) {
        // Reading returned inside the item ties the label to that state, so it switches between
        // submit and resubmit when the state changes. Any non-null result from readReturned counts
        // as a resubmit.
        val isResubmit = readReturned(returned) != null
        PrimaryButton(
            text = strings[if (isResubmit) K.leaveResubmit else K.leaveSubmit],
            loading = readBusy(busy),
            onClick = { submitRequest(
                scope, busy, form, pair, fieldErrors, attachments, dates,
                notes, contacts, returned, modes, toaster, onDone,
                fileHints, versions, counters, files,
            ) },
            enabled = !view.blocked,
        )
}


// Marks the form busy and sends it in the background.
private fun submitRequest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    form: RequestForm,
    pair: Pair<String, LocalDate>?,
    fieldErrors: MutableState<FormContext?>,
    attachments: MutableState<String?>,
    dates: MutableState<LocalDate?>,
    notes: MutableState<LocalDate?>,
    contacts: MutableState<String>,
    returned: MutableState<Returned?>,
    modes: MutableState<Document?>,
    toaster: Toaster,
    onDone: () -> Unit,
    fileHints: MutableState<String?>,
    versions: MutableState<String?>,
    counters: MutableState<PreviewView?>,
    files: MutableState<String?>,
) {
    // Busy is set before launching, so the button's loading state shows at once, before the
    // coroutine starts running.
    setBusy(busy, true)
    scope.launch {
        // Here busy is passed last and the order differs again. The same-typed holders must stay
        // in submitLeaveRequest's parameter order.
        submitLeaveRequest(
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
    onCheckResult: (String) -> Unit,
    scope: CoroutineScope,
    toaster: Toaster,
    onDone: () -> Unit,
    pair: Pair<String, LocalDate>?,
    formState: MutableState<FormContext?>,
    busyState: MutableState<String?>,
    errorsState: MutableState<String?>,
    stepIndex: MutableIntState,
    datesState: MutableState<Returned?>,
    notesState: MutableState<RequestKind>,
    contactsState: MutableState<LocalDate?>,
    modesState: MutableState<LocalDate?>,
    filesState: MutableState<String?>,
    sizeState: MutableState<String?>,
    sessionsState: MutableState<Boolean>,
    rejectedState: MutableState<String?>,
    progressState: MutableState<Boolean>,
    messagesState: MutableState<Document?>,
    dialogState: MutableState<LocalDate>,
    cursorState: MutableState<String?>,
    pickerState: MutableState<Load<InRosterView>?>,
    pendingState: MutableIntState,
    scrollState: MutableState<String>,
    openEachState: MutableState<Boolean>,
    activeElement: MutableState<Boolean>,
    returnedState: MutableState<Boolean>,
    tabIndex: MutableState<String?>,
    scrolledState: MutableState<PreviewView?>,
    expectedState: MutableState<String?>,
    versionsState: MutableState<Boolean>,
    padding: PaddingValues,
) {
    // The form context is read here, in composable scope, so a new value in formState recomposes
    // the body.
    val context = readFormContext(formState)
    // The caller's padding is applied as a modifier outside the list. Page padding is set as
    // content padding, so it scrolls with the items and the gaps between items are set by T.s4.
    LazyColumn(
        modifier = Modifier.padding(padding),
        contentPadding = pagePadding(horizontal = T.gutter, vertical = T.s4),
        verticalArrangement = Arrangement.spacedBy(T.s4),
    ) {
        // All arguments are positional, and many of them share a state type, so they must match
        // requestScreenItems' parameter order exactly.
        requestScreenItems(
            context, form, lockedTooBig, busyState, errorsState, stepIndex, strings, datesState, blocked,
            notesState, contactsState, modesState, filesState, sizeState, sessionsState, rejectedState,
            progressState, messagesState, dialogState, cursorState, onCheckResult, pickerState, pendingState,
            scrollState, openEachState, activeElement, returnedState, scope, toaster, onDone, pair,
            tabIndex, scrolledState, expectedState, versionsState,
        )
    }
}

/*
 * Two composable items for a lazy-list request form: one picks the request kind and the other
 * shows the leave-type card plus a document hint. Both work on MutableState holders passed in by
 * the caller, so a kind change in the first item resets the dates and type that the second item
 * reads. The hint is recomputed on every recomposition from the type, the date range and whether
 * an attachment is present. While submitting is true, the kind cannot change and the type card
 * cannot be tapped.
 */
@Composable
private fun LazyItemScope.kindSelectorItem(
    kinds: List<RequestKind>,
    form: RequestForm,
    submitting: Boolean,
    kind: MutableState<RequestKind>,
    startDate: MutableState<LocalDate?>,
    endDate: MutableState<LocalDate?>,
    typeId: MutableState<String?>,
    reason: MutableState<String?>,
    confirmed: MutableState<Boolean>,
    notes: MutableState<String?>,
) {
    Segmented(
        options = kinds.map { it to form.kindLabel(it) },
        selected = kind.value,
        onSelect = { value ->
            // Switching kind clears the fields filled in for the previous kind.
            if (value != kind.value && !submitting) {
                kind.value = value
                startDate.value = null
                endDate.value = null
                typeId.value = null
                reason.value = null
                confirmed.value = false
                notes.value = null
            }
        },
    )
}

@Composable
private fun LazyItemScope.formSectionItem(
    context: FormContext,
    strings: Strings,
    submitting: Boolean,
    form: RequestForm,
    promptOpen: MutableState<Boolean>,
    typeId: MutableState<String?>,
    startDate: MutableState<LocalDate?>,
    endDate: MutableState<LocalDate?>,
    attachment: MutableState<Document?>,
) {
    // With no leave types, a note replaces the card. The document rule below still runs with
    // whatever typeId holds.
    if (context.types.isEmpty()) {
        NoteCard(strings.get(K.leaveNoTypes))
    } else {
        // A null onClick leaves the card untappable while submitting. This item only ever sets
        // promptOpen to true.
        NCard(onClick = if (submitting) null else {{ promptOpen.value = true }}) {
            Eyebrow(strings.get(K.leaveType))
            val chosen = typeId.value
            // If the id is not among context.types, the label falls back to the choose-type
            // prompt. Because the colour checks only for null, such a stale id shows the prompt
            // text in primary ink.
            val selected = context.types.firstOrNull { it.id == chosen }
            val label = selected?.label ?: strings.get(K.reqChooseType)
            Text(
                label,
                style = TypeScale.label,
                color = if (chosen == null) Ink.quiet else Ink.primary,
            )
        }
    }

    // days comes from form.days, which may receive null dates. A null result means no hint row is
    // drawn.
    val selection = form.documentRule(
        ctx = context,
        typeId = typeId.value,
        days = form.days(startDate.value, endDate.value),
        attached = attachment.value != null,
    )
    if (selection != null) {
        val (lines, tone) = selection
        // Any tone other than Good or Warn falls back to the quiet colour.
        val accent = when (tone) {
            Tone.Good -> Ink.good
            Tone.Warn -> Ink.warn
            else -> Ink.quiet
        }
        Spacer(Modifier.height(T.s3))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(T.rSm))
                .background(accent.copy(alpha = 0.10f))
                .padding(horizontal = T.s4, vertical = T.s3),
            verticalAlignment = Alignment.Top,
        ) {
            // Only Good shows the check icon, and every other tone shows the attach icon. A null
            // contentDescription marks it as decorative.
            Icon(
                if (tone == Tone.Good) NIcons.check else NIcons.attach,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = accent,
            )
            Spacer(Modifier.width(T.s3))
            Column {
                // Each line becomes its own caption, stacked in order.
                lines.forEach { line ->
                    Text(line, style = TypeScale.caption, color = accent)
                }
            }
        }
    }
}

/*
 * Draws three sections of a new-request form inside lazy list items, all driven by state holders
 * the caller owns and passes in. The period section shows a month calendar. A picked day goes to
 * the shared RequestForm, which returns a new start, end and extended flag from the current kind,
 * context and range. Those values are written back, so the period line below redraws. The roster
 * section hands a load state to InRosterPanel and counts retries, and the note section is a
 * multi-line text field; the calendar and the note are disabled while posting.
 */
/**
 * Only reads error and never clears it, so resetting an old message falls to the caller.
 */
@Composable
private fun LazyItemScope.periodContent(
    s: Strings,
    form: RequestForm,
    context: FormContext,
    posting: Boolean,
    day: MutableState<LocalDate>,
    start: MutableState<LocalDate?>,
    end: MutableState<LocalDate?>,
    kind: MutableState<RequestKind>,
    extended: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Eyebrow(s.get(K.reqPeriod))
    Spacer(Modifier.height(T.s2))
    MonthCalendar(
        form,
        context,
        day.value,
        { day.value = it },
        start.value,
        end.value,
        !posting,
        { picked ->
            // The shared form decides the new range and whether it is extended.
            val (newStart, newEnd, locked) = form.onDay(kind.value, context, picked, start.value, extended.value)
            // All three values come from a single onDay call, which keeps start, end and extended
            // consistent with one another.
            start.value = newStart
            end.value = newEnd
            extended.value = locked
        },
    )
    Spacer(Modifier.height(T.s2))
    LtrText(
        form.periodLine(start.value, end.value, extended.value),
        style = TypeScale.label,
        color = Ink.primary,
    )
    // The caption appears only when error is non-null, so an empty string still shows an empty
    // caption.
    error.value?.let {
        Text(it, style = TypeScale.caption, color = Ink.secondary)
    }
}

@Composable
private fun LazyItemScope.rosterContent(s: Strings, onImpact: (String) -> Unit, impact: MutableState<Load<InRosterView>?>, impactRetry: MutableIntState) {
    // Retry only increments impactRetry and starts no load here, so reloading depends on whatever
    // reads that counter.
    InRosterPanel(
        load = impact.value,
        s = s,
        onRetry = { impactRetry.intValue++ },
        onSwap = onImpact,
    )
}


@Composable
private fun LazyItemScope.noteContent(posting: Boolean, note: MutableState<String>, s: Strings) {
    // Each edit replaces note.value whole, and minLines = 2 keeps two lines of height even when
    // the note is empty.
    OutlinedTextField(
        value = note.value,
        onValueChange = { note.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !posting,
        label = { Text(s.get(K.leaveNote)) },
        placeholder = { Text(s.get(K.leaveNoteHint)) },
        minLines = 2,
    )
}

/*
 * Builds two pieces of the new-request screen in Compose. The attachment section shows a picked
 * Document. It writes to only two caller-owned states: one clears the attachment and the other
 * raises a flag to show its preview. The submit item works out from the current form states
 * whether sending is allowed and asks the RequestForm for any hold and its note. On click it hands
 * all those states to submitRequest, then tells the user who receives the request, naming the
 * month when that month's caption says its roster is not created.
 */
// ===== The picked document: name and size, a remove button, the visibility hint and a preview button =====
@Composable
private fun ColumnScope.AttachmentPreviewSection(
    strings: Strings,
    attachment: Document,
    attachmentState: MutableState<Document?>,
    viewVisible: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (attachment.isImage()) NIcons.image else NIcons.document,
            contentDescription = null,
            tint = Ink.accent,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(T.s3))
        // weight(1f) gives the name column all the row width left after the icon and spacer, so a
        // long name is ellipsized instead of pushing the remove button out.
        Column(modifier = Modifier.weight(1f)) {
            Text(attachment.name, style = TypeScale.label, color = Ink.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            LtrText(attachment.sizeLabel(strings), style = TypeScale.caption, color = Ink.secondary)
        }
        // Clearing the shared state is the whole removal here; whatever reads attachmentState
        // decides what happens next.
        IconButton(onClick = { attachmentState.value = null }) {
            Icon(NIcons.remove, contentDescription = strings.get(K.leaveAttachmentRemove), tint = Ink.bad)
        }
    }
    Spacer(Modifier.height(T.s3))
    Text(
        strings.get(K.leaveAttachmentHidden),
        color = Ink.secondary,
        style = TypeScale.caption,
    )
    Spacer(Modifier.height(T.s3))
    // Only raises the caller's flag; showing the preview is left to whatever reads viewVisible.
    TonalButton(onClick = { viewVisible.value = true }, modifier = Modifier.fillMaxWidth()) {
        Icon(NIcons.eye, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(T.s2))
        Text(strings.get(K.leaveAttachmentOpen))
    }
}

// ===== The submit button with its hold note, and the note on who receives the request =====
private fun LazyListScope.submitItem(
canSubmit: Boolean,
form: RequestForm,
context: FormContext,
kindValue: MutableState<RequestKind>,
reasonId: MutableState<String?>,
startValue: MutableState<LocalDate?>,
endValue: MutableState<LocalDate?>,
noteValue: MutableState<String?>,
rosterLoad: MutableState<Load<InRosterView>?>,
sendingState: MutableState<Boolean>,
isRetry: Boolean,
sendPair: Pair<String, LocalDate>?,
submitInput: MutableState<String?>,
submitOption: MutableState<Document?>,
submitDetail: MutableState<Boolean>,
clearedField: MutableState<String?>,
clearedChoice: MutableState<PreviewView?>,
clearedFlag: MutableState<String?>,
clearedExtra: MutableState<String>,
strings: Strings,
scope: CoroutineScope,
toaster: Toaster,
onDone: () -> Unit,
) {
    item {
    // A start date is always required, and a reason is required for every kind except Off. For
    // example, a Leave request with no reason stays invalid even when canSubmit is true.
    val valid =
        canSubmit &&
            startValue.value != null &&
            (kindValue.value == RequestKind.Off || reasonId.value != null)
    // Any Load state other than Ready becomes null here, so sendHold gets no roster until it is
    // ready.
    val rosterReady = rosterLoad.value as? Load.Ready<InRosterView>
    // sendHold returns both whether to disable the button and an optional note. valid is only one
    // of its inputs, so the final decision to block lies with the form.
    val (blocked, note) =
        form.sendHold(
            kindValue.value,
            isRetry,
            startValue.value,
            endValue.value,
            noteValue.value,
            reasonId.value,
            valid,
            rosterReady?.value,
        )
    // Retry is checked first, so a retried Leave request shows the retry label rather than
    // continue.
    val submitLabel =
        when {
            isRetry -> strings.get(K.leaveAttachmentRetry)
            kindValue.value == RequestKind.Leave -> strings.get(K.leaveContinue)
            else -> strings.get(K.leaveSubmit)
        }
    // loading follows sendingState, which submitRequest also receives and can change while the
    // send runs.
    PrimaryButton(
        text = submitLabel,
        loading = sendingState.value,
        onClick = { submitNewRequest(scope, sendingState, isRetry, form, context, sendPair,
            submitInput, submitOption, kindValue, noteValue, submitDetail,
            toaster, onDone, clearedField, clearedChoice, clearedFlag, startValue, endValue, clearedExtra, reasonId) },
        enabled = !blocked,
    )
    // The note is shown whenever sendHold returns one, whether or not the button is blocked.
    if (note != null) {
        Text(
            note,
            style = TypeScale.caption,
            color = Ink.quiet,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = T.s2),
        )
    }

    Spacer(Modifier.height(T.s2))
    // Where the request goes; names the month when that month's roster is not created yet.
    val startDate = startValue.value
    // month.ordinal is zero-based, so +1 gives the calendar month: a start date in March (ordinal
    // 2) asks for month 3.
    val sendingMonthName = startDate?.let { form.monthCaption(context, it.year, it.month.ordinal + 1) }
    // The roster counts as not created only when monthCaption returns exactly the localized
    // not-created text. Any other caption, or no start date, gives the plain recipient note.
    val rosterNotReady = startValue.value != null && sendingMonthName == strings.get(K.reqRosterNotCreated)
    // The !! holds because rosterNotReady can be true only when startValue.value is non-null.
    Text(
        if (rosterNotReady) strings.fill(K.reqGoesToHeadMonth, "month" to Format.monthName(startValue.value!!.month.ordinal + 1, strings)) else strings.get(K.reqGoesToHead),
        style = TypeScale.caption,
        color = Ink.quiet,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    }
}

/*
 * Provides two private composables for a new-request form: a sheet for attaching a photo or PDF
 * through a launcher the caller owns, and a month calendar in a card. The sheet and its caller
 * share one visibility flag. Each option clears that flag before it starts the picker. The
 * calendar reads its bounds from the form and hands all drawing to monthCalendarContent.
 */
@Composable
private fun AttachmentSheet(
    launcher: ManagedActivityResultLauncher<String, *>,
    showAttachmentSheet: MutableState<Boolean>,
    strings: Strings,
) {
    Column(
        modifier = Modifier.padding(horizontal = T.gutter).padding(bottom = T.s8),
    ) {
        Text(
            text = strings[K.leaveAttach],
            style = TypeScale.heading,
            color = Ink.primary,
        )
        TextButton(
            onClick = {
                showAttachmentSheet.value = false
                launcher.launch("image/*")
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(strings[K.leaveAttachPhoto]) }
        TextButton(
            onClick = {
                showAttachmentSheet.value = false
                launcher.launch("application/pdf")
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(strings[K.leaveAttachPdf]) }
    }
}

/** Month calendar card bounded by the form's first and last day; [onDay] picks a day, [onMonth] changes the month. */
@Composable
private fun MonthCalendar(
    form: RequestForm,
    ctx: FormContext,
    month: LocalDate,
    onMonth: (LocalDate) -> Unit,
    from: LocalDate?,
    to: LocalDate?,
    enabled: Boolean,
    onDay: (LocalDate) -> Unit,
) {
    // Both bounds are read from the form again on each recomposition, so the calendar follows
    // changes to the form's range.
    val firstDay = form.firstDay()
    val lastDay = form.lastDay()
    NCard { monthCalendarCardContent(month, form, firstDay, onMonth, lastDay, ctx, enabled, from, to, onDay) }
}

/*
 * Draws the body of a month picker inside a card column from a displayed month, a selectable floor
 * and ceiling and an optional selected range. All labels, the month title, the caption and the
 * weekday heads come from the RequestForm. The composable holds no state of its own. Month steps
 * and day taps go back to the caller through onMonthStep and onToggle, and the caller must then
 * recompose it with the new top, start and end.
 */
/**
 * Card content of the month calendar: month navigation, weekday heads and the grid of days.
 * Days between [floor] and [ceiling] are tappable once the floor is known; days from [start]
 * to [end] (or just [start]) are highlighted.
 */
@Composable
private fun ColumnScope.monthCalendarCardContent(
        top: LocalDate,
        form: RequestForm,
        floor: LocalDate,
        onMonthStep: (LocalDate) -> Unit,
        ceiling: LocalDate,
        context: FormContext,
        floorKnown: Boolean,
        start: LocalDate?,
        end: LocalDate?,
        onToggle: (LocalDate) -> Unit,
) {
    // The header row puts the previous button, a centred title with an optional caption, and the
    // next button in one line. The title column takes all the width the two buttons leave.
    Row(verticalAlignment = Alignment.CenterVertically) {
            StepButton(
                    NIcons.previous,
                    form.previousLabel,
                    if (top > LocalDate(floor.year, floor.month, 1)) ({
                                onMonthStep(top.plus(DatePeriod(months = -1)))
                            })
                    else null,
            )
            Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                        text = form.monthTitle(top),
                        style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold),
                        color = Ink.primary,
                )
                // monthCaption takes a 1-based month number, hence ordinal + 1. The caption line
                // is drawn only when the form returns a non-null text.
                form.monthCaption(context, top.year, top.month.ordinal + 1)?.let { caution ->
                    Text(text = caution, style = TypeScale.caption, color = Ink.quiet)
                }
            }
            StepButton(
                    NIcons.next,
                    form.nextLabel,
                    if (top.plus(DatePeriod(months = 1)) <= ceiling) ({
                                onMonthStep(top.plus(DatePeriod(months = 1)))
                            })
                    else null,
            )
        }
        Spacer(Modifier.height(T.s2))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Each head gets weight 1, like each grid cell. The heads line up with the day columns
            // only when weekHeads has seven entries in the grid's Sunday-first order.
            for (head in form.weekHeads) {
                Text(
                        text = head,
                        modifier = Modifier.weight(1f),
                        style = TypeScale.caption,
                        color = Ink.quiet,
                        textAlign = TextAlign.Center,
                        maxLines = 1,
                )
            }
        }
        Spacer(Modifier.height(T.s1))
        // Sunday-first grid: number of empty cells before the first day of the month
        val lead = top.dayOfWeek.isoDayNumber % 7
        // The dayOfMonth of the date that ScheduleFeed.lastDay returns serves as the number of
        // days in the month.
        val days = ScheduleFeed.lastDay(top.year, top.month.ordinal + 1).dayOfMonth
        // This is a ceiling division over the leading blanks plus the days. For example, lead 6
        // and 31 days give 43 / 7 = 6 rows, while lead 0 and 28 days give exactly 4 rows.
        val rows = (lead + days + 6) / 7
        (0 until rows).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                (0 until 7).forEach { column ->
                    val day = row * 7 + column - lead + 1
                    // Every cell, blank or not, keeps weight 1 and the minimum tap height, so the
                    // columns and row heights stay even. With lead 3, columns 0–2 of row 0 give
                    // day values of 0 or less and stay empty.
                    Box(
                            modifier = Modifier.weight(1f).heightIn(min = T.tapMin),
                            contentAlignment = Alignment.Center
                    ) {
                        if (day in 1..days) {
                            val date = LocalDate(top.year, top.month, day)
                            // Both bounds are inclusive, and no day is tappable until floorKnown
                            // is true.
                            val enabled = floorKnown && date in floor..ceiling
                            // When end is null, only start is highlighted. When end is before
                            // start, the range is empty and no day is highlighted.
                            val selected = start != null && date in start..(end ?: start)
                            // Disabled days get no clickable modifier, so taps on them do nothing.
                            Box(
                                    modifier = Modifier.padding(1.dp)
                                            .fillMaxWidth()
                                            .heightIn(min = 40.dp)
                                            .clip(RoundedCornerShape(T.rSm))
                                            .background(
                                                    if (selected) Ink.accent
                                                    else Color.Transparent
                                            )
                                            .then(
                                                    if (enabled) Modifier.clickable { onToggle(date) }
                                                    else Modifier
                                            ),
                                    contentAlignment = Alignment.Center
                            ) {
                                // The "tnum" feature asks for tabular figures, so day numbers keep
                                // equal digit widths. The colour goes to selected first, then
                                // enabled, then quiet.
                                Text(
                                        text = day.toString(),
                                        style =
                                                TypeScale.caption.copy(
                                                        fontFeatureSettings = "tnum"
                                                ),
                                        color =
                                                if (selected) MaterialTheme.colorScheme.onPrimary
                                                else if (enabled) Ink.primary
                                                else Ink.quiet
                                )
                            }
                        }
                    }
                }
            }
        }
}

/*
 * Builds the lazy-list items of the new-request form from state holders owned by the caller. The
 * list short-circuits in a fixed order. An error shows only a retry item. A missing form context
 * shows only a spinner. Otherwise items are added top to bottom: kind picker, leave, day, off-day
 * hint, shifts, for-others, comment, details, error line and submit. Which items appear is decided
 * from the state values read while the list is built. Child items get the same holders, so a
 * choice made in one item, such as a kind or a shift, changes which items are listed when the
 * content is rebuilt.
 */
/** Items of the new-request form list. */
private fun LazyListScope.requestScreenItems(
    context: FormContext?,
    form: RequestForm,
    others: Boolean,
    errorMessage: MutableState<String?>,
    loading: MutableState<String?>,
    retryCount: MutableIntState,
    strings: Strings,
    rosterState: MutableState<Returned?>,
    locked: Boolean,
    kindState: MutableState<RequestKind>,
    windowState: MutableState<LocalDate?>,
    leaveState: MutableState<LocalDate?>,
    fieldsState: MutableState<String?>,
    selectedShift: MutableState<String?>,
    noteState: MutableState<Boolean>,
    errorLineState: MutableState<String?>,
    leaveStartState: MutableState<Boolean>,
    dateState: MutableState<Document?>,
    offDaysState: MutableState<LocalDate>,
    fieldState: MutableState<String?>,
    end: (String) -> Unit,
    submitState: MutableState<Load<InRosterView>?>,
    submitCount: MutableIntState,
    commentState: MutableState<String>,
    choiceState: MutableState<Boolean>,
    dateTextState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    scope: CoroutineScope,
    flash: Toaster,
    deleteMsg: () -> Unit,
    msg: Pair<String, LocalDate>?,
    sentState: MutableState<String?>,
    resultState: MutableState<PreviewView?>,
    editingState: MutableState<String?>,
    mockMessageState: MutableState<Boolean>,
) {
    // error & retry
    if (errorMessage.value != null) {
        item {
            EmptyState(errorMessage.value!!, reference = loading.value) {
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
            kindSelectorItem(
                kindsList, form, locked, kindState, windowState, leaveState,
                fieldsState, selectedShift, noteState, errorLineState,
            )
        }
    }
    // leave kind only
    if (kindState.value == RequestKind.Leave) {
        item {
            formSectionItem(
                ctxLocal, strings, locked, form, leaveStartState,
                fieldsState, windowState, leaveState, dateState,
            )
        }
    }
    // The day item is listed for every kind.
    item {
        periodContent(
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
    // The in-roster check also needs a start day and either the Off kind or an already chosen
    // shift.
    if (others && windowState.value != null &&
        (kindState.value == RequestKind.Off || selectedShift.value != null)
    ) {
        item { rosterContent(strings, end, submitState, submitCount) }
    }
    item { noteContent(locked, commentState, strings) }
    item {
        RequestAttachmentItem(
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
    submitItem(
        others, form, ctxLocal, kindState, selectedShift, windowState, leaveState,
        fieldsState, submitState, mockMessageState, locked, msg, editingState, dateState,
        busyState, errorLineState, resultState, sentState, commentState, strings, scope, flash,
        deleteMsg,
    )
}

/*
 * Provides the new-request screen's submit helper and two bottom-sheet bodies. submitNewRequest
 * raises the shared loading flag and then passes every piece of screen state, including that flag,
 * to the suspending submitNewRequest of SubmitNewRequest.kt inside a coroutine. RequestTypeSheet reads the type list from the form context
 * and writes the chosen id into selectedType, which also decides where its check mark appears.
 * DocumentPreviewSheet only wraps DocumentPreview so it can be placed in a column-scoped sheet.
 */
// Marks the form as submitting and hands the actual submission to a coroutine.
private fun submitNewRequest(
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  isEdit: Boolean,
  form: RequestForm,
  context: FormContext,
  tokens: Pair<String, LocalDate>?,
  documents: MutableState<String?>,
  engine: MutableState<Document?>,
  queue: MutableState<RequestKind>,
  clock: MutableState<String?>,
  selected: MutableState<Boolean>,
  toaster: Toaster,
  reloadCache: () -> Unit,
  details: MutableState<String?>,
  draftCache: MutableState<PreviewView?>,
  savings: MutableState<String?>,
  doneRef: MutableState<LocalDate?>,
  typeSheet: MutableState<LocalDate?>,
  errors: MutableState<String>,
  lines: MutableState<String?>,
) {
  // The flag is set synchronously, before the coroutine starts, so it is already true before any
  // suspension inside submitNewRequest; the same state is passed as its last argument.
  loading.value = true
  scope.launch {
    submitNewRequest(isEdit, form, context, tokens, documents, engine, queue, clock, selected, toaster, reloadCache, details, draftCache, savings, doneRef, typeSheet, errors, lines, loading)
  }
}

// Sheet content listing the request types; picking one selects it and closes the sheet.
@Composable
private fun ColumnScope.RequestTypeSheet(
    context: MutableState<FormContext?>,
    selectedType: MutableState<String?>,
    typeSheetOpen: MutableState<Boolean>,
) {
    Column(
      modifier = Modifier.padding(horizontal = T.gutter).padding(bottom = T.s8),
    ) {
        // A null context or null type list renders an empty column. The index check puts a
        // hairline only between rows, so three types give two separators.
        context.value?.types?.forEachIndexed { index, choice ->
            if (index > 0) {
                HairLine()
            }
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .clickable {
                    // The id is written before the sheet closes; the check-mark test below
                    // compares against this same value.
                    selectedType.value = choice.id
                    typeSheetOpen.value = false
                },
              verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(text = choice.label, color = Ink.primary, style = TypeScale.label)
                    // The secondary caption line appears only for types whose sub is non-null.
                    choice.sub?.let { sub ->
                        Text(text = sub, color = Ink.warn, style = TypeScale.caption)
                    }
                }
                // Only the row whose id equals the current selection gets the check; if the
                // selection matches no listed id, no row is marked.
                if (selectedType.value == choice.id) {
                    Icon(NIcons.check, contentDescription = null, tint = Ink.accent)
                }
            }
        }
    }
}

/**
 * Renders the given document through DocumentPreview with the supplied strings and adds no layout
 * of its own.
 */
@Composable
private fun ColumnScope.DocumentPreviewSheet(
    document: Document,
    strings: Strings,
) {
    DocumentPreview(document, strings)
}

/**
 * Attachment section of the request list: an attach button or the attached document's card,
 * the attachment note (warning colour while a leave document is owed and missing) and,
 * for non-leave requests with a document, the medical excuse switch.
 */
@Composable
internal fun LazyItemScope.RequestAttachmentItem(
    form: RequestForm,
    context: FormContext,
    strings: Strings,
    kind: MutableState<RequestKind>,
    leaveType: MutableState<String?>,
    startDate: MutableState<LocalDate?>,
    endDate: MutableState<LocalDate?>,
    document: MutableState<Document?>,
    attachOpen: MutableState<Boolean>,
    documentPreview: MutableState<Boolean>,
    medicalExcuse: MutableState<Boolean>,
) {
    // A document can be owed only for Leave requests. The form decides, from the context, the
    // leave type and the day count between the start and end dates, whether one is needed.
    val documentOwed = kind.value == RequestKind.Leave &&
        form.documentOwed(context, leaveType.value, form.days(startDate.value, endDate.value))
    val attached = document.value
    // With no document, the button only sets attachOpen; whatever observes that state opens the
    // attach flow.
    if (attached == null) {
        TonalButton(
            { attachOpen.value = true },
            Modifier.fillMaxWidth().height(T.hPrimary),
        ) {
            Text(strings.get(K.leaveAttach))
        }
    } else {
        NCard {
            // The card gets the document and preview states themselves, not their values, so it
            // works on the same state this item reads.
            AttachmentPreviewSection(strings, attached, document, documentPreview)
        }
    }
    Spacer(Modifier.height(T.s2))
    // Non-leave requests show the optional-photo note and leave requests show the policy note. The
    // warning colour appears only while a document is owed and nothing is attached; for example, a
    // Leave request that owes a document turns quiet again as soon as one is attached.
    Text(
        strings.get(if (kind.value != RequestKind.Leave) K.requestPhotoOptional else K.leaveAttachPolicyNote),
        color = if (documentOwed && attached == null) Ink.warn else Ink.quiet,
        style = TypeScale.caption,
    )
    // The medical excuse switch appears only for non-leave requests with an attachment, and it
    // writes straight into the caller's medicalExcuse state.
    if (kind.value != RequestKind.Leave && attached != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                strings.get(K.requestMedicalExcuse),
                Modifier.weight(1f),
                color = Ink.primary,
                style = TypeScale.body,
            )
            Switch(checked = medicalExcuse.value, onCheckedChange = { medicalExcuse.value = it })
        }
    }
}

// ── The roster impact block ───────────────────────────────────────────────────

@Composable
fun InRosterImpactBlock(im: InRosterView, s: Strings) {
    Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
        Text(im.staffing, style = TypeScale.body.copy(fontFeatureSettings = "tnum"), color = Ink.primary)
        // Each alarm is a message paired with a hard flag, and that flag colours both the warning
        // icon and the chip.
        for ((msg, hard) in im.alarms) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    NIcons.warn,
                    null,
                    Modifier.size(16.dp),
                    tint = if (hard) Ink.bad else Ink.warn,
                )
                Spacer(Modifier.width(T.s1))
                StatusChip(msg, if (hard) Ink.bad else Ink.warn)
            }
        }
        for (lead in im.leads) Text(lead, style = TypeScale.body, color = Ink.primary)
        // The cover label and text appear only when cover is non-null.
        im.cover?.let { cover ->
            Spacer(Modifier.height(T.s1))
            Text(s.get(K.inRosterCover), style = TypeScale.label, color = Ink.primary)
            Text(cover, style = TypeScale.body, color = Ink.primary)
        }
        Spacer(Modifier.height(T.s2))
        Text(s.get(K.inRosterChecks), style = TypeScale.label, color = Ink.primary)
        // The checks heading is always shown; with no findings a single check-mark row replaces
        // the list.
        if (im.findings.isEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(NIcons.check, null, Modifier.size(16.dp), tint = Ink.good)
                Spacer(Modifier.width(T.s2))
                Text(s.get(K.inRosterNoFindings), style = TypeScale.body, color = Ink.primary)
            }
        } else {
            for (f in im.findings) {
                Row(verticalAlignment = Alignment.Top) {
                    // Each finding gets a hard or soft chip whose label and colour both come from
                    // f.hard.
                    StatusChip(
                        s.get(if (f.hard) K.inRosterHard else K.inRosterSoft),
                        if (f.hard) Ink.bad else Ink.warn,
                    )
                    Spacer(Modifier.width(T.s3))
                    // weight(1f) makes the text take the rest of the row's width and wrap, and Top
                    // alignment keeps the chip level with its first line.
                    Text(f.text, style = TypeScale.body, color = Ink.primary, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
