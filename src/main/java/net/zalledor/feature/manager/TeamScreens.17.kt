/*
 * Shows one join request in a bottom sheet, where it can be approved through a confirm dialog or
 * rejected through a dialog that asks for a reason. Both dialogs call joinSheetViewDecide, which
 * calls requests.decide in a coroutine, shows any returned toast and, if the answer says so,
 * closes the sheet. The busy flag and both dialog flags are remembered state shared by the sheet
 * content and the dialogs.
 */
package net.zalledor.feature.manager

import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.NSheet
import net.zalledor.design.Toaster
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.JoinRequests
import net.zalledor.shared.manager.JoinSheet

// The join-request sheet with its approve and reject dialogs.
@Composable
private fun JoinSheetView(
    requests: JoinRequests,
    strings: Strings,
    sheet: JoinSheet,
    onDismiss: () -> Unit,
    decided: () -> Unit,
) {
    // Set while a decision is pending and passed to the sheet content, which is its only reader.
    val busy = remember { mutableStateOf(false) }
    // Nothing here sets these flags to true; they are handed to JoinSheetContent, and the dialogs'
    // dismiss lambdas clear them.
    val approveShown = remember { mutableStateOf(false) }
    val rejectShown = remember { mutableStateOf(false) }
    // Decisions are launched in this scope, so a pending decide call is cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    NSheet(onDismiss = onDismiss, sheetState = sheetState) { JoinSheetContent(sheet, approveShown, busy, strings, rejectShown, this) }

    if (approveShown.value) {
        // The confirm lambda is rebuilt only when a key changes; busy needs no key because it is
        // the same remembered object on every recomposition.
        ConfirmDialog(
            title = requests.approveTitle(sheet.name),
            body = requests.approveBody,
            confirmLabel = strings[K.adminApprove],
            cancelLabel = strings[K.cancel],
            destructive = false,
            onConfirm = remember(scope, requests, sheet, toaster, decided, onDismiss) {
                { joinSheetViewDecide(scope, busy, requests, sheet, toaster, decided, onDismiss, true, null) }
            },
            onDismiss = remember { { approveShown.value = false } },
        )
    }

    if (rejectShown.value) {
        ReasonDialog(
            strings = strings,
            title = requests.rejectTitle(sheet.name),
            label = strings[K.adminRejectReason],
            confirm = strings[K.adminReject],
            destructive = true,
            onDismiss = remember { { rejectShown.value = false } },
            onConfirm = remember(scope, requests, sheet, toaster, decided, onDismiss) {
                { reason: String -> joinSheetViewDecide(scope, busy, requests, sheet, toaster, decided, onDismiss, false, reason) }
            },
        )
    }
}

private fun joinSheetViewDecide(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    requests: JoinRequests,
    sheet: JoinSheet,
    toaster: Toaster,
    decided: () -> Unit,
    onDismiss: () -> Unit,
    approve: Boolean,
    reason: String?,
) {
    // Set before the launch, so busy is already true on the next composition, before decide
    // returns.
    busy.value = true
    scope.launch {
        val answer = requests.decide(sheet.id, approve, reason)
        busy.value = false
        answer.toast?.let(toaster::show)
        // decided runs before onDismiss; when close is false, the sheet and the open dialog both
        // stay on screen.
        if (answer.close) { decided(); onDismiss() }
    }
}
