/*
 * Shows a bottom-sheet form for creating or editing a policy through a PolicyEditor.
 * PolicyEditorSheet owns every piece of mutable state and passes the holders to SheetContent,
 * which both reads and writes them, so the two stay in step. Each edit replaces the whole
 * PolicyDraft value. A LaunchedEffect recomputes the impact preview whenever the start date or the
 * counter changes. The start date is set through a date dialog limited to the editor's day range,
 * and submitting calls create or update depending on the mode, with the buttons disabled while a
 * request is running.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.LocalToast
import net.zalledor.design.NSheet
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ImpactView
import net.zalledor.shared.manager.PolicyDraft
import net.zalledor.shared.manager.PolicyEditor

@Composable
fun PolicyEditorSheet(
    e: PolicyEditor,
    s: Strings,
    onDismiss: () -> Unit,
    saved: () -> Unit,
) {
    // e.start() runs only on the first composition. Because remember has no keys, the draft
    // survives recompositions, and passing a different PolicyEditor later does not reset it.
    val draft = remember { mutableStateOf(e.start()) }
    val saving = remember { mutableStateOf(false) }
    val impact = remember { mutableStateOf<ImpactView?>(null) }
    val impactError = remember { mutableStateOf<String?>(null) }
    // Every form edit in SheetContent passes counter to setDraft, and counter is a key of the
    // preview effect. from is a key as well, so a date picked in the dialog still triggers a
    // recompute even though it is written straight to draft.
    val counter = remember { mutableIntStateOf(0) }
    val showDatePicker = remember { mutableStateOf(false) }
    // A non-null value makes the confirm dialog below appear and is the argument handed to
    // cancelScheduled. Setting it back to null hides the dialog.
    val cancelTarget = remember { mutableStateOf<String?>(null) }
    // This scope is tied to the sheet's composition, so coroutines launched from click handlers
    // are cancelled when the sheet leaves composition.
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current

    // Recompute the impact preview whenever the start date or the edit counter changes.
    LaunchedEffect(draft.value.from, counter.intValue) {
        // Both values are cleared first, so ImpactPanel shows neither a stale preview nor a stale
        // error while the new result is loading.
        impact.value = null
        impactError.value = null
        try {
            // draft.value is read when the effect starts, so the preview reflects the draft as it
            // stood at the key change.
            impact.value = e.impact(draft.value)
        } catch (ex: CancellationException) {
            // When a key changes, Compose cancels the running effect. Rethrowing lets that
            // cancellation finish normally instead of being turned into an error message by
            // impactFailure.
            throw ex
        } catch (t: Throwable) {
            // Any other failure is turned into a message by impactFailure, and impact stays null,
            // so the panel shows only the error.
            impactError.value = e.impactFailure(t)
        }
    }

    // skipPartiallyExpanded makes the sheet open straight to its full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss, sheetState) {
        SheetContent(
            editor = e,
            strings = s,
            scope = scope,
            toaster = toaster,
            onDismiss = onDismiss,
            saved = saved,
            draft = draft,
            saving = saving,
            impact = impact,
            impactError = impactError,
            showDatePicker = showDatePicker,
            cancelTarget = cancelTarget,
            counter = counter,
        )
    }

    // The dialog is composed only while the flag is true. Its picker state is remembered inside
    // this block, so each opening starts again from the current draft.from.
    if (showDatePicker.value) {
        // Only days between the editor's first and last day can be picked.
        val first = LocalDate.parse(e.firstDay).toEpochDays() * 86400000L
        val last = LocalDate.parse(e.lastDay).toEpochDays() * 86400000L
        val pickerState =
            rememberDatePickerState(
                initialSelectedDateMillis = LocalDate.parse(draft.value.from).toEpochDays() * 86400000L,
                selectableDates =
                    object : SelectableDates {
                        // Both bounds are inclusive. The picker passes the UTC-midnight millis of
                        // each candidate day, so firstDay and lastDay themselves can be selected.
                        override fun isSelectableDate(utcTimeMillis: Long): Boolean =
                            first <= utcTimeMillis && utcTimeMillis <= last
                    },
            )
        DatePickerDialog(
            onDismissRequest = { showDatePicker.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        pickerState.selectedDateMillis?.let { millis ->
                            val picked = LocalDate.fromEpochDays((millis / 86400000L).toInt())
                            // Dividing by the milliseconds per day recovers the epoch day:
                            // 172,800,000 / 86,400,000 = 2. toString produces the ISO form that
                            // parse above reads back. If no date is selected, confirming just
                            // closes the dialog without changing the draft.
                            draft.value = PolicyDraftOps.setFrom(draft.value, picked.toString())
                        }
                        showDatePicker.value = false
                    }
                ) { Text(text = s.get(K.policyFormConfirmBtn)) }
            },
            dismissButton = {
                TextButton(onClick = { showDatePicker.value = false }) {
                    Text(text = s.get(K.policyFormCancelBtn))
                }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }

    // Reading the value into a local gives the confirm lambda a non-null value to capture.
    val target = cancelTarget.value
    if (target != null) {
        ConfirmDialog(
            s.get(K.policyCancelScheduledConfirm),
            s.get(K.policyCancelScheduledBody),
            s.get(K.policyCancelScheduled),
            s.get(K.policyKeepScheduled),
            true,
            {
                // The order is toast, then onDismiss, then saved. If cancelScheduled throws, those
                // steps are skipped, but finally still clears saving.
                scope.launch {
                    saving.value = true
                    try {
                        e.cancelScheduled(target)
                        Toasts.show(toaster, s, K.policyCancelScheduled)
                        onDismiss()
                        saved()
                    } finally {
                        saving.value = false
                    }
                }
            },
            { cancelTarget.value = null },
        )
    }
}

/**
 * Lays out the form without holding any state of its own. All holders come from PolicyEditorSheet,
 * so writes made here drive the preview effect and the dialogs there.
 */
@Composable
private fun SheetContent(
    editor: PolicyEditor,
    strings: Strings,
    scope: CoroutineScope,
    toaster: Toaster,
    onDismiss: () -> Unit,
    saved: () -> Unit,
    draft: MutableState<PolicyDraft>,
    saving: MutableState<Boolean>,
    impact: MutableState<ImpactView?>,
    impactError: MutableState<String?>,
    showDatePicker: MutableState<Boolean>,
    cancelTarget: MutableState<String?>,
    counter: MutableIntState,
) {
    // widthIn caps the form at 560dp on wide screens, while fillMaxWidth fills narrower ones.
    // verticalScroll lets a long form scroll inside the sheet.
    Column(
        modifier =
            Modifier.widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Header.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "§ ${strings.get(K.policyEditorKicker)}",
                style = NSyncType.mono(10.sp, FontWeight.Bold).copy(letterSpacing = 2.2.sp),
                color = NSyncTokens.color.fg3,
            )
            // Title and subtitle are chosen by editor.mode; any mode other than Create gets the
            // Edit texts.
            Text(
                text =
                    if (editor.mode == PolicyEditor.Mode.Create) {
                        strings.get(K.policyEditorTitleCreate)
                    } else {
                        strings.get(K.policyEditorTitleEdit)
                    },
                style = NSyncType.sans(17.sp, FontWeight.Bold),
                color = NSyncTokens.color.fg0,
            )
        }
        Text(
            text =
                if (editor.mode == PolicyEditor.Mode.Create) {
                    strings.get(K.policyEditorSubCreate)
                } else {
                    strings.get(K.policyEditorSubEdit)
                },
            style = NSyncType.sans(12.5.sp),
            color = NSyncTokens.color.fg2,
        )

        // Global error banner.
        val err = draft.value.error
        // The banner appears only while the draft carries an error. Failed submits put
        // result.message there through setError, so the user sees it without the sheet closing.
        if (err != null) {
            Row(
                modifier =
                    Modifier.fillMaxWidth()
                        .clip(NSyncShapes.md)
                        .background(NSyncTokens.color.warnBg)
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Box(
                    modifier =
                        Modifier.width(2.dp)
                            .height(34.dp)
                            .background(NSyncTokens.color.warn)
                )
                NCCIcon(
                    glyph = NCCGlyph.REGULATOR,
                    modifier = Modifier.size(20.dp),
                    tint = NSyncTokens.color.fg1,
                )
                // weight(1f) gives the text column whatever width the bar and icon leave, so long
                // error messages wrap instead of pushing the icon off the row.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(
                        text = strings.get(K.policyFormErrorTitle),
                        style = NSyncType.sans(12.sp, FontWeight.Bold),
                        color = NSyncTokens.color.warn,
                    )
                    Text(
                        text = err,
                        style = NSyncType.mono(11.5.sp),
                        color = NSyncTokens.color.fg1,
                    )
                }
            }
        }

        // Title.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            FormLabel(strings.get(K.policyFormTitle))
            // Each keystroke builds a new draft with PolicyDraftOps.setTitle and hands it,
            // together with counter, to setDraft.
            NField(
                value = draft.value.title,
                placeholder =
                    strings.get(K.policyFormTitleHint) +
                        " (e.g. Sick leave auto-approve)",
                onValueChange = { v -> setDraft(counter, draft, PolicyDraftOps.setTitle(draft.value, v)) },
                fillWidth = true,
                monospace = true,
            )
            Text(
                text = strings.get(K.policyFormTitleHint),
                style = NSyncType.mono(10.5.sp),
                color = NSyncTokens.color.fg3,
            )
        }

        // Kind dropdown.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            FormLabel(strings.get(K.policyFormKind))
            // The order of the options list sets the order of the menu. The when in labelOf has no
            // else, so it must cover every PolicyKind; adding a kind needs a label branch here and
            // a hint branch below, or the code does not compile.
            NSelect(
                value = draft.value.kind,
                options =
                    listOf(
                        PolicyKind.AUTO_APPROVE,
                        PolicyKind.NOTIFY,
                        PolicyKind.ESCALATE,
                        PolicyKind.REQUIRE_COMMENT,
                        PolicyKind.CUSTOM,
                    ),
                onValueChange = { k -> setDraft(counter, draft, PolicyDraftOps.setKind(draft.value, k)) },
                labelOf = {
                    when (it) {
                        PolicyKind.AUTO_APPROVE -> strings.get(K.policyFormKindAutoApprove)
                        PolicyKind.ESCALATE -> strings.get(K.policyFormKindEscalate)
                        PolicyKind.REQUIRE_COMMENT -> strings.get(K.policyFormKindRequireComment)
                        PolicyKind.NOTIFY -> strings.get(K.policyFormKindNotify)
                        PolicyKind.CUSTOM -> strings.get(K.policyFormKindCustom)
                    }
                },
            )
            // The hint follows the currently selected kind and changes as soon as setKind updates
            // the draft.
            Text(
                text =
                    when (draft.value.kind) {
                        PolicyKind.AUTO_APPROVE -> strings.get(K.policyFormKindAutoApproveHint)
                        PolicyKind.ESCALATE -> strings.get(K.policyFormKindEscalateHint)
                        PolicyKind.REQUIRE_COMMENT ->
                            strings.get(K.policyFormKindRequireCommentHint)
                        PolicyKind.NOTIFY -> strings.get(K.policyFormKindNotifyHint)
                        PolicyKind.CUSTOM -> strings.get(K.policyFormKindCustomHint)
                    },
                style = NSyncType.sans(11.5.sp),
                color = NSyncTokens.color.fg2,
            )
        }

        // active_from + active_until.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                FormLabel(strings.get(K.policyFormActiveFrom))
                // Opening the picker only flips the shared flag; the dialog itself is composed in
                // PolicyEditorSheet.
                NButton(
                    kind = NSButtonKind.SECONDARY,
                    onClick = { showDatePicker.value = true },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(text = draft.value.from, style = NSyncType.mono()) }
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                FormLabel(strings.get(K.policyFormActiveUntil))
                // A null until is shown as a dash.
                NButton(
                    kind = NSButtonKind.SECONDARY,
                    onClick = { /* minimal until-editor: keep null (open-ended) */ },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(text = draft.value.until ?: "—") }
            }
        }

        // ConstraintEditor.
        ConstraintEditor(
            overlap = draft.value.overlap,
            minStaff = draft.value.minStaff,
            notifyFilter = draft.value.notifyFilter,
            onOverlapChange = { v ->
                setDraft(counter, draft, PolicyDraftOps.setOverlap(draft.value, v))
            },
            onMinStaffChange = { v ->
                setDraft(counter, draft, PolicyDraftOps.setMinStaff(draft.value, v))
            },
            onNotifyFilterChange = { v ->
                setDraft(counter, draft, PolicyDraftOps.setNotifyFilter(draft.value, v))
            },
            strings = strings,
        )

        // Impact panel.
        ImpactPanel(impact = impact.value, error = impactError.value, strings = strings)

        NSDivider()

        // Submit button row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ) {
            // busy combines the local saving flag with draft.submitting. While it is true, both
            // buttons are disabled and the submit button shows its loading state, so a second
            // submit cannot start.
            val busy = saving.value || draft.value.submitting
            // The mode is read during composition and captured by the click lambda.
            val isCreate = editor.mode == PolicyEditor.Mode.Create
            NButton(
                loading = busy,
                disabled = busy,
                icon = NCCGlyph.TICK,
                onClick = {
                    scope.launch {
                        // saving is set before any request. finally clears it on every exit path,
                        // including the early return and thrown exceptions.
                        saving.value = true
                        try {
                            if (isCreate) {
                                // draftOf reads draft.value when the coroutine runs, not when the
                                // button was drawn.
                                val result = editor.create(draftOf(draft))
                                // On success the order is toast, onDismiss, then saved. On failure
                                // the message is stored in the draft's error, which shows the
                                // banner and leaves the sheet open.
                                if (result.ok) {
                                    Toasts.show(toaster, strings, K.policyToastCreated)
                                    onDismiss()
                                    saved()
                                } else {
                                    setDraft(
                                        counter,
                                        draft,
                                        PolicyDraftOps.setError(draft.value, result.message),
                                    )
                                }
                            } else {
                                // Updating needs the original policy. If there is none, the
                                // coroutine returns without sending a request, and finally still
                                // clears saving.
                                val onHand = editor.original ?: return@launch
                                // The patch is the difference between the current draft and the
                                // original. The id and the original itself come from onHand.
                                val result =
                                    editor.update(
                                        onHand.id,
                                        PolicyEditor.diffPatch(draft.value, onHand),
                                        onHand,
                                    )
                                if (result.ok) {
                                    Toasts.show(toaster, strings, K.policyToastUpdated)
                                    onDismiss()
                                    saved()
                                } else {
                                    setDraft(
                                        counter,
                                        draft,
                                        PolicyDraftOps.setError(draft.value, result.message),
                                    )
                                }
                            }
                        } finally {
                            saving.value = false
                        }
                    }
                },
            ) {
            }
            // Cancel only calls onDismiss and sends nothing. It is disabled while busy, so the
            // sheet cannot be closed mid-request through this button.
            NButton(
                kind = NSButtonKind.SECONDARY,
                disabled = busy,
                onClick = onDismiss,
            ) { Text(text = strings.get(K.policyFormCancelBtn)) }
        }
    }
}

// --------------------------------------------------------

private fun draftOf(state: MutableState<PolicyDraft>) = state.value
