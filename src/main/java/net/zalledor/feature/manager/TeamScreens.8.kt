/*
 * Renders the staffing pages of a team: a weekday strip with the shifts of the chosen day, and an
 * edit form for one shift's headcount and rules. The list screen loads the whole week through the
 * staffing loader and picks the selected day from that result in memory. Tapping a shift card
 * stores it in the shared selected-shift state, which the detail screen reads back as its `shift`.
 * The detail form keeps a draft of text fields, checks it with the `Staffing` rules, and turns it
 * into a PATCH request on save.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Staffing
import net.zalledor.shared.manager.StaffingShift
import org.json.JSONObject

@Composable
internal fun StaffingDetailContent(
    strings: Strings,
    teamId: String?,
    shift: StaffingShift?,
    canEdit: Boolean,
    onBack: () -> Unit,
) {
    val value = shift
    // A missing team id means Forbidden, while a missing shift or no edit right falls back to
    // NotFound with a back action.
    if (teamId == null || !canEdit || value == null) {
        if (teamId == null) Forbidden(strings) else NotFound(strings, onBack)
        return
    }
    // The draft is seeded from the shift, so it starts clean and only becomes dirty after an edit.
    val draft = rememberFormState(StaffingShiftDraft(value))
    rememberVersionGuard(value)
    StaffingDetailColumn(strings, teamId, value, draft, onBack)
}

@Composable
private fun StaffingDetailColumn(
    strings: Strings,
    teamId: String,
    shift: StaffingShift,
    draft: FormState<StaffingShiftDraft>,
    onBack: () -> Unit,
) {
    nCtx()
    MiniKicker(net.zalledor.shared.l10n.day(strings, shift.day))
    Text(shift.name, color = Ink.primary, style = TypeScale.section)
    LtrText(shift.time, style = TypeScale.caption, color = Ink.tertiary)
    Spacer(Modifier.height(T.s6))
    // Input keeps digits only and at most three of them: typing "12a34" stores "123". The fields
    // are locked whenever a save is not idle.
    NTextField(
        draft.value.headcount,
        { n -> draft.edit(draft.value.copy(headcount = n.filter(Char::isDigit).take(3))) },
        strings[K.staffingHeadcount],
        Modifier,
        keyboardType = KeyboardType.Number,
        enabled = draft.saveState is Load.Idle,
    )
    Spacer(Modifier.height(T.s3))
    NTextArea(draft.value.rule, { v -> draft.edit(draft.value.copy(rule = v)) }, strings[K.staffingRule], enabled = draft.saveState is Load.Idle)
    Spacer(Modifier.height(T.s5))
    SaveResultView(draft.saveState, strings)
    // Once a save has succeeded, the button is removed so the same draft cannot be sent twice.
    if (draft.saveState !is Load.Ready) {
        Spacer(Modifier.height(T.s3))
        // Saving is allowed only for a draft that passes validation and differs from its starting
        // value.
        NButton(
            strings[K.teamSave],
            onClick = { draft.save { staffingPatch(strings, shift.id, draft.value) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = draft.value.valid(strings) && draft.dirty,
            loading = draft.saveState is Load.Waiting,
        )
    }
    // Conflict failures are handed to the draft's `acknowledgeConflict`.
    SaveFailedSurface(draft.saveState, strings, draft::acknowledgeConflict)
}

@Composable
private fun NotFound(strings: Strings, back: () -> Unit) = EmptyState(strings[K.not404], strings[K.not404B], true, back)

/**
 * The draft holds the form's raw text; rules are joined one per line, so two rules "A" and "B"
 * become "A\nB".
 */
internal data class StaffingShiftDraft(val headcount: String, val rule: String) {
    constructor(shift: StaffingShift) : this(shift.headcount?.toString().orEmpty(), shift.rules.joinToString("\n") { it.text })

    // Valid means an accepted headcount and every normalized rule line passing `validRule`; the
    // fixed-rule label is passed in so normalization can recognize it.
    fun valid(strings: Strings): Boolean =
        Staffing.validHeadcount(headcount) &&
            Staffing.normalizeRules(rule, strings[K.staffingRuleFixed]).all(Staffing::validRule)
}

/**
 * Normalization runs again at save time; any validation issue becomes a failure with status 0 and
 * the tag "VALIDATION" without sending a request, and otherwise the normalized body is sent as a
 * PATCH to the shift's path.
 */
private fun staffingPatch(strings: Strings, id: String, draft: StaffingShiftDraft): SaveAction<StaffingShift> {
    val payload = Staffing.normalizePatch(draft.headcount, draft.rule, strings[K.staffingRuleFixed])
    payload.validation?.let { issue -> return Failure(Load.Failed(0, strings.get(staffingIssue(issue)), "VALIDATION")) }
    return Dto.deserializer<StaffingShift>().patch("/v1/staffing/shifts/$id", JSONObject(payload.body))
}

/**
 * Only `HeadcountRange` maps to the headcount message; every other issue is reported as a rule
 * that is too long.
 */
private fun staffingIssue(issue: Staffing.PatchIssue): net.zalledor.shared.l10n.K =
    if (issue == Staffing.PatchIssue.HeadcountRange) {
        net.zalledor.shared.l10n.K.staffingInvalidHeadcount
    } else {
        net.zalledor.shared.l10n.K.staffingRuleTooLong
    }
