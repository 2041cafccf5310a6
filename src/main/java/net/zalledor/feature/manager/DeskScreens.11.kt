/*
 * Builds the bottom sheet for writing and sending a platform announcement. PlatformComposer keeps
 * the draft, reach count, errors and confirmation request in remembered Compose state and recounts
 * the reach whenever the draft's target changes. It loads options only when the draft needs them,
 * and works out from these values whether sending is blocked. A confirmation dialog appears only
 * while a request id is set, and confirming it hands the shared state to sendDraft. The small
 * helpers read or write one state value each.
 */
package net.zalledor.feature.manager

import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CancellationException
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.LocalToast
import net.zalledor.design.NSheet
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.PlatformDraft

/**
 * Reading a state's value during composition subscribes the caller, so it recomposes when that
 * value changes.
 */
private fun selectedIndex(state: MutableIntState): Int {
    return state.intValue
}

private fun confirmValue(state: MutableState<Int?>): Int? {
    return state.value
}

private fun countValue(state: MutableState<Int?>): Int? {
    return state.value
}

private fun countErrorValue(state: MutableState<String?>): String? {
    return state.value
}

private fun textValue(state: MutableState<String?>): String? {
    return state.value
}

private fun flagValue(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun draftValue(state: MutableState<PlatformDraft>): PlatformDraft {
    return state.value
}

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

@Composable
private fun PlatformComposer(
    announcements: Announcements,
    strings: Strings,
    onDismiss: () -> Unit,
    onSent: () -> Unit,
) {
    // remember has no keys here, so the draft is read from announcements only on first composition
    // and later edits live only in this state.
    val draft = remember { mutableStateOf(announcements.platformDraft()) }
    val sent = remember { mutableStateOf(false) }
    val sendError = remember { mutableStateOf<String?>(null) }
    val confirm = remember { mutableStateOf<Int?>(null) }
    val count = remember { mutableStateOf<Int?>(null) }
    val countError = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableIntStateOf(0) }
    // Coroutines launched in this scope are cancelled when the composer leaves the composition.
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // The target is worked out again on every recomposition from the current draft, and it is the
    // key that restarts the effect below.
    val target = announcements.platformTarget(draftValue(draft))
    // Recount the reach whenever the target changes.
    LaunchedEffect(target) {
        // Clearing first keeps a count or error from the previous target from showing while the
        // new lookup runs.
        setCountValue(count, null)
        setCountErrorValue(countError, null)
        // With no target there is nothing to count, so count and error both stay null.
        if (target == null) return@LaunchedEffect
        try {
            setCountValue(
                count,
                announcements.platformReach(draftValue(draft)),
            )
        } catch (cause: CancellationException) {
            // When the target changes, LaunchedEffect cancels the old lookup, and rethrowing keeps
            // that cancellation from being shown as a reach error.
            throw cause
        } catch (cause: Throwable) {
            // Any other failure becomes display text, which then also feeds the blocked check
            // below.
            setCountErrorValue(
                countError,
                announcements.failure(cause),
            )
        }
    }
    // When the draft needs no options, load is null and the dialog gets no audiences.
    val load =
        if (announcements.needsOptions(draftValue(draft))) {
            rememberLoad(
                strings,
                selectedIndex(selected),
            ) {
                announcements.options()
            }
        } else {
            null
        }
    // Whether a count error exists is passed as a flag, not its text.
    val blocked =
        announcements.platformBlocked(
            draftValue(draft),
            countValue(count),
            countErrorValue(countError) != null,
        )
    // skipPartiallyExpanded makes the sheet open straight to full height.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss = onDismiss, sheetState = sheet) {
        sheetContent(
            strings,
            announcements,
            load,
            target,
            blocked,
            draft,
            sent,
            countError,
            count,
            sendError,
            confirm,
        )
    }
    // The dialog is shown only while confirm holds an id, which also picks its title.
    confirmValue(confirm)?.let { requestId ->
        ConfirmDialog(
            title =
                announcements.platformConfirm(
                    requestId,
                ),
            body =
                announcements.platformAudienceName(
                    draft = draftValue(draft),
                    audiences =
                        (load as? Load.Ready)
                            ?.value,
                ),
            confirmLabel = strings[K.announcementSend],
            cancelLabel = strings[K.cancel],
            destructive = false,
            onConfirm =
                remember(
                    scope,
                    announcements,
                    toaster,
                    strings,
                    onSent,
                ) {
                    {
                        sendDraft(
                            scope = scope,
                            draft = draft,
                            sent = sent,
                            sendError = sendError,
                            announcements = announcements,
                            toaster = toaster,
                            strings = strings,
                            onSent = onSent,
                        )
                    }
                },
            onDismiss = remember { { setConfirmValue(confirm, null) } },
        )
    }
}
