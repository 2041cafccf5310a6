/*
 * Builds the new-request screen for leave, off and swap requests, along with its swap picker and
 * its attached-document row. NewRequestScreen keeps all form input in remembered state. One effect
 * loads the form context and, on the first load only, restores a sent-back request; further
 * effects derive the span line and the in-roster impact from the chosen days. Each composition
 * shows exactly one view: the sent confirmation once sent is set, the preview once preview is set,
 * and otherwise the editing form. Back and close both go through leave(), which asks before
 * unsaved input is dropped.
 */
package net.zalledor.feature.requests

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.LocalToast
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Document
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.InRosterView
import net.zalledor.shared.requests.PreviewView
import net.zalledor.shared.requests.RequestForm
import net.zalledor.shared.requests.RequestKind
import net.zalledor.shared.requests.Returned

/**
 * initialKind seeds the kind through form.kindOf, and initialType is matched against the loaded
 * idByCode map once the context arrives. initialDate seeds both the start and the end day, so a
 * prefilled request starts as a single day. onOpen takes a route string; here it opens the
 * requests list or a unit's detail.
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
    // Starts from initialKind, is forced to Leave by a load without a window, and is reset to
    // form.defaultKind after a direct send.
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
    // Toggles the inline DateRangePicker under the date button.
    val pickerOpen = remember { mutableStateOf(false) }
    // For a swap this holds the "rosterId/userId" string reported by SwapPicker; the impact effect
    // needs it for any kind other than Off.
    val shift = remember { mutableStateOf<String?>(null) }
    val note = remember { mutableStateOf("") }
    val attachment = remember { mutableStateOf<Document?>(null) }
    val submitting = remember { mutableStateOf(false) }
    // The last content uri returned by the picker; it is cleared after a successful send.
    val pickedUri = remember { mutableStateOf<Uri?>(null) }
    val showSheet = remember { mutableStateOf(false) }
    // While set, the whole screen renders the preview view in place of the form; back, close and
    // the edit action all clear it.
    val preview = remember { mutableStateOf<PreviewView?>(null) }
    // Any non-null value marks the input as filed, so leave() goes straight back instead of asking
    // to discard; it is set to a draft token when sending.
    val discard = remember { mutableStateOf<Any?>(null) }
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
    val calendarOpen = remember { mutableStateOf(false) }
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
            impact.value = load(s) { form.inRosterView(inRosterRequest(form, kind, from, shift)) }
        }
    }

    // GetContent gives a null uri when the picker is cancelled, in which case the current
    // attachment is kept.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            pickedUri.value = uri
            attachment.value = form.document(androidContext, uri, s)
        }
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
    val sentMessage = sent.value
    if (sentMessage != null) {
        NScreen(s.get(K.leaveSentTitle)) {
            Row(Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
                EmptyState(
                    state = EmptyState.Kind.Done,
                    headline = sentMessage,
                    description = s.get(K.leaveSentBody),
                    action = s.get(K.back) to onBack,
                    secondary = s.get(K.leaveSentMine) to { onOpen("requests") },
                )
            }
        }
        return
    }

    val view = preview.value
    if (view != null) {
        NScreen(
            title = s.get(K.leaveImpactTitle),
            onBack = { preview.value = null },
            backLabel = s.get(K.back),
        ) {
            // Read during composition, because the click's coroutine below cannot read a
            // composition local itself.
            val scene = LocalScene.current
            Column(Modifier.fillMaxHeight().padding(horizontal = 16.dp)) {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    ImpactPreview(view, s)
                    if (returned.value != null) {
                        Notice(
                            s.get(K.leaveReturnedResubmitNote),
                            kind = NoticeKind.Info,
                            modifier = Modifier.padding(top = 8.dp),
                        )
                    }
                }
                // Returns to the form with every input still in place.
                Button(
                    onClick = { preview.value = null },
                    variant = ButtonVariant.Ghost,
                    leading = { Icon(null, s.get(K.previewEditAction)) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(s.get(K.previewEditAction)) }
            }
            ActionBar {
                Button(
                    onClick = {
                        scope.launch {
                            // The draft token is recorded before the send starts, so leave() stops
                            // asking to discard from this point on.
                            discard.value = view.token
                            // On success the server id is stored, which switches the screen to the
                            // confirmation; a failure shows the not-sent toast.
                            tellResult(
                                scene, load(s) { form.send(request = view.request, draft = view.token, attachment = attachment.value) },
                                s.get(K.toastNotSent), toaster, scope,
                            ) { done ->
                                sent.value = done.serverId
                                pickedUri.value = null
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // A covered preview names the shift in its send label, falling back to an
                    // empty label text; otherwise the cover wording is used.
                    Text(
                        if (view.covered)
                            s.get(K.leaveSendRequestFor, view.shiftLabel ?: "")
                        else
                            s.get(K.previewSendCover),
                    )
                }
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
    ) {
        val context = ctx.value
        if (context == null) {
            Box(Modifier.fillMaxHeight().padding(16.dp), contentAlignment = Alignment.TopCenter) {
                // Shows the error plate after a failed load and the spinner while loading. Retry
                // clears the message and the reference before bumping the trigger, so the spinner
                // shows during the new attempt.
                if (ctx.value == null && loadError.value != null) {
                    ErrorPlate(s.get(K.leaveCantReach), loadError.value ?: "", reference = loadRef.value) {
                        loadError.value = null
                        loadRef.value = null
                        loadTrigger.intValue += 1
                    }
                } else {
                    CircularProgressIndicator(
                        modifier = Modifier.testTag("new-request-loading"),
                        strokeWidth = 2.dp,
                    )
                }
            }
            return@NScreen
        }
        val chosen = kind.value
        // Equal days, including both null, give a single day label; otherwise the label shows the
        // range from start to end.
        val dateSummary = if (from.value == to.value) {
            Format.dayLabel(from.value, mediumDate)
        } else {
            s.get(
                K.rangeLabel,
                Format.dayLabel(from.value, mediumDate),
                Format.dayLabel(to.value, mediumDate)
            )
        }
        // Null when previewable() is false, in which case the action bar sends directly. Otherwise
        // the request is built from the current state and previewed. A null preview result gives a
        // toast rather than an empty preview, and submitting is reset once load returns.
        val toReview = if (!previewable()) null else onClick@{
            submitting.value = true
            scope.launch {
                load(s) {
                    form.preview(form.request(context, kind, from, to, typeId, shift, note))
                }.onSuccess { result ->
                    if (result != null) preview.value = result
                    else tell(s.get(K.previewReviewEmpty), toaster)
                }
                submitting.value = false
            }
        }
        Column(Modifier.fillMaxHeight().padding(horizontal = 16.dp)) {
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                if (loadError.value != null) Notice(loadError.value ?: "")
                // Shown only for an assignment id paired with a parsed day, and it links to that
                // unit's detail route.
                assignment?.let { (unit, day) ->
                    val label = Format.weekday(day, mediumDate, s)
                    Notice(
                        s.get(K.unitCoverHeading, label),
                        kind = NoticeKind.Info,
                        action = s.get(K.unitCoverAction) to { onOpen("unitDetail/$unit") },
                    )
                }
                KindChips(chosen = chosen, strings = s, onChosen = { kind.value = it })

                // A swap replaces the type dropdown with the roster and peer picker.
                if (chosen == RequestKind.Swap) {
                    SwapPicker(
                        rosters = context.swap?.rosters ?: emptyList(),
                        peers = context.swap?.peers ?: emptyList(),
                        shift = shift.value,
                        onPick = { shift.value = it },
                        strings = s,
                    )
                } else if (chosen != RequestKind.Off && typeId.value == null || chosen == RequestKind.Off) {
                    // Off sees every type, while other kinds drop types whose kind is "off",
                    // ignoring case, so "OFF" is hidden from a leave request.
                    val types = (context.types?.values ?: emptyList())
                        .filter { chosen == RequestKind.Off || !it.kind.equals("off", ignoreCase = true) }
                    Field(
                        label = s.get(K.leaveFieldLabel),
                        help = s.get(K.leaveFieldHelp, chosen.localized(s).lowercase()),
                    ) {
                        // Options are keyed by type id; the field shows its error until a type is
                        // picked.
                        Dropdown(
                            options = types.associate { type -> type.id to type.namesFor(s) },
                            selectedKey = typeId.value,
                            onChange = { typeId.value = it },
                            prompt = s.get(K.leaveFieldLabel),
                            placeholder = s.get(K.leavePickType),
                            error = typeId.value == null,
                            errorText = s.get(K.leavePickType),
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }

                Field(label = s.get(K.leaveFieldDates), errorText = s.get(K.ariaPickDate)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(
                            variant = ButtonVariant.Secondary,
                            size = ButtonSize.Sm,
                            onClick = { pickerOpen.value = !pickerOpen.value },
                            leading = { Icon(null, null) },
                        ) {
                            Text(dateSummary)
                        }
                        // A pick always sets both days together; the highlights and the allowed
                        // days come from the loaded context.
                        if (pickerOpen.value) DateRangePicker(
                            from = from.value,
                            to = to.value,
                            onPick = { start, end -> from.value = start; to.value = end },
                            highlights = context.calendar ?: emptyMap(),
                            firstDay = context.firstDay,
                            allowed = context.rules::allows,
                            oneDayOnly = RequestKind.Leave.oneDayOnly(context.rules),
                            visibleMonth = visibleMonth.value,
                            onMonthChange = { visibleMonth.value = it },
                            strings = s,
                        )
                        // Hidden when the rules fix the day count for this kind.
                        if (chosen.oneDayOnly(context.rules) == null) OneDayToggle(
                            oneDay = from.value == to.value,
                            onToggle = { on ->
                                val day = from.value
                                if (on && day != null) to.value = day
                            },
                            strings = s,
                        )
                    }
                }
                // The impact view is passed only for Off. The dates run from start to end, using
                // the start as the end when no end is set, or are null without a start.
                if (inRoster) {
                    InRosterNotice(
                        view = impact.value?.okData()?.takeIf { chosen == RequestKind.Off },
                        note = net.zalledor.feature.patterns.ScheduleNote(
                            event = form.covering(kind, from),
                            principle = form.rotation(chosen, context),
                        ),
                        dates = from.value?.let { start -> start..(to.value ?: start) },
                        strings = s,
                        showNames = false,
                    )
                }

                // Present only when the span effect produced a line; the acting-up note always
                // goes with it.
                span.value?.let { line ->
                    Column {
                        Text(
                            line,
                            style = NurseSync.type.labelSm,
                            color = NurseSync.colors.fg,
                            modifier = Modifier.testTag("label-new-request-span-line"),
                        )
                        Text(
                            s.get(K.leaveActingUpOnly),
                            style = NurseSync.type.caption,
                            color = NurseSync.colors.fgSubtle,
                            modifier = Modifier.testTag("label-new-request-acting-up-note"),
                        )
                    }
                }

                // The list is built from the loaded impact rows, shown only where the context
                // permits names, and counted from the list's size.
                if (form.namesVisibleIn(context)) impact.value?.okData()?.let { names ->
                    PeopleList(
                        rows = names.map { impacted -> PersonRow(s.entry(impacted.displayName)) },
                        title = s.get(K.leaveImpactTitle),
                        meta = s.get(K.leaveImpactCount, names.size),
                    )
                }

                // The help text comes from the loaded rules.
                Field(label = s.get(K.msgNewNote), optional = true, help = context.rules.noteHelp.maxNoteLengthCapped) {
                    NTextArea(value = note.value, onValueChange = { note.value = it }, placeholder = s.get(K.msgNotePlaceholder))
                }

                // With a document attached, it shows with a remove action. Otherwise the attach
                // button opens the capture sheet, and while submitting the button swaps its label
                // and ignores clicks.
                attachment.value?.let { document ->
                    Field(label = s.get(K.leaveAttachment)) {
                        AttachedDocument(document, s) { attachment.value = null }
                    }
                } ?: Field(label = s.get(K.leaveAttachment), optional = true) {
                    Button(
                        variant = ButtonVariant.Secondary,
                        onClick = if (submitting.value) { {} } else { { actionsSheet.value = true } },
                        leading = {
                            Icon(null, null)
                        },
                    ) {
                        Text(if (submitting.value) s.get(K.leaveAttaching) else s.get(K.leaveAttach))
                    }
                }
            }
            val scene = LocalScene.current
            ActionBar {
                // The direct-send path, used when no preview step applies.
                if (toReview == null) {
                    Button(
                        enabled = !submitting.value,
                        onClick = {
                            submitting.value = true
                            scope.launch {
                                // The request is built at click time, so it holds the latest kind,
                                // days, type, shift and note.
                                val request = form.request(context, kind, from, to, typeId, shift, note)
                                tellResult(
                                    scene, load(s) { form.send(request, attachment = attachment.value) },
                                    s.get(K.toastNotSent), toaster, scope,
                                ) { done ->
                                    discard.value = request.draft
                                    sent.value = done.serverId
                                    pickedUri.value = null
                                    kind.value = form.defaultKind
                                }
                                // Reset after tellResult returns, so the button is enabled again
                                // after a failed send.
                                submitting.value = false
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The label changes when a document will be sent along with the request.
                        Text(if (attachment.value != null) s.get(K.msgSendWithDocAction) else s.get(K.leaveSendAction))
                    }
                } else {
                    // The label switches to the reviewing text while the preview call runs.
                    Button(enabled = !submitting.value, onClick = toReview, modifier = Modifier.fillMaxWidth()) {
                        Text(if (submitting.value) s.get(K.leaveReviewing) else s.get(K.leaveFieldPreviewAction))
                    }
                }
            }
        }
    }

    if (calendarOpen.value) {
        NSheet(onDismiss = { calendarOpen.value = false }) {
            // Renders nothing until the form context has loaded.
            ctx.value?.let { loaded ->
                TypeCalendar(
                    highlights = loaded.calendar ?: emptyMap(),
                    typeId = typeId.value,
                    onClose = { calendarOpen.value = false },
                )
            }
        }
    }

    attachment.value?.let { document ->
        if (documentSheet.value) {
            NSheet(onDismiss = { documentSheet.value = false }) {
                AttachedDocument(document, s) {}
            }
        }
    }

    if (actionsSheet.value) {
        NSheet(onDismiss = { actionsSheet.value = false }) {
            ListSectionTitle(s.get(K.messageAttachDocument))
            // selectedKey is null, so every opening starts with no choice made. Photo limits the
            // picker to images and File allows any type; the sheet closes as soon as the picker
            // launches.
            Dropdown(
                options = mapOf(
                    CaptureAction.Photo to s.get(K.messageAttachFromPhoto),
                    CaptureAction.File to s.get(K.messageAttachFromFile),
                ),
                selectedKey = null,
                onChange = { action ->
                    when (action) {
                        CaptureAction.Photo -> launcher.launch("image/*")
                        CaptureAction.File -> launcher.launch("*/*")
                    }
                    actionsSheet.value = false
                },
                prompt = s.get(K.messageAttachDocument),
                placeholder = s.get(K.messageAttachFromPhoto),
                modifier = Modifier.fillMaxWidth().testTag("select-leave-capture-action"),
            )
        }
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

/** The swap's two sides: which of their shifts the nurse gives, and which of theirs they take. */
@Composable
private fun SwapPicker(
    rosters: List<net.zalledor.shared.requests.SwapRoster>,
    peers: List<net.zalledor.shared.requests.SwapPeer>,
    shift: String?,
    onPick: (String?) -> Unit,
    strings: Strings,
) {
    // Local to the picker; the parent only ever sees the combined shift string reported through
    // onPick.
    var roster by remember { mutableStateOf<String?>(null) }
    var peer by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Field(label = strings.get(K.leaveSwapGive)) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Picking a roster clears the chosen peer and reports null, so the parent's shift
                // stays unset until a peer from the new roster is picked.
                rosters.forEach { rotation ->
                    ChoiceRow(
                        selected = roster == rotation.rosterId,
                        onClick = { roster = rotation.rosterId; peer = null; onPick(null) },
                    ) {
                        Column {
                            Text(rotation.label, style = NurseSync.type.bodyBold)
                            Text("${rotation.startDate}  ${rotation.endDate}", style = NurseSync.type.caption, color = NurseSync.colors.fgMuted)
                        }
                    }
                }
            }
        }
        // Peers are offered only after a roster is chosen; a peer pick reports "rosterId/userId",
        // for example roster r1 with user u7 gives "r1/u7".
        roster?.let { picked ->
            Field(label = strings.get(K.leaveSwapTake)) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    peers.forEach { candidate ->
                        ChoiceRow(
                            selected = peer == candidate.userId,
                            onClick = { peer = candidate.userId; onPick("$picked/${candidate.userId}") },
                        ) {
                            UserMiniCard(candidate.name)
                        }
                    }
                }
            }
        }
        // The note is driven by the parent's shift, so it shows only once a full pair has been
        // reported.
        if (shift != null) {
            Text(
                strings.get(K.leaveSwapNote),
                style = NurseSync.type.bodySm,
                color = NurseSync.colors.fgSubtle,
                modifier = Modifier.testTag("label-new-request-swap-note")
            )
        }
    }
}

/**
 * The name is truncated to one line and takes the remaining width. The remove link's click label
 * names the file for accessibility services.
 */
@Composable
private fun AttachedDocument(document: Document, strings: Strings, onRemove: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        FileTypeBadge(document.name)
        Text(document.name, style = NurseSync.type.bodyBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        Text(
            strings.get(K.leaveRemove),
            style = NurseSync.type.labelSm,
            color = NurseSync.colors.link,
            modifier = Modifier.clickable(
                onClickLabel = strings.get(K.leaveRemoveLabel, document.name),
                onClick = onRemove,
            ).padding(horizontal = 8.dp, vertical = 6.dp).testTag("action-attached-document-remove"),
        )
    }
}
