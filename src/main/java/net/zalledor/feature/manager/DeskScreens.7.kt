/*
 * Shows one desk coverage gap as a card and runs the two reason dialogs that accept it as a gap or
 * reject its cover. GapCard keeps all of the card's UI state in remembered Compose state. It hands
 * that state to gapCardContent to draw the body, and opens a dialog whenever the state asks for
 * one. Confirming a dialog launches a coroutine that sets busy, calls Coverage, then either
 * refreshes through onChanged or shows the error message as a toast, and finally clears busy. The
 * small helpers read and write these state holders.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.T
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Coverage
import net.zalledor.shared.manager.Gap

/**
 * One desk gap as an `NCard`, plus its accept-as-gap and reject-cover reason dialogs.
 */
@Composable
private fun GapCard(
    coverage: Coverage,
    strings: Strings,
    dept: String,
    gap: Gap,
    atRisk: Boolean,
    canManage: Boolean,
    onChanged: () -> Unit,
) {
    val pending = remember { mutableStateOf(false) }
    // True while an accept / reject request is in flight.
    val busy = remember { mutableStateOf(false) }
    val reasonOpen = remember { mutableStateOf(false) }
    // Selected ids start empty and survive recomposition because they are remembered.
    val selected = remember { mutableStateOf(emptySet<String>()) }
    // The accept-as-gap reason dialog (open).
    val acceptOpen = remember { mutableStateOf(false) }
    // The reject-cover reason dialog (null = closed).
    val rejectReason = remember { mutableStateOf<String?>(null) }
    // Cover page index as a primitive int state, starting at page 0.
    val coverPage = remember { mutableIntStateOf(0) }
    // The scope is tied to this composition, so requests it launched are cancelled if the card
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // Failure toasts use this; an exception with no message shows an empty string.
    val toaster = localToast.current
    // At-risk gaps use the warn colour, all others the bad colour; only the latter get a border.
    val warn = if (atRisk) Ink.warn else Ink.bad

    NCard(modifier = Modifier.padding(bottom = T.s3), startRule = if (atRisk) null else warn) {
        // The body receives every state holder, so whatever it writes into acceptOpen or
        // rejectReason decides which dialog appears below.
        gapCardContent(gap, strings, atRisk, canManage, coverage, dept, warn, scope, toaster, onChanged, busy, rejectReason, pending, reasonOpen, coverPage, selected, acceptOpen)
    }

    // The dialog exists only while the flag is true, and dismissing it sets the flag back to
    // false.
    if (isAcceptOpen(acceptOpen)) {
        ReasonDialog(
            strings = strings, title = strings.get(K.acceptAsGap),
            label = strings.get(K.acceptGapReason), confirm = strings.get(K.acceptAsGap),
            null, onDismiss = { setAcceptOpen(acceptOpen, false) },
            onConfirm = { reason ->
                scope.launch { setBusy(busy, true); coverage.acceptGap(dept, gap.id, reason).onSuccess { onChanged() }.onFailure { toaster.show(it.message.orEmpty()) }; setBusy(busy, false) }
            },
        )
    }
    // The non-null value is a gap id, not the reason text; for "g1", confirming sends
    // rejectCover("g1", typed reason).
    currentRejectReason(rejectReason)?.let { gapId ->
        ReasonDialog(
            strings = strings, title = strings.get(K.coverRejectTitle),
            label = strings.get(K.coverRejectLabel), confirm = strings.get(K.coverReject),
            null, onDismiss = { clearRejectReason(rejectReason, null) },
            onConfirm = { reason ->
                scope.launch { setBusy(busy, true); coverage.rejectCover(gapId, reason).onSuccess { onChanged() }.onFailure { toaster.show(it.message.orEmpty()) }; setBusy(busy, false) }
            },
        )
    }
}

private fun isPending(state: MutableState<Boolean>): Boolean = state.value

private fun setPending(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal so code in other files can toggle the in-flight flag.
 */
internal fun setBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun isShowing(state: MutableState<Boolean>): Boolean = state.value

internal fun setShowing(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Returns the current selection snapshot; reading it inside composition subscribes the reader to
 * changes.
 */
internal fun selectedSet(state: MutableState<Set<String>>): Set<String> = state.value

private fun isAcceptOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setAcceptOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun currentRejectReason(state: MutableState<String?>): String? = state.value

/**
 * Passing null closes the reject dialog, while any non-null id reopens it for that gap.
 */
private fun clearRejectReason(state: MutableState<String?>, value: String?) { state.value = value }

/**
 * Reads the page index without boxing it.
 */
private fun coverPage(state: MutableIntState): Int = state.intValue
