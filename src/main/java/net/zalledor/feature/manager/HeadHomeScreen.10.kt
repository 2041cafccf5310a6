/*
 * Shows a sheet of substitute candidates for one urgent shift and sends the chosen ones to the
 * desk. Candidates come from desk.candidates through rememberLoad, and LoadScaffold renders them
 * once ready or offers a retry. A selection set, seeded from the loaded list, is edited by the
 * checkboxes. The create button opens a confirmation dialog, and only its confirm button calls
 * createSubstitutes. Success closes the dialog, then the sheet, then reports through sent and a
 * toast.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.NSheet
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.UrgentView

// Bottom sheet for picking substitutes for an urgent shift; recommended candidates start selected.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SubstituteSheet(
    desk: HeadDesk,
    s: Strings,
    dept: String,
    u: UrgentView,
    onDismiss: () -> Unit,
    openRoster: () -> Unit,
    sent: () -> Unit,
) {
    // Retry counter: onRetry increments it, giving rememberLoad a new input alongside u.key.
    var reloads by remember { mutableIntStateOf(0) }
    val load = rememberLoad(s, reloads, u.key) { desk.candidates(dept, u) }
    // Rebuilt whenever load changes, so earlier ticks are dropped. Before Ready the set is empty;
    // once Ready it holds the recommended ids, e.g. A recommended and B not gives {A}.
    var selected by remember(load) {
        mutableStateOf(
            ((load as? Load.Ready)?.value ?: emptyList()).filter { it.recommended }.map { it.employeeId }.toSet()
        )
    }
    var open by remember { mutableStateOf(false) }
    // Coroutine scope for the suspending createSubstitutes call started from the dialog's confirm
    // button.
    val scope = rememberCoroutineScope()
    val toast = localToast.current
    NSheet(onDismiss = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        // A candidate with hasOverlap shows the overlap label instead of its weekly hours. The
        // create button sets open only when at least one id is ticked, so with nothing selected a
        // tap does nothing.
        LoadScaffold(load, s, onRetry = { reloads++ }) { loaded -> Column(Modifier.navigationBarsPadding().padding(16.dp)) { Text(s.notificationBody, style = MaterialTheme.typography.labelLarge); loaded.forEach { c -> Row(Modifier.fillMaxWidth().padding(vertical = 4.dp).testTag(NSyncTags.SubstituteCandidate), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f)) { Text(c.employeeName, style = MaterialTheme.typography.bodyMedium); Text(if (c.hasOverlap) s.endShiftOverlap else "${s.hoursUnit}: ${c.hoursThisWeek}", style = MaterialTheme.typography.labelSmall) }; Checkbox(checked = selected.contains(c.employeeId), onCheckedChange = { checked -> selected = if (checked) selected + c.employeeId else selected - c.employeeId }) } }; OutlinedButton(onClick = openRoster, modifier = Modifier.padding(top = 8.dp)) { Text(s.openRoster) }; Button(onClick = { open = selected.isNotEmpty() }, modifier = Modifier.padding(top = 8.dp)) { Text(s.createSubstitute) } } }
        // Ids are sent sorted, so their order does not depend on the order they were ticked. If
        // the result is not a success, nothing changes and the dialog stays open.
        if (open) AlertDialog(onDismissRequest = { open = false }, title = { Text(s.createReplacementTitle) }, text = { Text(s.notificationBody) }, confirmButton = { Button({ scope.launch { if (desk.createSubstitutes(shiftId = u.shiftId, employeeIds = selected.sorted()).isSuccess) { open = false; onDismiss(); sent(); toast(s.substituteSent) } } }) { Text(s.confirm) } }, dismissButton = { OutlinedButton({ open = false }) { Text(s.cancel) } })
    }
}
