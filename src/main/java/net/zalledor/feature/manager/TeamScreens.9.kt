/*
 * Shows one department's staffing plan a weekday at a time, and lets the user edit a shift's
 * headcount or copy the current day's shifts to other weekdays. StaffingScreen holds the selected
 * day, the shift being edited, whether the copy sheet is open and a reload counter. A
 * LaunchedEffect keyed on department, weekday and that counter fetches the shifts from Staffing.
 * Both the copy sheet and StaffingEditSheet write through Staffing in a coroutine and then bump
 * the counter, which reruns the effect and refreshes the list.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Staffing
import net.zalledor.shared.manager.StaffingShift

/**
 * Screen state lives here. The copy and edit sheets only read it or change it through callbacks,
 * so every refresh goes through the single reload counter.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StaffingScreen(
    staffing: Staffing,
    strings: Strings,
    dept: String,
) {
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // Index into Staffing.WEEKDAYS. It starts at 0, so the first weekday is shown on entry.
    var dayIndex by remember { mutableIntStateOf(0) }
    var editing by remember { mutableStateOf<StaffingShift?>(null) }
    var copyOpen by remember { mutableStateOf(false) }
    // Bumped after a save or copy so the shift list reloads.
    var reload by remember { mutableIntStateOf(0) }
    // Derived on every composition, so tapping a day changes this key and restarts the effect
    // below.
    val weekday = Staffing.WEEKDAYS[dayIndex]
    var shifts by remember { mutableStateOf<List<StaffingShift>>(emptyList()) }

    // A key change cancels any fetch still running and starts a new one. shifts is not cleared, so
    // the previous list stays on screen until the new fetch returns.
    LaunchedEffect(dept, weekday, reload) {
        shifts = staffing.shifts(dept, weekday)
    }

    Column(Modifier.padding(horizontal = T.s5)) {
        Row {
            Staffing.WEEKDAYS.forEachIndexed { i, day ->
                Text(
                    staffing.dayName(day),
                    modifier = Modifier
                        .clickable { dayIndex = i }
                        .padding(T.s1),
                    color = if (i == dayIndex) Ink.primary else Ink.secondary,
                    style = TypeScale.body,
                )
            }
        }
        Spacer(Modifier.height(T.s5))
        PrimaryButton(strings[K.staffingCopyTitle], false, { copyOpen = true })
        Spacer(Modifier.height(T.s5))
        // Tapping a row sets editing, which opens StaffingEditSheet further down for that shift.
        shifts.forEach { shift ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { editing = shift }
                    .padding(vertical = T.s1),
            ) {
                Text(shift.label, color = Ink.primary, style = TypeScale.body)
            }
        }
    }

    // Days (other than the current one) the current day's staffing is copied to.
    var copyTargets by remember(weekday) { mutableStateOf(emptySet<String>()) }

    if (copyOpen) {
        NSheet(onDismiss = { copyOpen = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
            Column(Modifier.padding(horizontal = T.s5).padding(bottom = T.s8)) {
                Text(strings[K.staffingCopyTitle], color = Ink.primary, style = TypeScale.heading)
                Spacer(Modifier.height(T.s1))
                Text(staffing.copyBody(weekday), color = Ink.secondary, style = TypeScale.body)
                Spacer(Modifier.height(T.s5))
                // The current weekday is left out, so a day is never offered as a copy target of
                // itself.
                Staffing.WEEKDAYS.filter { it != weekday }.forEach { day ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Tapping the row toggles membership the same way the checkbox
                                // does. Both write the same set, so they stay in step.
                                copyTargets = if (day in copyTargets) copyTargets - day else copyTargets + day
                            },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Checkbox(
                            checked = day in copyTargets,
                            onCheckedChange = { checked ->
                                copyTargets = if (checked) copyTargets + day else copyTargets - day
                            },
                        )
                        Text(staffing.dayName(day), color = Ink.primary, style = TypeScale.body)
                    }
                }
                Spacer(Modifier.height(T.s5))
                // The label is built from the selection size, so picking two days calls
                // copyAction(2). The button stays disabled while nothing is picked.
                PrimaryButton(
                    staffing.copyAction(copyTargets.size),
                    false,
                    {
                        // The sheet closes at once. The coroutine runs in the screen's scope, so
                        // it keeps going after the sheet leaves composition.
                        copyOpen = false
                        scope.launch {
                            // The toast shows whatever text copyDay returns. The selection is then
                            // cleared and reload is bumped so the list is fetched again.
                            toaster.show(staffing.copyDay(dept, weekday, copyTargets))
                            copyTargets = emptySet()
                            reload++
                        }
                    },
                    enabled = copyTargets.isNotEmpty(),
                )
            }
        }
    }

    // The sheet shows only while a shift is selected. Dismissing it sets editing back to null, and
    // a successful save bumps reload here.
    editing?.let { shift ->
        StaffingEditSheet(
            st = staffing,
            s = strings,
            dept = dept,
            weekday = weekday,
            sh = shift,
            onDismiss = { editing = null },
            saved = { reload++ },
        )
    }
}

