/*
 * Renders the editing control for one policy editor, with a layout chosen by the editor's kind.
 * The composable keeps no state of its own. It reads the current PolicyDraft and asks the
 * PolicyEditor for what to show, such as ranges, options, counts, ladder tiers or lead days. Every
 * edit goes to a helper along with onChange, the editor and that draft, so a change takes effect
 * only when the caller passes a new draft back in. While busy is true the inputs are disabled;
 * lead-day removal instead hands the flag to its handler.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import net.zalledor.design.BarIcon
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.EditorKind
import net.zalledor.shared.manager.PolicyDraft
import net.zalledor.shared.manager.PolicyEditor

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
