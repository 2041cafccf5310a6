/*
 * Renders a department's staffing screen. A page body shows shifts for the selected weekday, and
 * two bottom sheets sit on top of it: one edits a tapped shift, the other copies the current day
 * to other weekdays. Both are offered only when a department exists and the staffing model allows
 * editing it.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import net.zalledor.design.BarIcon
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.StatusChip
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.PolicyCardView
import net.zalledor.shared.manager.Staffing
import net.zalledor.shared.manager.StaffingShift

/**
 * Shows one chip for fixed or variable policy, in the bad tone when fixed and the warn tone
 * otherwise, plus a default chip when the policy is the default.
 */
@Composable
private fun FlowRowScope.PolicyChips(strings: Strings, view: PolicyCardView) {
    StatusChip(
        strings[if (view.fixed) K.policyFixed else K.policyVariable],
        if (view.fixed) Ink.bad else Ink.warn,
    )
    if (view.isDefault) StatusChip(strings[K.policyDefault])
}

@Composable
fun StaffingScreen(st: Staffing, s: Strings, onBack: () -> Unit) {
    val dept = st.dept
    // Indexes Staffing.WEEKDAYS and starts at the first entry.
    var dayIdx by remember { mutableIntStateOf(0) }
    // A non-null value opens the edit sheet, and dismissing it clears the value.
    var cell by remember { mutableStateOf<StaffingShift?>(null) }
    var copyOpen by remember { mutableStateOf(false) }
    // Incremented after each edit or copy and passed to the body.
    var version by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val toast = LocalToast.current

    // False when there is no department, which hides the copy action.
    val canEdit = dept != null && st.canEdit(dept)
    Page(
        title = s[K.staffingTitle],
        strings = s,
        onBack = onBack,
        topActions = {
            if (canEdit) {
                BarIcon(NIcons.copy, s[K.staffingCopyTitle]) { copyOpen = true }
            }
        },
    ) { index, onAdd ->
        staffingBody(
            dept = dept, strings = s, staffing = st, canEdit = canEdit,
            dayIdx = dayIdx, version = version,
            selectedDay = { dayIdx = it }, onCell = { cell = it },
            index = index, onAdd = onAdd,
        )
    }
    val day = Staffing.WEEKDAYS[dayIdx]
    // The edit sheet needs both a tapped shift and a department.
    cell?.let { shift ->
        dept?.let { d ->
            StaffingEditSheet(
                staffing = st, strings = s, dept = d, dayName = day, shift = shift,
                onDismiss = { cell = null }, onEdited = { version++ },
            )
        }
    }
    if (copyOpen) {
        dept?.let { d ->
            var targets by remember { mutableStateOf<Set<String>>(emptySet()) }
            NSheet(onDismiss = { copyOpen = false }) {
                // Toggling adds or removes a day name, and finishing closes the sheet and bumps
                // the version.
                staffingSheetBody(
                    strings = s, staffing = st, dayName = day, coroutineScope = scope, dept = d,
                    toaster = toast,
                    targets = targets, toggleTarget = { dayName ->
                        targets = if (dayName in targets) targets - dayName else targets + dayName
                    },
                    onDone = { copyOpen = false; version++ },
                )
            }
        }
    }
}
