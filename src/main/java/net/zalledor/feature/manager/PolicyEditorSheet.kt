/*
 * Shows a bottom-sheet form for creating or editing a policy through a PolicyEditor.
 * PolicyEditorSheet owns every piece of mutable state and passes the holders to SheetContent,
 * which both reads and writes them, so the two stay in step. Each edit replaces the whole
 * PolicyDraft value. A LaunchedEffect recomputes the impact preview whenever the start date or the
 * counter changes. The start date is set through a date dialog limited to the editor's day range,
 * and submitting saves the draft as a version from that date, with the buttons disabled while a
 * request is running. The rule's scheduled changes are listed, each with its cancel, asked first.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SelectableDates
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import net.zalledor.design.BarIcon
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.EditorKind
import net.zalledor.shared.manager.ImpactView
import net.zalledor.shared.manager.PolicyDraft
import net.zalledor.shared.manager.PolicyEditor
import net.zalledor.shared.manager.SliderRow
import net.zalledor.shared.manager.LadderRow
import net.zalledor.shared.manager.CountRow
import net.zalledor.shared.manager.OptionRow
import net.zalledor.shared.manager.ScheduledRow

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
                            draft.value = e.setFrom(draft.value, picked.toString())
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
                // The outcome's own toast shows either way; only a cancel that went through closes
                // the sheet and reloads.
                saving.value = true
                scope.launch { cancelPolicy(e, target, toaster, onDismiss, saved, saving) }
            },
            { cancelTarget.value = null },
        )
    }
}

private fun draftOf(state: MutableState<PolicyDraft>) = state.value

/** The form: the rule's name and what it means, its control, the impact of the change, and save. */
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
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = T.s5).padding(bottom = T.s8)) {
        Text(editor.name, style = TypeScale.heading, color = Ink.primary)
        if (editor.description.isNotEmpty()) Text(editor.description, style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.s4))
        Control(editor, strings, draftOf(draft), saving.value) { setDraft(counter, draft, it) }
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
                                onClick = { editScheduled(editor, row, { draft.value }, { setDraft(counter, draft, it) }) },
                                enabled = !saving.value,
                            ) {
                                Text(strings.get(K.policyEditScheduled), style = TypeScale.label)
                            }
                        }
                        // Tapping cancel only stores the row id in cancelTarget, which opens
                        // the confirm dialog; this handler does not call the editor.
                        TextButton(onClick = { cancelTarget.value = row.id }, enabled = !saving.value) {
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
        Spacer(Modifier.height(T.s4))
        ImpactSection(strings, saving, showDatePicker, editor, draft, impact, impactError, counter)
        Spacer(Modifier.height(T.s4))
        PrimaryButton(strings.get(K.save), loading = saving.value, enabled = editor.canSave(draftOf(draft), impact.value), onClick = {
            saving.value = true
            scope.launch { savePolicy(editor, toaster, onDismiss, saved, draft, saving) }
        })
    }
}

/** Loads the scheduled row into the draft for editing. */
private fun editScheduled(editor: PolicyEditor, row: ScheduledRow, getDraft: () -> PolicyDraft, setDraft: (PolicyDraft) -> Unit) {
    // Only the row's id reaches the editor, which builds the new draft itself from the current
    // one.
    setDraft(editor.editScheduled(getDraft(), row.id))
}

/** Every edit replaces the draft and ticks the counter the impact preview is keyed on. */
private fun setDraft(counter: MutableIntState, draft: MutableState<PolicyDraft>, value: PolicyDraft) {
    draft.value = value
    counter.intValue++
}

/*
 * Renders the editing control for one policy editor, with a layout chosen by the editor's kind.
 * The composable keeps no state of its own. It reads the current PolicyDraft and asks the
 * PolicyEditor for what to show, such as ranges, options, counts, ladder tiers or lead days. Every
 * edit goes to a helper along with onChange, the editor and that draft, so a change takes effect
 * only when the caller passes a new draft back in. While busy is true the inputs are disabled;
 * lead-day removal instead hands the flag to its handler.
 */
/** Draws the editing controls that fit the editor's kind. */
@Composable
private fun Control(
    editor: PolicyEditor,
    strings: Strings,
    draft: PolicyDraft,
    busy: Boolean,
    onChange: (PolicyDraft) -> Unit,
) {
    // Each branch covers one EditorKind; weights and factors share a branch because their rows
    // have the same shape.
    when (editor.kind) {
        EditorKind.number -> Column {
            // The field shows draft.number as text, and each keystroke sends the whole new string
            // to numberChanged.
            OutlinedTextField(
                value = draft.number,
                onValueChange = { numberChanged(onChange, editor, draft, it) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                singleLine = true,
                isError = editor.numberInvalid(draft),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                label = { Text(strings.get(K.policyValue)) },
                supportingText = if (editor.numberInvalid(draft)) {
                    { Text(strings.get(K.policyOutOfRange)) }
                } else {
                    // A null supportingText leaves no helper line when the value is valid.
                    // numberInvalid is checked both here and for isError, so the red outline and
                    // the out-of-range message always appear together.
                    null
                },
            )
            // The allowed range is shown under the field whether or not the current value is
            // valid.
            Spacer(Modifier.height(T.s3))
            Row {
                Text(
                    strings.get(K.policyAllowedRange),
                    style = TypeScale.caption,
                    color = Ink.secondary,
                )
                Spacer(Modifier.width(T.s2))
                LtrText(editor.rangeText(), TypeScale.caption, Ink.secondary)
            }
        }
        // The label comes from toggleText for the current draft, so it is recomputed from the same
        // draft that sets the switch.
        EditorKind.toggle -> Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                editor.toggleText(draft),
                modifier = Modifier.weight(1f),
                style = TypeScale.heading,
                color = Ink.primary,
            )
            // toggleLocked disables the switch even when not busy, while the label above still
            // shows the current state.
            Switch(
                checked = editor.toggleOn(draft),
                onCheckedChange = { toggleChanged(onChange, editor, draft, it) },
                enabled = !busy && !editor.toggleLocked,
            )
        }
        EditorKind.options -> Column {
            Text(
                strings.get(K.policySelectOptions),
                style = TypeScale.caption,
                color = Ink.secondary,
            )
            Spacer(Modifier.height(T.s3))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s2)) {
                // editor.options(draft) gives each choice with its selected flag already worked
                // out from the draft, so the chips hold no selection state themselves.
                for (pick in editor.options(draft)) {
                    // optionClicked receives the tapped pick together with the draft this row was
                    // drawn from.
                    FilterChip(
                        selected = pick.selected,
                        onClick = { optionClicked(onChange, editor, draft, pick) },
                        label = { Text(pick.label) },
                        enabled = !busy,
                        leadingIcon = if (pick.selected) {
                            { Icon(NIcons.check, contentDescription = null) }
                        } else {
                            // Only selected chips carry the check icon; unselected chips leave the
                            // leading slot empty.
                            null
                        },
                    )
                }
            }
        }
        // Band editing is delegated to bandContent inside a wrapping row, with wider spacing than
        // the option chips.
        EditorKind.band -> FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s5)) {
            bandContent(editor, draft, strings, busy, onChange)
        }
        EditorKind.counts -> Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
            // Each count gets one card: its label and documented default on the left, and a
            // Counter on the right.
            for (count in editor.counts(draft)) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(T.rSm))
                        .background(Ink.line)
                        .padding(T.s3),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(count.label, style = TypeScale.label, color = Ink.primary)
                        Text(
                            "${strings.get(K.policyDefault)}: ${count.documented}",
                            style = TypeScale.caption,
                            color = Ink.secondary,
                        )
                    }
                    // All counters share editor.countCeiling as their upper limit. The trailing
                    // lambda receives the new value and passes it to countChanged together with
                    // the count it belongs to.
                    Counter(
                        strings = strings,
                        label = strings.get(K.policyRequiredCount),
                        value = count.value,
                        ceiling = editor.countCeiling,
                        busy = busy,
                    ) { countChanged(onChange, editor, draft, count, it) }
                }
            }
        }
        EditorKind.weights, EditorKind.factors -> Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
            // Both kinds produce rows with a label, an optional documented default, display text
            // and a numeric value, so one layout serves both.
            val rows = if (editor.kind == EditorKind.weights) {
                editor.weights(draft)
            } else {
                editor.factors(draft)
            }
            for (pick in rows) {
                // With 19 steps the slider snaps to multiples of 0.05. For example, a drag near
                // 0.37 lands on 0.35, and weightChanged receives that float along with the pick.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(T.rSm))
                        .background(Ink.line)
                        .padding(T.s3),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(pick.label, style = TypeScale.label, color = Ink.primary)
                            // The default line appears only when documented is non-null, whereas
                            // count rows always show one.
                            pick.documented?.let {
                                Text(
                                    "${strings.get(K.policyDefault)}: $it",
                                    style = TypeScale.caption,
                                    color = Ink.secondary,
                                )
                            }
                        }
                        // pick.text is the formatted value shown at the right, while the slider
                        // below works on the numeric pick.value.
                        LtrText(pick.text, TypeScale.label, Ink.accent)
                    }
                    // Default 0..1 range split into 20 intervals.
                    Slider(
                        value = pick.value.toFloat(),
                        onValueChange = { weightChanged(onChange, editor, draft, pick, it) },
                        enabled = !busy,
                        steps = 19,
                    )
                }
            }
            // The fairness-budget note is shown only for weights, placed after all the rows.
            if (editor.kind == EditorKind.weights) {
                Text(
                    strings.get(K.policyFairnessBudget),
                    style = TypeScale.caption,
                    color = Ink.secondary,
                )
            }
        }
        // Ranked rows are highlighted and carry their step; tapping a row changes its rank.
        EditorKind.ladder -> Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
            Text(
                strings.get(K.policyLadderOrder),
                style = TypeScale.caption,
                color = Ink.secondary,
            )
            // A tier's position decides how it looks. Above zero it gets the tinted background and
            // a StatusChip labelled by ladderStep(position); at zero it is drawn as unranked.
            for (tier in editor.ladder(draft)) {
                // The whole row is the tap target. Because clickable comes before padding in the
                // modifier chain, the padded area also responds to taps.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(T.rSm))
                        .background(if (tier.position > 0) Ink.accent.copy(alpha = 0.1f) else Ink.line)
                        .clickable(enabled = !busy) { ladderClicked(onChange, editor, draft, tier) }
                        .padding(T.s4),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(tier.label, modifier = Modifier.weight(1f), style = TypeScale.label, color = Ink.primary)
                    if (tier.position > 0) {
                        StatusChip(editor.ladderStep(tier.position), Ink.accent)
                    }
                }
            }
        }
        EditorKind.leadDays -> Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
            // days is read once, so the size check and the indices below all refer to the same
            // list.
            val days = editor.leadDays(draft)
            // Entries are identified by index, not by value, so two entries with the same day
            // count stay separate in leadChanged and removeLead. For example, with leadFloor 1 and
            // leadCeiling 14 the slider gets 12 steps, giving 14 stops at 1 through 14.
            days.forEachIndexed { index, day ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(T.rSm))
                        .background(Ink.line)
                        .padding(horizontal = T.s4, vertical = T.s2),
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The day number is drawn large, with the unit caption taking the
                        // remaining width so the remove icon sits at the far end.
                        LtrText(day.toString(), TypeScale.heading, Ink.primary)
                        Spacer(Modifier.width(T.s2))
                        Text(
                            strings.get(K.policyWarningDaysUnit),
                            modifier = Modifier.weight(1f),
                            style = TypeScale.caption,
                            color = Ink.secondary,
                        )
                        // The last remaining entry cannot be removed.
                        if (days.size > 1) {
                            // BarIcon is given no enabled flag here; busy is passed to removeLead
                            // along with the index instead.
                            BarIcon(
                                NIcons.remove,
                                strings.get(K.policyRemoveEntry),
                            ) { removeLead(busy, onChange, editor, draft, index) }
                        }
                    }
                    // One step per whole day between floor and ceiling.
                    Slider(
                        value = day.toFloat(),
                        onValueChange = { leadChanged(onChange, editor, draft, index, it) },
                        valueRange = editor.leadFloor.toFloat()..editor.leadCeiling.toFloat(),
                        steps = editor.leadCeiling - editor.leadFloor - 1,
                        enabled = !busy,
                    )
                }
            }
            // New entries are added through addLead with the current draft, and the button is
            // disabled while busy.
            TextButton(
                onClick = { addLead(onChange, editor, draft) },
                enabled = !busy,
            ) {
                // The icon has no content description because the text beside it names the action.
                Icon(NIcons.add, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s1))
                Text(strings.get(K.policyAddWarning), style = TypeScale.label)
            }
        }
    }
}

/*
 * Draws the impact part of the policy editor sheet from state the caller hoists and passes in as
 * mutable holders. A tappable effective-date row shows the draft's start date and asks for
 * confirmation, then the impact area shows one of three states: an error with retry, a loading
 * placeholder, or the computed impact. The code only writes `showConfirm`, `retryCount` and
 * `draft`; it reads `busy`, `impact` and `error` and leaves loading the impact to whoever watches
 * those holders.
 */
/**
 * Shows the effective date, then the impact, choosing the error branch first, so a non-null
 * `error` hides any impact value still held.
 */
@Composable
private fun ImpactSection(
    strings: Strings,
    busy: MutableState<Boolean>,
    showConfirm: MutableState<Boolean>,
    editor: PolicyEditor,
    draft: MutableState<PolicyDraft>,
    impact: MutableState<ImpactView?>,
    error: MutableState<String?>,
    retryCount: MutableIntState,
) {
    Text(strings[K.policyImpact], color = Ink.secondary, style = TypeScale.label)
    Spacer(Modifier.height(T.s3))

    // Effective date row; not clickable while busy.
    Row(
        modifier = Modifier.clickable(enabled = !busy.value) { showConfirm.value = true },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(strings[K.policyEffectiveFrom], color = Ink.secondary, style = TypeScale.caption)
        Spacer(Modifier.width(T.s2))
        LtrText(
            editor.fromText(draft.value),
            style = TypeScale.caption.copy(fontWeight = FontWeight.Bold),
            color = Ink.primary,
        )
        Spacer(Modifier.width(T.s2))
        Icon(NIcons.date, null, Modifier.size(14.dp), tint = Ink.quiet)
    }

    Spacer(Modifier.height(T.s3))

    val state = impact.value
    val err = error.value
    when {
        err != null -> {
            // Tapping the error row bumps the retry counter.
            Row(
                modifier = Modifier.clickable {
                    // Incrementing gives each tap a distinct value, so repeated retries after the
                    // same error still register as changes.
                    retryCount.intValue = retryCount.intValue + 1
                },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(NIcons.warn, null, Modifier.size(15.dp), tint = Ink.bad)
                Spacer(Modifier.width(T.s2))
                Text(err, color = Ink.bad, style = TypeScale.caption, modifier = Modifier.weight(1f))
                Text(
                    strings[K.retry],
                    color = Ink.accent,
                    style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
        // Reached only when there is no error and no impact yet.
        state == null -> LoadingSkeleton(2, 14)
        else -> {
            Column {
                Row(verticalAlignment = Alignment.Top) {
                    Icon(
                        if (state.retroactive) NIcons.warn else NIcons.check,
                        null,
                        Modifier.padding(top = 2.dp).size(15.dp),
                        tint = if (state.retroactive) Ink.bad else Ink.good,
                    )
                    Spacer(Modifier.width(T.s2))
                    Text(
                        state.line,
                        color = if (state.retroactive) Ink.bad else Ink.good,
                        style = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
                Spacer(Modifier.height(T.s2))
                Text(state.note, color = Ink.secondary, style = TypeScale.caption)
                // The apply button appears only when the impact offers a `safeFrom` date.
                state.safeFrom?.let {
                    TextButton(onClick = { applySafeFrom(editor, state, draft) }) {
                        Icon(NIcons.date, null, Modifier.size(18.dp))
                        Spacer(Modifier.width(T.s2))
                        Text(strings[K.policyApplyFrom], style = TypeScale.label)
                        Spacer(Modifier.width(T.s2))
                        LtrText(state.safeText ?: "", style = TypeScale.label, color = Ink.accent)
                    }
                }
            }
        }
    }
}

/**
 * Takes the `ImpactView` captured at composition time, returns without change if it has no
 * `safeFrom`, and otherwise replaces the whole draft with the editor's copy using that date.
 */
private fun applySafeFrom(editor: PolicyEditor, view: ImpactView, draft: MutableState<PolicyDraft>) {
    val safe = view.safeFrom ?: return
    draft.value = editor.setFrom(draft.value, safe)
}

/*
 * Shows a count between minus and plus buttons and passes each proposed new value to a callback,
 * leaving the caller to store it.
 */
// Labelled stepper for a whole number between 0 and ceiling; disabled while busy.
@Composable
private fun Counter(
    strings: Strings,
    label: String,
    value: Int,
    ceiling: Int,
    busy: Boolean,
    onChange: (Int) -> Unit,
) {
    Column {
        Text(
            label,
            color = Ink.secondary,
            style = TypeScale.caption,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Enabled only above zero, so at 0 no -1 is ever emitted; the display changes only
            // after the caller passes back a new value.
            IconButton({ onChange(value - 1) }, enabled = !busy && value > 0) {
                Icon(NIcons.Minus, strings.get(K.policyDecrease))
            }
            // A fixed width keeps the buttons from shifting when the number gains a digit, for
            // example 9 to 10.
            LtrText(value.toString(), style = TypeScale.heading, color = Ink.primary,
                modifier = Modifier.width(T.S10))
            // Enabled only while value < ceiling, so with ceiling 5 the last increase emitted is
            // 5.
            IconButton({ onChange(value + 1) }, enabled = !busy && value < ceiling) {
                Icon(NIcons.Add, strings.get(K.policyIncrease))
            }
        }
    }
}

/*
 * Each control's change handler: the editor builds the changed draft and onChange takes it.
 */
private fun numberChanged(onChange: (PolicyDraft) -> Unit, editor: PolicyEditor, draft: PolicyDraft, text: String) = onChange(editor.setNumber(draft, text))
private fun toggleChanged(onChange: (PolicyDraft) -> Unit, editor: PolicyEditor, draft: PolicyDraft, on: Boolean) = onChange(editor.setToggle(draft, on))
private fun optionClicked(onChange: (PolicyDraft) -> Unit, editor: PolicyEditor, draft: PolicyDraft, pick: OptionRow) = onChange(editor.toggleOption(draft, pick.code))
private fun countChanged(onChange: (PolicyDraft) -> Unit, editor: PolicyEditor, draft: PolicyDraft, count: CountRow, n: Int) = onChange(editor.setCount(draft, count.key, n))
private fun ladderClicked(onChange: (PolicyDraft) -> Unit, editor: PolicyEditor, draft: PolicyDraft, tier: LadderRow) = onChange(editor.toggleStep(draft, tier.key))
private fun addLead(onChange: (PolicyDraft) -> Unit, editor: PolicyEditor, draft: PolicyDraft) = onChange(editor.addLead(draft))
private fun leadChanged(onChange: (PolicyDraft) -> Unit, editor: PolicyEditor, draft: PolicyDraft, index: Int, v: Float) = onChange(editor.setLead(draft, index, v.roundToInt()))

/** A lead day is removed only while nothing is being saved. */
private fun removeLead(busy: Boolean, onChange: (PolicyDraft) -> Unit, editor: PolicyEditor, draft: PolicyDraft, index: Int) {
    if (!busy) onChange(editor.removeLead(draft, index))
}

/** Weights share one budget; factors stand alone. */
private fun weightChanged(onChange: (PolicyDraft) -> Unit, editor: PolicyEditor, draft: PolicyDraft, pick: SliderRow, v: Float) =
    onChange(if (editor.kind == EditorKind.weights) editor.setWeight(draft, pick.key, v.toDouble()) else editor.setFactor(draft, pick.key, v.toDouble()))

/** The band's two ends, each on its own counter. */
@Composable
private fun bandContent(editor: PolicyEditor, draft: PolicyDraft, strings: Strings, busy: Boolean, onChange: (PolicyDraft) -> Unit) {
    val (low, high) = editor.band(draft)
    Counter(strings, strings.get(K.policyMinimumLabel), low, editor.countCeiling, busy) { onChange(editor.setBand(draft, it, high)) }
    Counter(strings, strings.get(K.policyMaximumLabel), high, editor.countCeiling, busy) { onChange(editor.setBand(draft, low, it)) }
}
