/*
 * Loads one leave's cover view through c.load and draws either a loading skeleton, a failure with
 * retry, or one block per freed shift. For each open shift, at most one candidate is picked, held
 * in a map keyed by shift key, and assign or offer sends that pick through c.assign or c.offer in
 * a coroutine. The generation counter ties these together: retry and every finished or refused
 * send increment it so the list is read again. The busy value locks all action buttons while a
 * send is in flight.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.LeaveCover

/* Leave cover: the shifts freed by a leave, each with its candidates.
 *
 * Selecting a person is not sending: the assign or offer button sends the
 * pick, and the answer comes back as a toast. A finished or refused press
 * clears the pick and reads the list again. */
@Composable
fun LeaveCoverCard(c: LeaveCover, s: Strings, leaveId: String) {
    // Bumped by the retry button and by a finished or refused send. It is passed to rememberLoad
    // next to leaveId, so each new value asks for a fresh read of the same leave.
    var generation by remember { mutableIntStateOf(0) }
    val load = rememberLoad(s, generation, leaveId) { c.load(leaveId) }
    // Shift key -> employee id of the picked candidate.
    val picked = remember(leaveId) { mutableStateMapOf<String, String>() }
    // Key of the shift whose send is in flight, or null when idle. canAct tests busy == null
    // rather than this shift's key, so one pending assign on shift A also disables the buttons of
    // shift B until its answer arrives.
    var busy by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current

    NCard {
        Text(c.title, style = TypeScale.heading, color = Ink.primary)
        Spacer(Modifier.height(T.s3))
        // Exactly one of three branches renders: a three-row skeleton while loading, the failure
        // view whose retry increments generation, or the shift list.
        when (load) {
            Load.Loading -> LoadingSkeleton(3, 56)
            is Load.Failed -> Failed(load, s) { generation++ }
            is Load.Ready -> {
                val view = load.value
                // An empty list shows the none text, and the loop below then draws nothing, so the
                // card holds only the title and that line.
                if (view.shifts.isEmpty()) {
                    Text(c.none, style = TypeScale.body, color = Ink.primary)
                }
                for (shift in view.shifts) {
                    Column(
                        Modifier.padding(bottom = T.s4),
                    ) {
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(T.s3),
                            verticalArrangement = Arrangement.spacedBy(T.s1),
                        ) {
                            ShiftChip(shift.code)
                            LtrText(shift.date, TypeScale.body, Ink.primary)
                            LtrText(shift.time, TypeScale.caption, Ink.secondary)
                            Text(shift.status, style = TypeScale.body, color = Ink.primary)
                        }
                        // A replaced shift shows no candidates and no actions.
                        if (!shift.replaced) {
                            Spacer(Modifier.height(T.s2))
                            // With no candidates there is nothing to pick, so the hint and both
                            // buttons are skipped for this shift.
                            if (shift.candidates.isEmpty()) {
                                Text(c.nobody, style = TypeScale.body, color = Ink.primary)
                            } else {
                                for (pick in shift.candidates) {
                                    // The map holds one employee id per shift, so checking a
                                    // second candidate replaces the first: with A picked, tapping
                                    // B sets the key to B and A shows unchecked.
                                    val checked = picked[shift.key] == pick.employeeId
                                    // Toggles this candidate as the pick for the shift.
                                    fun pick() {
                                        if (checked) picked.remove(shift.key)
                                        else picked[shift.key] = pick.employeeId
                                    }
                                    // The whole row is tappable as well as the checkbox, and both
                                    // call the same toggle, so a tap anywhere flips the pick.
                                    // heightIn keeps the row at least T.tapMin tall.
                                    Row(
                                        Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = T.tapMin)
                                            .clickable { pick() },
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Checkbox(
                                            checked = checked,
                                            onCheckedChange = { pick() },
                                        )
                                        Spacer(Modifier.width(T.s2))
                                        Column(
                                            Modifier.weight(1f),
                                        ) {
                                            Text(pick.name, style = TypeScale.body, color = Ink.primary, maxLines = 2)
                                            // The second line is drawn only when the candidate has
                                            // one, so an empty line adds no blank caption.
                                            if (pick.line.isNotEmpty()) {
                                                Text(pick.line, style = TypeScale.caption, color = Ink.secondary)
                                            }
                                        }
                                    }
                                }
                                Spacer(Modifier.height(T.s2))
                                Text(c.hint(view, shift), style = TypeScale.caption, color = Ink.secondary)
                                Spacer(Modifier.height(T.s3))
                                // Both buttons share this flag. They are enabled only when the
                                // view has no blocked value, this shift has a pick, and no send is
                                // pending anywhere on the card.
                                val canAct = view.blocked == null && picked[shift.key] != null && busy == null
                                FlowRow(
                                    horizontalArrangement = Arrangement.spacedBy(T.s3),
                                    verticalArrangement = Arrangement.spacedBy(T.s2),
                                ) {
                                    // The click reads the pick again and returns early if it is
                                    // gone. It then marks this shift busy before launching the
                                    // send in the composition's coroutine scope.
                                    Button(
                                        onClick = {
                                            val who = picked[shift.key] ?: return@Button
                                            busy = shift.key
                                            scope.launch {
                                                val result = c.assign(view, shift, who)
                                                // busy is cleared as soon as the answer arrives,
                                                // before the toast, so the buttons come back even
                                                // when the pick is kept.
                                                busy = null
                                                result.toast?.let(toaster::show)
                                                // Done or refused: clear the pick
                                                // and read the list again.
                                                if (result.ok || result.refusal != null) {
                                                    picked.remove(shift.key)
                                                    generation++
                                                }
                                            }
                                        },
                                        enabled = canAct,
                                    ) { Text(c.assignLabel, style = TypeScale.label) }
                                    // Offer appears only when c.canOffer allows it for this shift.
                                    // It follows the same steps as assign but sends through
                                    // c.offer.
                                    if (c.canOffer(shift)) TonalButton(
                                        onClick = {
                                            val who = picked[shift.key] ?: return@TonalButton
                                            busy = shift.key
                                            scope.launch {
                                                val result = c.offer(view, shift, who)
                                                busy = null
                                                result.toast?.let(toaster::show)
                                                // A result that is neither ok nor refused keeps the
                                                // pick and the current list, so the same person can
                                                // be sent again without choosing anew.
                                                if (result.ok || result.refusal != null) {
                                                    picked.remove(shift.key)
                                                    generation++
                                                }
                                            }
                                        },
                                        enabled = canAct,
                                    ) { Text(c.offerLabel, style = TypeScale.label) }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
