/*
 * Renders a sheet for editing one ward shift's start and end clocks and saving them through
 * HeadRoster. The caller owns the three MutableState holders, so the picked clocks and the saving
 * flag outlive recomposition of this content and stay visible to the caller. Every pick recomposes
 * the sheet and recomputes the picker choices, the range and duration text, and the button's
 * enabled state from the current start and end. Save runs setShiftClocks on the supplied scope and
 * then reports a failure or notifies the caller.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.PrimaryButton
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.WardShift

// Content of the shift sheet: its clock pickers, the range and duration text, and the save button.
@Composable
private fun ShiftSheetContent(
    strings: Strings,
    roster: HeadRoster,
    scope: CoroutineScope,
    rosterId: String,
    shift: WardShift,
    toaster: Toaster,
    onRosterChanged: () -> Unit,
    onSaved: () -> Unit,
    startState: MutableState<String>,
    endState: MutableState<String>,
    savingState: MutableState<Boolean>,
) {
    // Reads and writes go through the caller's states, so each assignment below triggers
    // recomposition wherever those states are read.
    var start by startState
    var end by endState
    var saving by savingState

    Column(Modifier.padding(horizontal = T.S5).padding(bottom = T.S8)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShiftChip(shift.code)
            Spacer(Modifier.width(T.S3))
            Text(roster.shiftSheetTitle(shift.code), style = TypeScale.heading, color = Ink.primary)
        }
        Spacer(Modifier.height(T.S5))

        // The choices are rebuilt from the current value on every recomposition, so they follow
        // the latest pick.
        ClockPicker(
            label = strings.get(K.shiftStartLabel),
            current = start,
            choices = roster.clockChoices(start),
            display = roster::displayClock,
            onPick = { start = it },
        )
        Spacer(Modifier.height(T.S3))
        ClockPicker(
            label = strings.get(K.shiftEndLabel),
            current = end,
            choices = roster.clockChoices(end),
            display = roster::displayClock,
            onPick = { end = it },
        )

        Spacer(Modifier.height(T.S4))
        // Range and duration come from the same start and end the pickers show, so they stay in
        // step with every pick.
        Row(verticalAlignment = Alignment.CenterVertically) {
            LtrText(roster.rangeText(start, end), TypeScale.label, Ink.primary)
            Spacer(Modifier.width(T.S3))
            Text(roster.durationText(start, end), style = TypeScale.caption, color = Ink.secondary)
        }
        Spacer(Modifier.height(T.S2))
        Text(strings.get(K.appliesNextRoster), style = TypeScale.caption, color = Ink.quiet)

        Spacer(Modifier.height(T.S5))
        PrimaryButton(
            text = strings.get(K.save),
            loading = saving,
            onClick = {
                saving = true
                scope.launch {
                    val outcome = roster.setShiftClocks(rosterId, shift.id, start, end)
                    // The flag is cleared before the outcome is handled, so loading ends on both
                    // branches.
                    saving = false
                    when (outcome) {
                        is ApplyOutcome.Failure ->
                            toaster.show(outcome.message)
                        is ApplyOutcome.Applied -> {
                            // The roster-change callback runs before onSaved, so the caller is
                            // notified of the change first.
                            onRosterChanged()
                            onSaved()
                        }
                    }
                }
            },
            // Saving is only possible for a shift of positive length.
            enabled = roster.duration(start, end) > 0.0,
        )
    }
}
