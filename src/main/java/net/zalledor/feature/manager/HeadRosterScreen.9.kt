/*
 * Shows a department's roster check in a bottom sheet and runs the head's drop or honour answers
 * against it. A load keyed on a tick and the setup fingerprint supplies the check, while a view
 * returned by an answer can stand in for it until the next load arrives. Confirmation and reason
 * dialogs hold the chosen files in state, call the roster in a coroutine, and then bump the tick
 * so the check runs again.
 */
package net.zalledor.feature.manager

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.LocalToast
import net.zalledor.design.NButton
import net.zalledor.design.NSheet
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Cause
import net.zalledor.shared.manager.CheckView
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RosterSetup

/**
 * The roster check for one department: loads the check against the current setup and lets the head
 * drop the files behind a cause or honour them with a written reason.
 */
@Composable
public fun CheckSheet(
    roster: HeadRoster,
    s: Strings,
    dept: String,
    setup: RosterSetup,
    onDismiss: () -> Unit,
    open: (String) -> Unit,
) {
    // Bumped to run the check again.
    var reachTick by remember { mutableIntStateOf(0) }
    // The block is remembered on roster, dept and setup, so a new lambda is only built when one of
    // those changes, while reachTick and the fingerprint are passed as separate inputs.
    val loaded = rememberLoad(
        s,
        reachTick,
        setup.fingerprint,
        loader = remember(roster, dept, setup) { suspend { roster.check(dept, setup) } },
    )
    // A view returned by an answer; it stands until the next load arrives.
    var settled by remember { mutableStateOf<CheckView?>(null) }
    // A new load result clears any settled view, so an answer's view is shown only until the check
    // has been fetched again.
    LaunchedEffect(loaded) { settled = null }
    // A settled view takes precedence over the load, being wrapped as Ready.
    val shown = settled?.let { Load.Ready(it) } ?: loaded

    // While a drop or honour call is running, this disables the cause actions.
    var busy by remember { mutableStateOf(false) }
    // Files waiting for the drop confirmation, and files waiting for an honour reason.
    var toDrop by remember { mutableStateOf<List<String>?>(null) }
    var toHonour by remember { mutableStateOf<List<String>?>(null) }
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current

    // The files for each cause are resolved when the actions are composed, so a click records the
    // list as it was at that point.
    val causeActions: @Composable (Cause) -> Unit = { cause ->
        val files = roster.filesOf(cause)
        CauseActions(
            onDrop = { toDrop = files },
            enabled = !busy,
            s = s,
            onHonour = { toHonour = files },
        )
    }

    toDrop?.let { files ->
        ConfirmDialog(
            s[K.rosterCheckDropTitle],
            s[K.rosterCheckDropBody],
            s[K.rosterCheckDropItem],
            s[K.cancel],
            true,
            {
                val picked = files
                // Clearing toDrop closes the dialog before the call starts, and setting busy
                // blocks further answers.
                toDrop = null
                busy = true
                scope.launch {
                    roster.drop(dept, setup, picked)
                        .onSuccess { view ->
                            if (view == null) {
                                // A null view closes the sheet and opens the department instead of
                                // showing another check.
                                onDismiss()
                                open(dept)
                            } else {
                                settled = view
                            }
                        }
                        .onFailure { toast.show(it.message.orEmpty()) }
                    // The tick bumps after success or failure alike, so the check always reloads,
                    // and that reload then clears settled.
                    reachTick++
                    busy = false
                }
            },
            { toDrop = null },
        )
    }

    toHonour?.let { files ->
        ReasonDialog(
            s,
            s[K.rosterCheckHonourTitle],
            s[K.temporaryRejectHint],
            s[K.rosterCheckHonourItem],
            s[K.rosterCheckHonourBody],
            false,
            { toHonour = null },
        ) { reason ->
            val picked = files
            // The honour path does not clear toHonour here, unlike the drop path; the dialog is
            // closed only by its dismiss callback.
            busy = true
            scope.launch {
                roster.honour(dept, setup, picked, reason)
                    .onSuccess { view ->
                        if (view == null) {
                            onDismiss()
                            open(dept)
                        } else {
                            settled = view
                        }
                    }
                    .onFailure { toast.show(it.message.orEmpty()) }
                // As with drop, the check reloads whatever the outcome.
                reachTick++
                busy = false
            }
        }
    }

    // Skipping the partial state opens the sheet fully expanded.
    NSheet(
        onDismiss,
        rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        Text(
            s[K.rosterCheckSheetTitle],
            style = MaterialTheme.typography.titleLarge,
        )
        // A settled view always shows as Ready; otherwise the load decides between the skeleton,
        // the unavailable message and the panel.
        when (val state = shown) {
            Load.Loading -> ListSkeleton()
            Load.Unavailable -> {
                Text(
                    s[K.rosterCheckUnavailable],
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // The recheck button bumps the same tick the answers use, asking for a fresh load.
                NButton(s[K.rosterCheckRecheck], onClick = { reachTick++ })
            }
            is Load.Ready -> CheckPanel(
                view = state.value,
                onOpenLayout = { file ->
                    onDismiss()
                    open(file)
                },
                causeActions = causeActions,
            )
        }
    }
}
