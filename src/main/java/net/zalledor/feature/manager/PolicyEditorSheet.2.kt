/*
 * Shows one policy as a Compose sheet and keeps the user's edits in a local draft that starts from
 * the view model's saved draft. Every change goes through the PolicyEditor, which takes the
 * current draft and returns a new one that replaces it. Errors, the restore button, the nature
 * choice and the scheduled rows are all read from the editor against that draft on each
 * recomposition. The three private helpers at the end wrap editor calls with getter and setter
 * lambdas. Saving is handed to savePolicy together with the coroutine scope, a setter for the busy
 * flag and the dismiss and release callbacks.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.PrimaryButton
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.manager.PolicyDraft
import net.zalledor.shared.manager.PolicyEditor
import net.zalledor.shared.manager.ScheduledRow

/**
 * Edits one policy: its documented default, its value, its nature, the scheduled work already
 * set for it, and saving.
 */
@Composable
fun PolicyEditorSheet(
    data: ManagerConsoleData,
    onDismiss: () -> Unit,
    onNotifyRelease: (List<String>) -> Unit = {},
    vm: PolicyEditorViewModel = koinViewModel(),
    scope: CoroutineScope = rememberCoroutineScope(),
) {
    val library = LocalPurposeLibrary.current
    val strings = es()
    val toaster = LocalToaster.current

    // The editor and the saved draft are read from the view model on every recomposition, and a
    // null editor shows Missing instead of the sheet.
    val editor = vm.editor
    val saved = vm.saved
    // remember has no key, so the draft takes the saved value only on first composition, and later
    // changes to vm.saved do not overwrite edits while this sheet stays composed.
    var draft by remember { mutableStateOf(saved) }
    // While busy is true, every edit button and tappable card is disabled, and the flag is passed
    // to the save button; only the lambda given to savePolicy sets it.
    var busy by remember { mutableStateOf(false) }
    // Holds the id of the scheduled row whose cancel button was tapped last.
    var pendingCancel by remember { mutableStateOf<String?>(null) }
    var recoveryOpen by remember { mutableStateOf(false) }
    // Passed with the draft to editor.canSave to decide whether the save button is enabled.
    var saveWarned by remember { mutableStateOf(false) }

    // The shop rule open for updating, if any.
    var updatingId by remember { mutableStateOf<String?>(null) }
    // The shop rules selected for deletion.
    var deletingSelection by remember { mutableStateOf<Set<String>>(emptySet()) }

    // The open rule is found by id in the current shop list, so if that rule is no longer there
    // the lookup gives null and the policy sheet shows again, even though updatingId keeps its
    // value.
    val updating: PurposeOverride? = updatingId?.let { id -> library.shop.value.firstOrNull { it.id == id } }
    // A missing editor is checked first, so it wins over an open rule.
    if (editor == null) {
        Missing()
    } else if (updating != null) {
        // Replaces the whole policy sheet. The draft and the other state are remembered above this
        // branch, so they are still there when onClose clears updatingId and the policy sheet
        // comes back.
        PurposeEditorSheet(
            data = data,
            existing = updating,
            existingIds = library.shop.value.map { it.id },
            onClose = { updatingId = null },
        )
    } else {
        NSheet(strings.get(K.policies), onDismiss) {
            // Scrolling comes before imePadding, so the keyboard inset adds space inside the
            // scrolled content and the fields near the bottom stay reachable.
            Column(
                Modifier
                    .verticalScroll(rememberScrollState())
                    .imePadding()
                    .padding(horizontal = T.S5)
                    .padding(bottom = T.S6)
            ) {
                Text(editor.name, color = Ink.primary, style = TypeScale.heading)
                Spacer(Modifier.height(T.S2))
                Text(editor.description, color = Ink.secondary, style = TypeScale.caption)
                if (editor.hasDocumented) {
                    Spacer(Modifier.height(T.S5))
                    Well {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                strings.get(K.policyDocumentedDefault),
                                color = Ink.secondary,
                                style = TypeScale.caption,
                            )
                            // hasDocumented can be true while documentedText is null, and then
                            // only the label is shown.
                            editor.documentedText?.let { documented ->
                                Spacer(Modifier.width(T.S2))
                                LtrText(
                                    documented,
                                    TypeScale.caption.copy(fontWeight = FontWeight.Bold),
                                    Ink.primary,
                                )
                            }
                            // The weighted spacer fills the row, pushing the restore button to the
                            // far end.
                            Spacer(Modifier.weight(1f))
                            // The restore button appears only when the editor reports that the
                            // draft differs from the default.
                            if (!editor.atDefault(draft)) {
                                TextButton(
                                    onClick = { restoreDefault(editor, { draft }, { draft = it }) },
                                    enabled = !busy,
                                ) {
                                    Text(strings.get(K.policyRestoreDefault), style = TypeScale.label)
                                }
                            }
                        }
                    }
                }
                Spacer(Modifier.height(T.S5))
                // The control shows the draft and replaces it with whatever value it reports.
                Control(editor, strings, draft, busy) { draft = it }
                // Nothing is cached: each error is recomputed from the current draft, so it
                // disappears as soon as an edit makes the draft valid.
                editor.valueError(draft)?.let { error ->
                    Spacer(Modifier.height(T.S3))
                    Refusal(error)
                }
                Spacer(Modifier.height(T.S6))
                // When the nature can be edited, two tappable cards are shown. Otherwise the
                // current nature is shown as a read-only chip with its note.
                if (editor.natureEditable) {
                    Text(strings.get(K.policyNature), color = Ink.secondary, style = TypeScale.label)
                    Spacer(Modifier.height(T.S3))
                    // Each entry pairs the fixed flag with its title key and note key, so the
                    // fixed card is built first and the variable card second.
                    for ((fixed, keys) in listOf(
                        true to (K.policyFixed to K.policyFixedNote),
                        false to (K.policyVariable to K.policyVariableNote),
                    )) {
                        // Whether a card is selected depends on the editor's reading of the draft,
                        // not on a separate UI flag.
                        val selected = editor.fixed(draft) == fixed
                        val tone = if (fixed) Ink.bad else Ink.warn
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(bottom = T.S2)
                                .clip(RoundedCornerShape(T.RSm))
                                .background(
                                    if (selected) tone.copy(alpha = if (Ink.dark) 0.18f else 0.08f) else Ink.line
                                )
                                .clickable(enabled = !busy) {
                                    setSeverity(editor, fixed, { draft }, { draft = it })
                                }
                                .padding(T.S4),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Icon(
                                if (selected) NIcons.check else NIcons.add,
                                null,
                                Modifier.padding(top = 2.dp).size(15.dp),
                                tone,
                            )
                            Spacer(Modifier.width(T.S3))
                            Column {
                                Text(
                                    strings.get(keys.first),
                                    color = tone,
                                    style = TypeScale.label.copy(fontWeight = FontWeight.Bold),
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(strings.get(keys.second), color = Ink.secondary, style = TypeScale.caption)
                            }
                        }
                    }
                } else {
                    Text(strings.get(K.policyNatureStated), color = Ink.secondary, style = TypeScale.label)
                    Spacer(Modifier.height(T.S3))
                    // The read-only chip uses the same mapping as the cards: the bad tone for
                    // fixed and the warn tone for variable.
                    StatusChip(
                        strings.get(if (editor.fixed(draft)) K.policyFixed else K.policyVariable),
                        if (editor.fixed(draft)) Ink.bad else Ink.warn,
                    )
                    Spacer(Modifier.height(T.S2))
                    Text(
                        strings.get(if (editor.fixed(draft)) K.policyFixedNote else K.policyVariableNote),
                        color = Ink.secondary,
                        style = TypeScale.caption,
                    )
                }
                editor.severityError(draft)?.let { error ->
                    Spacer(Modifier.height(T.S3))
                    Refusal(error)
                }
                Spacer(Modifier.height(T.S6))
                Well {
                    PolicyWellContent(strings, busy, editor, draft)
                }
                // The stray error is checked on the whole draft after the well, so it sits just
                // above the save button.
                editor.strayError(draft)?.let { error ->
                    Spacer(Modifier.height(T.S4))
                    Refusal(error)
                }
                Spacer(Modifier.height(T.S6))
                // The click handler captures the draft of this composition together with the busy
                // setter, so savePolicy can mark the sheet busy while it runs and clear the flag
                // afterwards.
                PrimaryButton(
                    strings.get(K.save),
                    busy,
                    { savePolicy(scope, editor, toaster, draft, { busy = it }, onDismiss, onNotifyRelease) },
                    enabled = editor.canSave(draft, saveWarned),
                )
            }
        }
    }
}

/** Resets the draft to the policy's default. */
private fun restoreDefault(editor: PolicyEditor, getDraft: () -> PolicyDraft, setDraft: (PolicyDraft) -> Unit) {
    // The getter reads the delegated state when the button is clicked, so the editor restores from
    // the latest draft and not from a copy taken at composition.
    setDraft(editor.restore(getDraft()))
}

// Sets whether the policy's nature is fixed; the editor returns a new draft.
private fun setSeverity(editor: PolicyEditor, fixed: Boolean, getDraft: () -> PolicyDraft, setDraft: (PolicyDraft) -> Unit) {
    // The editor decides how the draft changes for the chosen nature, and this helper only stores
    // the result.
    setDraft(editor.setSeverity(getDraft(), fixed))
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
