/*
 * Builds the body of the staffing editor sheet for one shift: a title row, a headcount stepper,
 * the shift's other rules as chips, an optional error line and a save button. The caller owns
 * three state holders: headcount, error and saveEnabled. Each composition reads them through
 * helper functions. When save is clicked, all three go to saveStaffing together with the shift,
 * toaster and callbacks.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.T
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.StepButton
import net.zalledor.design.LtrText
import net.zalledor.design.ErrorLine
import net.zalledor.design.PrimaryButton
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Staffing
import net.zalledor.shared.manager.StaffingShift

/** Staffing editor sheet content: headcount stepper, the shift's other rules and a save button. */
@Composable
internal fun ColumnScope.StaffingEditSheetContent(
    strings: Strings,
    shift: StaffingShift,
    scope: CoroutineScope,
    staffing: Staffing,
    teamName: String,
    siteName: String,
    toaster: Toaster,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
    headcount: MutableIntState,
    error: MutableState<String?>,
    saveEnabled: MutableState<Boolean>,
) {
    // Scrolling comes after both paddings in the modifier chain, so the padding stays outside the
    // scrolled content.
    Column(
        modifier = Modifier
            .padding(horizontal = T.S5)
            .padding(bottom = T.S8)
            .verticalScroll(rememberScrollState()),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ShiftChip(shift.code)
            Spacer(Modifier.width(T.S3))
            Text(staffing.sheetTitle(shift, siteName), style = TypeScale.heading, color = Ink.primary)
        }
        Spacer(Modifier.height(T.S5))
        Text(strings.get(K.staffingHeadcountLabel), style = TypeScale.label, color = Ink.secondary)
        Spacer(Modifier.height(T.S1))
        Text(strings.get(K.staffingHeadcountNote), style = TypeScale.caption, color = Ink.quiet)
        Spacer(Modifier.height(T.S3))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Headcount is kept between 1 and 60; the step buttons are disabled at the bounds.
            StepButton(
                NIcons.minus,
                "\u2212",
                if (staffingHeadcount(headcount) > 1) {
                    // The lambda is cached with no keys and reads the count when tapped, not when
                    // built. At 2, a tap sets 1; on the next composition the check above fails,
                    // and the minus button gets null and is disabled.
                    remember { { setStaffingHeadcount(headcount, staffingHeadcount(headcount) - 1) } }
                } else {
                    null
                },
            )
            // A fixed 64 dp box keeps both step buttons in place whether the count has one digit
            // or two.
            Box(Modifier.width(64.dp), contentAlignment = Alignment.Center) {
                LtrText(staffingHeadcount(headcount).toString(), TypeScale.heading, Ink.primary)
            }
            StepButton(
                NIcons.add,
                "+",
                if (staffingHeadcount(headcount) < 60) {
                    remember { { setStaffingHeadcount(headcount, staffingHeadcount(headcount) + 1) } }
                } else {
                    null
                },
            )
        }
        // The whole rules section, labels included, is left out when the shift has no rules.
        if (shift.rules.isNotEmpty()) {
            Spacer(Modifier.height(T.S4))
            Text(strings.get(K.staffingOtherRules), style = TypeScale.label, color = Ink.secondary)
            Spacer(Modifier.height(T.S1))
            Text(strings.get(K.staffingOtherRulesNote), style = TypeScale.caption, color = Ink.quiet)
            Spacer(Modifier.height(T.S3))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(T.S2),
                verticalArrangement = Arrangement.spacedBy(T.S2),
            ) {
                // Fixed rules use the secondary tone, and all other rules use the warning tone.
                shift.rules.forEach { rule ->
                    StatusChip(rule.text, tone = if (rule.fixed) Ink.secondary else Ink.warn)
                }
            }
        }
        // The spacer and error line appear only while errorMessage returns a non-null message from
        // the shared error state.
        errorMessage(error)?.let { message ->
            Spacer(Modifier.height(T.S3))
            ErrorLine(message)
        }
        Spacer(Modifier.height(T.S6))
        // Whether the button is enabled comes from the shared saveEnabled state, which is also
        // handed to saveStaffing.
        PrimaryButton(
            text = strings.get(K.save),
            enabled = isSaveEnabled(saveEnabled),
            onClick = remember(scope, staffing, teamName, siteName, shift, toaster, onDismiss, onSaved) {
                {
                    // The click lambda is rebuilt only when one of the keyed inputs changes.
                    // Headcount, error and saveEnabled are not keys because they are passed as
                    // state holders, so the cached lambda hands over the same objects each time.
                    saveStaffing(
                        scope,
                        saveEnabled,
                        error,
                        staffing,
                        teamName,
                        siteName,
                        shift,
                        toaster,
                        onDismiss,
                        onSaved,
                        headcount,
                    )
                }
            },
        )
    }
}
