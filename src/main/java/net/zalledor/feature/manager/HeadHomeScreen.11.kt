/*
 * The substitute sheet's other send path, on desk calls the tree does not have (notifySubstitutes,
 * toastSent, toastFailed). The rest of this piece stands in HeadHomeScreen.kt, whose sheet sends
 * through substituteSheetLaunch and HeadDesk.offer; this copy stays out of the build.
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
