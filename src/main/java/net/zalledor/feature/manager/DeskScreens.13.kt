/*
 * Shows an announcement composer for one ward in a fully expanded bottom sheet and, while a
 * pending count is set, a send confirmation dialog. Draft, input, sending and error state live in
 * remembered holders handed to announcementSheet and confirmSend, so all share one copy. The
 * target is derived from draft and ward on every recomposition, and its reach is fetched again
 * only when it changes.
 */
package net.zalledor.feature.manager

import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.CancellationException
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.NSheet
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.Draft

@Composable
private fun Composer(
    announcements: Announcements,
    strings: Strings,
    ward: String,
    onDismiss: () -> Unit,
    onSent: () -> Unit,
) {
    val draft = remember { mutableStateOf(Draft()) }
    val titleInput = remember { mutableStateOf("") }
    val messageInput = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val sendError = remember { mutableStateOf<String?>(null) }
    val pendingCount = remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current

    // Recomputed on each recomposition; a null target leaves reach null, since there is no
    // audience to count.
    val target = announcements.target(draft.value, ward)
    val reachCount = remember { mutableStateOf<Int?>(null) }
    val reachError = remember { mutableStateOf<String?>(null) }
    // Recounts the audience's reach whenever the target changes.
    LaunchedEffect(target) {
        // Cleared first so a count or error from the previous target never shows while the new one
        // loads.
        reachCount.value = null
        reachError.value = null
        val at = target ?: return@LaunchedEffect
        try {
            reachCount.value = announcements.reach(at)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            reachError.value = announcements.failure(e)
        }
    }

    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss, sheetState) {
        announcementSheet(
            strings, announcements, ward, target,
            draft, sending, titleInput, messageInput, reachError, reachCount, sendError, pendingCount,
            this,
        )
    }

    // Asks for confirmation while a send is pending.
    pendingCount.value?.let {
        // Cancelling only clears pendingCount, which removes the dialog; confirming passes the
        // shared holders on to confirmSend.
        ConfirmDialog(
            announcements.confirmTitle(it),
            announcements.confirmBody(draft.value),
            strings.get(K.announcementSend),
            strings.get(K.cancel),
            false,
            { confirmSend(target, scope, pendingCount, sending, sendError, announcements, toaster, strings, onSent, draft) },
            { pendingCount.value = null },
        )
    }
}
