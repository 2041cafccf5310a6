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
                // The scheduled list is fetched from the editor on every recomposition, and the
                // section is hidden when the list is empty.
                val scheduled = editor.scheduled()
                if (scheduled.isNotEmpty()) {
                    Spacer(Modifier.height(T.S6))
                    Text(strings.get(K.policyScheduledTitle), color = Ink.secondary, style = TypeScale.label)
                    for (row in scheduled) {
                        Spacer(Modifier.height(T.S3))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(row.line, Modifier.weight(1f), color = Ink.primary, style = TypeScale.caption)
                            StatusChip(row.scope)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // A row's buttons appear only when it is cancellable, and the edit
                            // button also needs the row to be editable. A row that is not
                            // cancellable shows only a note.
                            if (row.cancellable) {
                                if (row.editable) {
                                    TextButton(
                                        onClick = { editScheduled(editor, row, { draft }, { draft = it }) },
                                        enabled = !busy,
                                    ) {
                                        Text(strings.get(K.policyEditScheduled), style = TypeScale.label)
                                    }
                                }
                                // Tapping cancel only stores the row id in pendingCancel; this
                                // handler does not call the editor.
                                TextButton(onClick = { pendingCancel = row.id }, enabled = !busy) {
                                    Text(strings.get(K.policyCancelScheduled), style = TypeScale.label)
                                }
                            } else {
                                Text(
                                    strings.get(K.policyScheduledNotYours),
                                    color = Ink.secondary,
                                    style = TypeScale.caption,
                                )
                            }
                        }
                    }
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

/** Loads the scheduled row into the draft for editing. */
private fun editScheduled(editor: PolicyEditor, row: ScheduledRow, getDraft: () -> PolicyDraft, setDraft: (PolicyDraft) -> Unit) {
    // Only the row's id reaches the editor, which builds the new draft itself from the current
    // one.
    setDraft(editor.editScheduled(getDraft(), row.id))
}
