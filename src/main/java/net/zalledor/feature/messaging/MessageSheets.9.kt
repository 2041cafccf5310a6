/*
 * Shows a sheet for forwarding the given messages: it keeps per-sheet state, loads forward targets
 * from Messaging on first composition, and passes all state to ForwardSheetContent inside NSheet.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import net.zalledor.design.LocalToast
import net.zalledor.design.NSheet
import net.zalledor.shared.messaging.ForwardOutcome
import net.zalledor.shared.messaging.ForwardTarget
import net.zalledor.shared.messaging.Messaging

/**
 * Sheet for forwarding [messageIds] to a set of targets picked from the list loaded via [m].
 */
@Composable
fun ForwardSheet(
    m: Messaging,
    messageIds: List<String>,
    onDone: (ForwardOutcome) -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // A CompositionLocal can only be read during composition, so the toast host is captured here
    // for later use from coroutines.
    val toaster = LocalToast.current
    // One operation id for the whole sheet, kept across recompositions.
    val op = remember { Messaging.newOperationId() }
    var selectedCount by remember { mutableStateOf(0) }
    // Starts as Loading so the content never sees an empty target list before the first load
    // finishes.
    var targets by remember { mutableStateOf<Load<List<ForwardTarget>>>(Load.Loading) }
    var selected by remember { mutableStateOf<Set<ForwardTarget>>(emptySet()) }
    var inProgress by remember { mutableStateOf(false) }
    // Reloads the targets whenever the counter changes.
    LaunchedEffect(selectedCount) {
        // Resetting before each reload makes the content show a loading state rather than the
        // previous list while forwardTargets runs.
        targets = Load.Loading
        targets = load(m) { m.forwardTargets() }
    }

    NSheet(onDismiss = onDismiss) {
        ForwardSheetContent(m, scope, messageIds, onDone, toaster, targets, selectedCount, selected, inProgress, op)
    }
}
