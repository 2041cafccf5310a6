/*
 * Shows one temporary request as a card with its name, details row, any attached files, and reject
 * and accept buttons, and runs the accept or reject call in a coroutine. A shared busy flag is set
 * before each call is launched and cleared by requestCardDone when the Answer arrives, which
 * disables both buttons in between. Reject only sets the rejecting state; rejectWithReason takes a
 * reason and follows the same busy-then-settle path as acceptRequest.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.feature.requests.LeaveFiles
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.TempItem
import net.zalledor.shared.manager.Temporary
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.requests.FileRef

/** Settles an answer: unlocks the card, shows its toast, and leaves on success. */
private fun requestCardDone(
    toaster: Toaster,
    done: () -> Unit,
    busy: MutableState<Boolean>,
    answer: Answer,
) {
    // Busy is cleared whatever the outcome, so after a failed answer the buttons re-enable and the
    // user can try again.
    busy.value = false
    answer.toast?.let(toaster::show)
    // A failed answer keeps the card open, and done runs only when ok is true.
    if (answer.ok) done()
}

@Composable
private fun ColumnScope.requestCardContent(
    item: TempItem,
    temporary: Temporary,
    strings: Strings,
    scope: CoroutineScope,
    toaster: Toaster,
    done: () -> Unit,
    rejecting: MutableState<Boolean>,
    busy: MutableState<Boolean>,
) {
    Text(item.name, style = TypeScale.label, color = Ink.primary)
    ItemRow(temporary, item, null)
    // With no files, the files section is left out entirely.
    if (item.files.isNotEmpty()) {
        val files: List<FileRef> = item.files
        // The lambda is remembered with temporary as its key, so LeaveFiles gets the same instance
        // across recompositions until temporary changes.
        val openFile = remember<suspend (FileRef) -> Unit>(temporary) { { file -> temporary.openFile(file) } }
        LeaveFiles(files, strings, openFile)
    }
    Spacer(Modifier.height(T.s2))
    Row(verticalAlignment = Alignment.Top) {
        // Rejecting first asks for a reason.
        TonalButton(remember { { rejecting.value = true } }, Modifier.weight(1f), enabled = !busy.value) {
            Text(strings.get(K.temporaryReject), style = TypeScale.label)
        }
        Spacer(Modifier.width(T.s3))
        // The click lambda is rebuilt only when one of its keyed inputs changes.
        Button(
            remember(scope, toaster, done, temporary, item) { { acceptRequest(scope, busy, temporary, item, toaster, done) } },
            enabled = !busy.value,
            modifier = Modifier.weight(1f),
        ) {
            Text(strings.get(K.temporaryAccept), style = TypeScale.label)
        }
    }
}

private fun acceptRequest(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    temporary: Temporary,
    item: TempItem,
    toaster: Toaster,
    done: () -> Unit,
) {
    // Busy is set before the coroutine starts, so both buttons are already disabled while the call
    // runs.
    busy.value = true
    scope.launch { requestCardDone(toaster, done, busy, temporary.accept(item)) }
}

private fun rejectWithReason(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    temporary: Temporary,
    item: TempItem,
    toaster: Toaster,
    done: () -> Unit,
    reason: String,
) {
    // The reason is passed to temporary.reject as given.
    busy.value = true
    scope.launch { requestCardDone(toaster, done, busy, temporary.reject(item, reason)) }
}
