/*
 * Renders the body of a sheet for picking substitutes for an urgent request, and sends the picked
 * people a notification. The caller owns all mutable state: the selected employee ids, a retry
 * counter and a sending flag. This code reads that state and writes it through small private
 * helpers. The `load` value chooses between a skeleton, a failure view whose retry bumps the
 * counter, and the candidate list. Sending launches a coroutine in the caller's scope that calls
 * `desk.notifySubstitutes`, then runs the callbacks and shows a success or error toast.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.PrimaryButton
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Candidate
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.UrgentView

/**
 * Stateless over its inputs, so a recomposition with the same load and state values draws the same
 * sheet. The selection survives only as long as the caller keeps the `selected` state object.
 */
@Composable
fun substituteSheetContent(
    strings: Strings,
    load: Load<List<Candidate>>,
    onOpenRoster: () -> Unit,
    desk: HeadDesk,
    scope: CoroutineScope,
    requestId: String,
    view: UrgentView,
    selected: MutableState<Set<String>>,
    toaster: Toaster,
    onSent: () -> Unit,
    onDismiss: () -> Unit,
    retries: MutableIntState,
    sending: MutableState<Boolean>,
) {
    // The vertical scroll lets a long candidate list plus the send button fit in the sheet.
    Column(
        modifier = Modifier
            .padding(horizontal = T.S5)
            .padding(bottom = T.S6)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A null shift code becomes an empty string, so the chip is always drawn.
            ShiftChip(view.shiftCode.orEmpty())
            Spacer(modifier = Modifier.width(T.S3))
            Text(
                text = desk.substituteHeader(view),
                style = TypeScale.label,
                color = Ink.secondary,
            )
        }
        Spacer(modifier = Modifier.height(T.S3))
        Text(
            text = strings[K.onDutyFindSubstitute],
            style = TypeScale.heading,
            color = Ink.primary,
        )
        Spacer(modifier = Modifier.height(T.S3))

        // The local `list` lets smart casts reach `value` on Ready and the failure data on Failed.
        when (val list = load) {
            Load.Loading -> LoadingSkeleton(3, 56)
            is Load.Failed -> Failed(list, strings) { retries.setRetryCount(retries.retryCount() + 1) }
            is Load.Ready -> {
                // An empty Ready list shows a message and a roster shortcut instead of the picker.
                if (list.value.isEmpty()) {
                    Text(
                        text = strings[K.onDutyNoCandidates],
                        style = TypeScale.body,
                        color = Ink.primary,
                    )
                    Spacer(modifier = Modifier.height(T.S4))
                    // Passes false in the same argument slot that the send button fills with the
                    // sending flag.
                    PrimaryButton(
                        strings[K.homeHeadOpenRoster],
                        false,
                        onOpenRoster,
                    )
                } else {
                    // Both the row click and the checkbox call the same toggle, so tapping either
                    // one flips the same entry once.
                    list.value.forEach { candidate ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = T.TapMin)
                                .clickable { selected.toggleCandidate(candidate) },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Membership is checked by employeeId, so two candidates with the same
                            // id show the same checked state.
                            val isSelected = candidate.employeeId in selected.selectedIds()
                            Checkbox(
                                checked = isSelected,
                                onCheckedChange = { selected.toggleCandidate(candidate) },
                            )
                            Photo(
                                candidate.photoUrl,
                                candidate.name,
                                32.dp,
                                desk::resolveUrl,
                            )
                            Spacer(modifier = Modifier.width(T.S3))
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.Start,
                            ) {
                                Text(
                                    text = candidate.name,
                                    style = TypeScale.body,
                                    color = Ink.primary,
                                    maxLines = 2,
                                )
                                if (candidate.line.isNotEmpty()) {
                                    Text(
                                        text = candidate.line,
                                        style = TypeScale.caption,
                                        color = Ink.secondary,
                                    )
                                }
                            }
                        }
                    }
                    Spacer(modifier = Modifier.height(T.S2))
                    Text(
                        text = strings[K.onDutyPickHint],
                        style = TypeScale.caption,
                        color = Ink.secondary,
                    )
                    Spacer(modifier = Modifier.height(T.S4))
                    // The label is built from the selection size, so picking two people gives
                    // `sendLabel(2)`. The button is enabled only while at least one id is
                    // selected, and it shows the busy state while sending is true.
                    PrimaryButton(
                        desk.sendLabel(selected.selectedIds().size),
                        sending.isSending(),
                        {
                            // The coroutine lives in the caller's scope, not in this composition.
                            scope.submitSubstitutes(
                                sending = sending,
                                desk = desk,
                                requestId = requestId,
                                view = view,
                                toaster = toaster,
                                onSent = onSent,
                                onDismiss = onDismiss,
                                selected = selected,
                            )
                        },
                        enabled = selected.selectedIds().isNotEmpty(),
                    )
                }
            }
        }
    }
}

/**
 * Thin accessors keep the reads and writes of the hoisted state in one place.
 */
private fun MutableIntState.retryCount(): Int = value

private fun MutableIntState.setRetryCount(value: Int) {
    this.value = value
}

private fun MutableState<Set<String>>.selectedIds(): Set<String> = value

private fun MutableState<Boolean>.isSending(): Boolean = value

/**
 * Builds a new set each time, so the state sees a changed value and recomposes. For example,
 * toggling "b" on {"a"} gives {"a","b"}, and toggling "a" on {"a"} gives an empty set.
 */
private fun MutableState<Set<String>>.toggleCandidate(candidate: Candidate) {
    value = if (candidate.employeeId in value) {
        value - candidate.employeeId
    } else {
        value + candidate.employeeId
    }
}

/**
 * The sending flag is set before the launch, so the button turns busy on the next recomposition
 * even before the coroutine starts.
 */
private fun CoroutineScope.submitSubstitutes(
    sending: MutableState<Boolean>,
    desk: HeadDesk,
    requestId: String,
    view: UrgentView,
    toaster: Toaster,
    onSent: () -> Unit,
    onDismiss: () -> Unit,
    selected: MutableState<Set<String>>,
) {
    sending.value = true
    launch {
        // The coroutine reads the selection when it runs, and passes both the view's requestId and
        // the separate requestId argument. runCatching turns any thrown error into the failure
        // branch.
        runCatching { desk.notifySubstitutes(view.requestId, requestId, selected.selectedIds()) }
            .onSuccess { outcome ->
                onSent()
                // onSent runs before onDismiss, and the selection is cleared only after both
                // callbacks have returned.
                onDismiss()
                selected.value = emptySet()
                toaster.show(desk.toastSent(outcome))
            }
            .onFailure { mistake ->
                if (mistake is CancellationException) throw mistake
                // Non-cancellation errors show a toast and leave the selection intact, so the user
                // can resend.
                toaster.show(desk.toastFailed(mistake))
            }
        // This runs after either the success or the failure branch, so the button leaves its busy
        // state in both cases. A rethrown cancellation ends the coroutine before this line.
        sending.value = false
    }
}
