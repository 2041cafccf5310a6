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

/** Page body of the staffing screen: weekday picker and the shifts of the selected day. */
@Composable
internal fun StaffingScreenContent(
    strings: Strings,
    teamId: String?,
    staffing: Staffing,
    canEdit: Boolean,
    selectedDay: MutableIntState,
    generation: MutableIntState,
    selectedShift: MutableState<StaffingShift?>,
    pageGeneration: Int,
    reload: () -> Unit,
) {
    // Without a team id the page shows Forbidden and returns before any loading, so the `teamId`
    // captured by the loader below is always non-null.
    if (teamId == null) {
        Forbidden(strings)
        return
    }

    Text(
        text = staffing.note(canEdit),
        modifier =
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(T.rSm))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = T.s4, vertical = 14.dp),
        color = Ink.secondary,
        style = TypeScale.body,
    )
    Spacer(Modifier.height(T.s4))

    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Staffing.WEEKDAYS.forEachIndexed { index, _ ->
            if (index > 0) Spacer(Modifier.width(T.s1))
            // Selection compares against `selectedStaffingDay` rather than the raw state, so the
            // highlighted tab and the shown day use the same index.
            val selected = index == selectedStaffingDay(selectedDay)
            Box(
                modifier =
                Modifier
                    .weight(1f)
                    .height(T.tapMin)
                    .clip(RoundedCornerShape(T.rSm))
                    .background(if (selected) Ink.accent else MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { selectStaffingDay(index, selectedDay) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    staffing.dayShort(index),
                    color = if (selected) MaterialTheme.colorScheme.surface else Ink.secondary,
                    style = TypeScale.caption,
                )
            }
        }
    }
    Spacer(Modifier.height(T.s2))
    // The load key packs both counters into one number: generation 2 and page generation 5 give
    // 2005, so bumping either one changes the key. The selected day is not part of the key, so
    // switching weekdays reuses the loaded week.
    val data =
        rememberLoad(
            strings,
            staffingGeneration(generation) * 1_000 + pageGeneration,
            teamId,
        ) { staffing.dayLoader(teamId)() }

    when (data) {
        Load.Loading -> LoadingSkeleton(3, 108)
        is Load.Failed -> Failed(data, strings, reload)
        is Load.Ready -> {
            // The day is taken from the already loaded week by index, which is why changing tabs
            // needs no new request.
            val day = staffing.day(data.value, selectedStaffingDay(selectedDay))
            if (day.shifts.isEmpty()) {
                EmptyState(strings[K.staffingNoShifts], strings[K.staffingNoShiftsBody])
            } else {
                // Cards get a click handler only when the user may edit; with a null `onClick`
                // they are read-only.
                day.shifts.forEach { shift ->
                    NCard(
                        modifier = Modifier.padding(bottom = T.s3),
                        onClick = if (canEdit) ({ selectStaffingShift(shift, selectedShift) }) else null,
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            ShiftChip(shift.code)
                            Spacer(Modifier.width(T.s3))
                            Column(Modifier.weight(1f)) {
                                Text(shift.name, color = Ink.primary, style = TypeScale.label)
                                Spacer(Modifier.height(2.dp))
                                LtrText(shift.time, style = TypeScale.caption, color = Ink.quiet)
                            }
                            // A shift without a headcount shows the `unset` label in the warning
                            // colour instead of a number.
                            StatusChip(
                                label = shift.headcount?.toString() ?: staffing.unset,
                                tone = if (shift.headcount == null) Ink.warn else Ink.accent,
                            )
                        }
                        if (shift.rules.isNotEmpty()) {
                            Spacer(Modifier.height(T.s3))
                            // Fixed rules are shown in the secondary colour and all other rules in
                            // the warning colour.
                            shift.rules.forEach { rule ->
                                StatusChip(
                                    label = rule.text,
                                    tone = if (rule.fixed) Ink.secondary else Ink.warn,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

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
