/*
 * Renders the department deputy screen inside a Page, with a roster card whose actions either open
 * the appoint sheet or stage a deputy window for ending. Three remembered states drive it:
 * showAppoint gates AppointSheet, endWindow holds the row awaiting end confirmation, and
 * appointRound is bumped after appoint or end actions. Ending runs d.end on a scope tied to this
 * composition, so the call survives the dialog click but is cancelled if the screen leaves
 * composition.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Deputy
import net.zalledor.shared.manager.DeputyWindow

/**
 * Leader "Head of Deputies" screen: lists the department roster with appoint/end actions,
 * asks for confirmation before ending a deputy window and opens [AppointSheet] to appoint.
 */
@Composable
fun DeputyScreen(
    d: Deputy,
    s: Strings,
    onBack: () -> Unit,
) {
    val dept = d.dept
    val showAppoint = remember { mutableStateOf(false) }
    // Non-null while the end confirmation dialog is shown; dismissing it resets the value to null.
    val endWindow = remember { mutableStateOf<DeputyWindow?>(null) }
    var appointRound by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current

    Page(s.get(K.settingsHeadDeputy), s, onBack) { _, _ ->
        // Time-boxed designations (`until` set) are capped per (employee, dept) pair.
        val timeBoxedCount = d.deputies()
            .filter { d.employee == it.employee && dept == it.dept && it.until != null }.size
        // If the count already equals MAX_PER_PAIR, capAvailable is false, and deputiesCard
        // receives both this flag and the raw count.
        val capAvailable = timeBoxedCount < Deputy.MAX_PER_PAIR
        deputiesCard(
            d.roster(),
            s,
            timeBoxedCount,
            onAppoint = { row ->
                appointRound += 1
                showAppoint.value = true
            },
            onEnd = { row ->
                endWindow.value = row
            },
            onAddBox = {
                appointRound += 1
                showAppoint.value = true
            },
            capAvailable = capAvailable,
        )
    }

    endWindow.value?.let { row ->
        ConfirmDialog(
            title = s.get(K.settingsHeadDeputyEndTitle),
            body = d.endBody(row.name),
            confirmLabel = s.get(K.settingsHeadDeputyEnd),
            cancelLabel = s.get(K.cancel),
            destructive = true,
            onConfirm = {
                scope.launch {
                    // A null result from d.end skips both the toast and the appointRound bump.
                    val next = d.end(dept, row.employee)
                    if (next != null) {
                        toaster.show(d.endedToast(row.name))
                        appointRound += 1
                    }
                }
            },
            onDismiss = { endWindow.value = null },
        )
    }

    // The sheet also needs a department, so when dept is null a set showAppoint flag renders
    // nothing; the null check also lets dept pass as non-null below.
    if (showAppoint.value && dept != null) {
        // The two trailing lambdas are positional: the first closes the sheet, the second bumps
        // appointRound.
        AppointSheet(
            d,
            s,
            dept,
            { showAppoint.value = false },
            { appointRound += 1 },
        )
    }
}
