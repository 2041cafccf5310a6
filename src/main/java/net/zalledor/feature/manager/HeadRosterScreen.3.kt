/*
 * Renders a head roster's fixed rules as a run of bullets, in this order: one per shift, then
 * coverage for each shift or a single "none" line, then the lead-attribute line, then rule rows
 * from a load result, and last an optional extra line. Taps never act in place. Each one only
 * writes to a state holder the caller passed in, or calls onNavigate, so the caller decides what
 * follows. A bullet gets a null handler when the setup flag or roster.can rules the action out.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RosterSetup
import net.zalledor.shared.manager.RuleRow
import net.zalledor.shared.manager.WardShift

/** The setup the whole board is built from: shifts, coverage, lead attributes, rules. */
@Composable
private fun fixedRulesContent(
    setup: RosterSetup,
    roster: HeadRoster,
    onNavigate: (String) -> Unit,
    load: Load<List<RuleRow>>,
    strings: Strings,
    extraEnabled: Boolean,
    shiftState: MutableState<WardShift?>,
    attributesOpen: MutableState<Boolean>,
    retryCount: MutableIntState,
    ruleCode: MutableState<String>,
    extraShown: MutableState<Boolean>,
    dismissed: MutableState<Boolean>,
    extraState: MutableState<String>,
) {
    for (shift in setup.shifts) {
        // The handler is remembered and keyed by shift, so each bullet keeps the same lambda
        // across recompositions. With editShifts false, every shift bullet gets null instead.
        Bullet(if (setup.editShifts) remember(shift) { { shiftState.value = shift } } else null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                ShiftChip(shift.code)
                Spacer(Modifier.width(T.s3))
                Text(shift.label, color = Ink.primary, style = TypeScale.label)
                Spacer(Modifier.width(T.s2))
                LtrText(shift.time, TypeScale.caption, Ink.quiet)
            }
        }
    }

    // Every coverage bullet, or the single "none" bullet, shares this one handler, so they all
    // lead to the same route.
    val openStaffing: (() -> Unit)? =
        if (roster.can("staffing_requirement.view")) remember(onNavigate) { { onNavigate("/m/staffing") } } else null
    if (setup.coverageSet) {
        for (shift in setup.shifts) {
            Bullet(openStaffing) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ShiftChip(shift.code)
                    Spacer(Modifier.width(T.s3))
                    Text(shift.coverage, color = Ink.secondary, style = TypeScale.caption)
                }
            }
        }
    } else {
        Bullet(openStaffing) {
            Text(strings.get(K.rosterCoverageNone), color = Ink.primary, style = TypeScale.body)
        }
    }

    val openAttributes: (() -> Unit)? =
        if (roster.can("employee.roster_attributes")) remember { { attributesOpen.value = true } } else null
    Bullet(openAttributes) {
        Text(roster.canLeadLine(setup), color = Ink.primary, style = TypeScale.label)
    }

    // While loading, a two-row skeleton stands in for the rules. On failure, the retry handler
    // only increments retryCount, and the caller can watch that counter to reload.
    when (load) {
        Load.Loading -> LoadingSkeleton(2, 40)
        is Load.Failed -> Failed(load, strings, remember { { retryCount.intValue = retryCount.intValue + 1 } })
        is Load.Ready -> for (row in load.value) {
            // Only editable rows get a handler, and tapping one stores its code in ruleCode for
            // the caller.
            Bullet(if (row.editable) remember(row) { { ruleCode.value = row.code } } else null) {
                Column {
                    Text(row.name, color = Ink.primary, style = TypeScale.label)
                    // The caption is skipped when the line is empty, so no blank text row is
                    // drawn.
                    if (row.line.isNotEmpty()) {
                        Text(row.line, color = Ink.quiet, style = TypeScale.caption)
                    }
                }
            }
        }
    }

    // The extra bullet needs both the flag and extraShown. Tapping it sets dismissed, not
    // extraShown, so hiding it is left to the caller.
    if (extraEnabled && extraShown.value) {
        Bullet(remember { { dismissed.value = true } }) {
            Text(extraState.value, color = Ink.primary, style = TypeScale.label)
        }
    }
}
