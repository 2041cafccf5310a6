/*
 * The announcements screen and its two composers. AnnouncementsScreen shows the sent list under a
 * tab page, with the platform composer for a platform sender (the admin's broadcasts) and the ward
 * composer for anyone else. PlatformComposer keeps
 * the draft, reach count, errors and confirmation request in remembered Compose state and recounts
 * the reach whenever the draft's target changes. It loads options only when the draft needs them,
 * and works out from these values whether sending is blocked. A confirmation dialog appears only
 * while a request id is set, and confirming it hands the shared state to sendPlatformDraft. The small
 * helpers read or write one state value each. PlatformComposerSheet draws the platform form, whose
 * setters write each edit into the draft through Announcements; Composer is the same for one ward's
 * announcement, with the form of DeskSheetContent (DeskScreens.kt).
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.plus
import kotlinx.serialization.json.JsonObject
import net.zalledor.design.BarIcon
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.shared.admin.AdminOptions
import net.zalledor.shared.admin.OptHospital
import net.zalledor.shared.admin.OptJob
import net.zalledor.shared.admin.OptWard
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.Draft
import net.zalledor.shared.manager.Labeled
import net.zalledor.shared.manager.PlatformDraft

/**
 * Reading a state's value during composition subscribes the caller, so it recomposes when that
 * value changes.
 */
private fun selectedIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun confirmValue(state: MutableState<Int?>): Int? {
    return state.value
}

private fun countValue(state: MutableState<Int?>): Int? {
    return state.value
}

private fun countErrorValue(state: MutableState<String?>): String? {
    return state.value
}

private fun textValue(state: MutableState<String?>): String? {
    return state.value
}

private fun flagValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun draftValue(state: MutableState<PlatformDraft>): PlatformDraft {
    return state.value
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setCountValue(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun setCountErrorValue(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun setConfirmValue(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

@Composable
private fun PlatformComposer(
    announcements: Announcements,
    strings: Strings,
    onDismiss: () -> Unit,
    onSent: () -> Unit,
) {
    // remember has no keys here, so the draft is read from announcements only on first composition
    // and later edits live only in this state.
    val draft = remember { mutableStateOf(announcements.platformDraft()) }
    val sent = remember { mutableStateOf(false) }
    val sendError = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf<Int?>(null) }
    val count = remember { mutableStateOf<Int?>(null) }
    val countError = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableIntStateOf(0) }
    // Coroutines launched in this scope are cancelled when the composer leaves the composition.
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // The target is worked out again on every recomposition from the current draft, and it is the
    // key that restarts the effect below.
    val target = announcements.platformTarget(draftValue(draft))
    // Recount the reach whenever the target changes.
    LaunchedEffect(target) {
        // Clearing first keeps a count or error from the previous target from showing while the
        // new lookup runs.
        setCountValue(count, null)
        setCountErrorValue(countError, null)
        // With no target there is nothing to count, so count and error both stay null.
        if (target == null) return@LaunchedEffect
        try {
            setCountValue(
                count,
                announcements.platformReach(draftValue(draft)),
            )
        } catch (cause: CancellationException) {
            // When the target changes, LaunchedEffect cancels the old lookup, and rethrowing keeps
            // that cancellation from being shown as a reach error.
            throw cause
        } catch (cause: Throwable) {
            // Any other failure becomes display text, which then also feeds the blocked check
            // below.
            setCountErrorValue(
                countError,
                announcements.failure(cause),
            )
        }
    }
    // When the draft needs no options, load is null and the dialog gets no audiences.
    val load =
        if (announcements.needsOptions(draftValue(draft))) {
            rememberLoad(
                strings,
                selectedIndex(selected),
            ) {
                announcements.options()
            }
        } else {
            null
        }
    // Whether a count error exists is passed as a flag, not its text.
    val blocked =
        announcements.platformBlocked(
            draftValue(draft),
            countValue(count),
            countErrorValue(countError) != null,
        )
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss = onDismiss, sheetState = sheet) {
        PlatformComposerSheet(
            strings,
            announcements,
            load,
            target,
            blocked,
            draft,
            sent,
            countError,
            count,
            sendError,
            confirm,
        )
    }
    // The dialog is shown only while confirm holds an id, which also picks its title.
    confirmValue(confirm)?.let { requestId ->
        ConfirmDialog(
            title =
                announcements.platformConfirm(
                    requestId,
                ),
            body =
                announcements.platformAudienceName(
                    d = draftValue(draft),
                    options =
                        (load as? Load.Ready)
                            ?.value,
                ),
            confirmLabel = strings[K.announcementSend],
            cancelLabel = strings[K.cancel],
            destructive = false,
            onConfirm =
                remember(
                    scope,
                    announcements,
                    toaster,
                    strings,
                    onSent,
                ) {
                    {
                        // The dialog closes and the sheet shows busy until the send answers.
                        setConfirmValue(confirm, null)
                        setFlag(sent, true)
                        scope.launch { sendPlatformDraft(announcements, toaster, strings, onSent, draft, sent, sendError) }
                    }
                },
            onDismiss = remember { { setConfirmValue(confirm, null) } },
        )
    }
}

@Composable
fun AnnouncementsScreen(
    an: Announcements,
    s: Strings,
    active: String?,
    onBack: (() -> Unit)?,
) {
    val composing = remember { mutableStateOf(false) }
    var showNew by composing
    // The tab index starts at 0 and is shared with the content and both composer callbacks.
    val tab = remember { mutableIntStateOf(0) }
    TabPage(
        title = an.title,
        onBack = onBack,
        s = s,
        actions = { BarIcon(NIcons.add, an.newLabel) { showNew = true } },
    ) { generation, reload -> AnnouncementsTab(s, an, tab, composing, generation, reload) }

    // The composer is emitted after TabPage, so it draws over the page. Dismissing it only hides
    // it, while submitting also bumps the tab index, for example from 0 to 1.
    if (showNew) {
        // Platform announcements use the platform composer, and all others use the ward composer
        // for active, which may be null.
        if (an.platform) PlatformComposer(an, s, { showNew = false }, { showNew = false; tab.intValue += 1 })
        else Composer(an, s, an.ward(active), { showNew = false }, { showNew = false; tab.intValue += 1 })
    }
}

/** The platform composer sheet: audience, title, message, urgency, reach preview and send. */
@Composable
private fun ColumnScope.PlatformComposerSheet(
    strings: Strings,
    announcements: Announcements,
    options: Load<AdminOptions>?,
    preview: JsonObject?,
    blocker: String?,
    draftState: MutableState<PlatformDraft>,
    busyState: MutableState<Boolean>,
    reachErrorState: MutableState<String?>,
    reachState: MutableState<Int?>,
    errorState: MutableState<String?>,
    confirmState: MutableState<Int?>,
) {
    // Reading through delegates makes the sheet recompose when any of these states changes.
    // Delegated reads cannot be smart-cast, which is why reachError and reach need !! further
    // down.
    val draft by draftState
    val busy by busyState
    val reachError by reachErrorState
    val reach by reachState
    val error by errorState
    // The column scrolls and uses imePadding so the text fields stay above the on-screen keyboard.
    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.s5)
            .padding(bottom = T.s8)
            .imePadding(),
    ) {
        Text(strings.get(K.opsBcNew), color = Ink.primary, style = TypeScale.title)
        Spacer(Modifier.height(T.s5))
        Text(strings.get(K.announcementAudience), color = Ink.quiet, style = TypeScale.eyebrow)
        Spacer(Modifier.height(T.s2))
        // Selected state comes from comparing codes with the draft, and every row is disabled
        // while busy, so no edits happen mid-send.
        for (labeled in announcements.platformAudiences) {
            OptionRow(labeled.label, draft.audience == labeled.code, !busy) {
                pickAudience(announcements, labeled, draftState)
            }
        }
        // Null options show nothing, Loading shows two skeleton rows, Failed shows its message,
        // and only Ready shows the target pickers.
        when (options) {
            null -> {}
            Load.Loading -> LoadingSkeleton(2, 44)
            is Load.Failed -> Text(options.text, color = Ink.secondary, style = TypeScale.caption)
            is Load.Ready -> {
                Spacer(Modifier.height(T.s3))
                val value = options.value
                // A role audience picks jobs plus an optional hospital scope. Every other audience
                // picks a single hospital, and a department audience also picks a ward.
                if (draft.audience != "PLATFORM_ROLE") {
                    Text(strings.get(K.opsBcPickHospital), color = Ink.quiet, style = TypeScale.eyebrow)
                    Spacer(Modifier.height(T.s2))
                    for (hospital in value.hospitals) {
                        OptionRow(hospital.name, draft.hospital == hospital.id, !busy) {
                            pickHospital(announcements, hospital, draftState)
                        }
                    }
                    // The ward list needs the hospital object, found by the draft's id. If that id
                    // matches no loaded hospital, no ward list is shown.
                    val picked = value.hospitals.firstOrNull { it.id == draft.hospital }
                    if (draft.audience == "PLATFORM_DEPARTMENT" && picked != null) {
                        Spacer(Modifier.height(T.s3))
                        Text(strings.get(K.opsBcPickDepartment), color = Ink.quiet, style = TypeScale.eyebrow)
                        Spacer(Modifier.height(T.s2))
                        // Inactive wards are filtered out, so only active wards can be chosen.
                        for (ward in picked.wards.filter { it.active }) {
                            OptionRow(ward.name, draft.ward == ward.id, !busy) {
                                pickWard(announcements, ward, draftState)
                            }
                        }
                    }
                } else {
                    Text(strings.get(K.opsBcPickRoles), color = Ink.quiet, style = TypeScale.eyebrow)
                    Spacer(Modifier.height(T.s2))
                    // Only active jobs are listed. A row counts as selected when its code is in
                    // draft.roles, so several roles can be on at once.
                    for (job in value.jobs.filter { it.active }) {
                        OptionRow(job.name, job.code in draft.roles, !busy) {
                            toggleRole(announcements, job, draftState)
                        }
                    }
                    Spacer(Modifier.height(T.s3))
                    // Offers every hospital as the first choice, then each hospital as an id and
                    // name pair. The chosen id goes to setRoleHospitals.
                    OptionGroup(
                        strings.get(K.opsBcRoleIn),
                        strings.get(K.opsBcEveryHospital),
                        draft.hospital,
                        value.hospitals.map { it.id to it.name },
                    ) { setRoleHospitals(announcements, draftState, it) }
                }
            }
        }
        Spacer(Modifier.height(T.s5))
        // Each keystroke goes through setTitle, so Announcements controls what ends up in the draft
        // title.
        OutlinedTextField(
            value = draft.title,
            onValueChange = { setTitle(announcements, draftState, it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text(strings.get(K.announcementTitleField)) },
            supportingText = { Text(strings.get(K.opsBcTitleHint)) },
            singleLine = true,
        )
        Spacer(Modifier.height(T.s3))
        // Shows at least three lines and grows to at most eight before it scrolls.
        OutlinedTextField(
            value = draft.message,
            onValueChange = { setMessage(announcements, draftState, it) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy,
            label = { Text(strings.get(K.announcementMessageField)) },
            maxLines = 8,
            minLines = 3,
        )
        Spacer(Modifier.height(T.s3))
        Text(strings.get(K.announcementUrgency), color = Ink.quiet, style = TypeScale.eyebrow)
        Spacer(Modifier.height(T.s2))
        // Segmented gets no busy flag here, so setUrgency itself ignores picks made while busy.
        Segmented(
            announcements.platformUrgencies.map { it.code to it.label },
            draft.urgency,
            { setUrgency(announcements, busyState, draftState, it) },
        )
        Spacer(Modifier.height(T.s5))
        // The reach area appears only when a preview exists. A reach error takes priority, then a
        // known reach line, and a one-row skeleton shows while reach is still null.
        if (preview != null) {
            if (reachError != null) {
                Text(reachError!!, color = Ink.secondary, style = TypeScale.caption)
            } else if (reach != null) {
                Text(announcements.platformReachLine(reach!!), color = Ink.primary, style = TypeScale.label)
            } else {
                LoadingSkeleton(1, 18)
            }
        }
        // Send errors show in the warning colour, apart from the neutral reach error above.
        error?.let {
            Spacer(Modifier.height(T.s3))
            Text(it, color = Ink.bad, style = TypeScale.caption)
        }
        Spacer(Modifier.height(T.s4))
        // Send is enabled only when there is no blocker and the reach is known. The click stores
        // that reach in confirmState, so a null reach is never stored from this button.
        PrimaryButton(
            strings.get(K.announcementSend),
            busy,
            { setPlatformReach(confirmState, reach) },
            enabled = blocker == null && reach != null,
        )
        // The blocker text explains why send is disabled and sits under the button.
        blocker?.let {
            Spacer(Modifier.height(T.s2))
            Text(it, color = Ink.secondary, style = TypeScale.caption)
        }
    }
}

// ── settings ─────────────────────────────────────────────────────────

fun pickAudience(announcements: Announcements, labeled: Labeled, draft: MutableState<PlatformDraft>) {
    // The audience code goes through Announcements.pick, which decides how the rest of the draft
    // looks after the switch.
    draft.value = announcements.pick(draft.value, labeled.code)
}

/**
 * Unlike the other setters, this one updates the draft directly instead of going through
 * Announcements.
 */
fun pickHospital(announcements: Announcements, hospital: OptHospital, draft: MutableState<PlatformDraft>) {
    // Clearing ward whenever the hospital changes keeps a ward from the previous hospital from
    // staying selected.
    draft.value = draft.value.copy(hospital = hospital.id, ward = null)
}

fun pickWard(announcements: Announcements, ward: OptWard, draft: MutableState<PlatformDraft>) {
    // Only the ward id is stored; the hospital chosen earlier stays as it is.
    draft.value = announcements.withWard(draft.value, ward.id)
}

fun toggleRole(announcements: Announcements, job: OptJob, draft: MutableState<PlatformDraft>) {
    // Each call flips one job code, so tapping the same row twice restores the set.
    draft.value = announcements.toggleRole(draft.value, job.code)
}

fun setRoleHospitals(announcements: Announcements, draft: MutableState<PlatformDraft>, value: String?) {
    // The value is the id chosen in the hospital option group and is passed on unchanged.
    draft.value = announcements.withHospital(draft.value, value)
}

fun setTitle(announcements: Announcements, draft: MutableState<PlatformDraft>, value: String) {
    // Each change to the title field goes through withText, which cuts it to its limit.
    draft.value = announcements.withText(draft.value, value, draft.value.message)
}

fun setMessage(announcements: Announcements, draft: MutableState<PlatformDraft>, value: String) {
    // Each change to the message field goes through withText, which cuts it to its limit.
    draft.value = announcements.withText(draft.value, draft.value.title, value)
}

/**
 * While busy is true the call does nothing and the draft keeps its current urgency.
 */
fun setUrgency(announcements: Announcements, busy: MutableState<Boolean>, draft: MutableState<PlatformDraft>, value: String) {
    if (!busy.value) {
        draft.value = announcements.withUrgency(draft.value, value)
    }
}

/**
 * Writes the given value into whichever state is passed; the composer passes confirmState and the
 * current reach.
 */
fun setPlatformReach(reachTarget: MutableState<Int?>, value: Int?) {
    reachTarget.value = value
}

/*
 * Shows an announcement composer for one ward in a fully expanded bottom sheet and, while a
 * pending count is set, a send confirmation dialog. Draft, input, sending and error state live in
 * remembered holders handed to DeskSheetContent (DeskScreens.kt) and confirmSend, so all share one
 * copy. The target is derived from draft and ward on every recomposition, and its reach is fetched
 * again only when it changes.
 */
@Composable
private fun Composer(
    announcements: Announcements,
    strings: Strings,
    ward: String?,
    onDismiss: () -> Unit,
    onSent: () -> Unit,
) {
    val draft = remember { mutableStateOf(Draft()) }
    val titleInput = remember { mutableStateOf("") }
    val messageInput = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sendError = remember { mutableStateOf<String?>(null) }
    val pendingCount = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current

    // Recomputed on each recomposition; a null target leaves reach null, since there is no
    // audience to count.
    val target = announcements.target(draft.value, ward)
    val reachCount = remember { mutableStateOf<Int?>(null) }
    val reachError = remember { mutableStateOf<String?>(null) }
    // Recounts the audience's reach whenever the target changes.
    LaunchedEffect(target) {
        // Cleared first so a count or error from the previous target never shows while the new one
        // loads.
        reachCount.value = null
        reachError.value = null
        val at = target ?: return@LaunchedEffect
        try {
            reachCount.value = announcements.reach(at)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            reachError.value = announcements.failure(e)
        }
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss, sheetState) {
        DeskSheetContent(
            strings, announcements, ward, target,
            draft, sending, titleInput, messageInput, reachError, reachCount, sendError, pendingCount,
        )
    }

    // Asks for confirmation while a send is pending.
    pendingCount.value?.let {
        // Cancelling only clears pendingCount, which removes the dialog; confirming passes the
        // shared holders on to confirmSend.
        ConfirmDialog(
            announcements.confirmTitle(it),
            announcements.confirmBody(draft.value),
            strings.get(K.announcementSend),
            strings.get(K.cancel),
            false,
            { confirmSend(target, scope, pendingCount, sending, sendError, announcements, toaster, strings, onSent, draft) },
            { pendingCount.value = null },
        )
    }
}

/** Closes the confirmation and sends the draft to [target] in [scope]. */
private fun confirmSend(
    target: JsonObject?,
    scope: CoroutineScope,
    pendingCount: MutableState<Int?>,
    sending: MutableState<Boolean>,
    sendError: MutableState<String?>,
    announcements: Announcements,
    toaster: Toaster,
    strings: Strings,
    onSent: () -> Unit,
    draft: MutableState<Draft>,
) {
    pendingCount.value = null
    val body = target ?: return
    sending.value = true
    sendError.value = null
    scope.launch { sendAnnouncement(announcements, body, toaster, strings, onSent, draft, sending, sendError) }
}
