/*
 * Renders the fixed-rules section of the roster hub: a header with an add action, a list of rule
 * cards, and the sheets those cards open. Local state records which sheet is open. The card
 * callbacks handed to fixedRulesContent set that state, and each sheet clears its own flag on
 * dismiss. Rules come from rememberLoad keyed on reload plus version and the department. Holidays
 * are cached per department and shared between the cards and the Holidays sheet.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.NIcons
import net.zalledor.design.SectionHeader
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RosterSetup
import net.zalledor.shared.manager.WardRules
import net.zalledor.shared.manager.WardShift

/* === The fixed-rules section of the roster hub, with its sheets === */
@Composable
private fun FixedRules(
    roster: HeadRoster, strings: Strings, dept: String, setup: RosterSetup, version: Int,
    onNavigate: (String) -> Unit, onRefresh: () -> Unit,
) {
    // The selected ward shift, opened in its own sheet.
    var shift by remember { mutableStateOf<WardShift?>(null) }

    // Whether the Leads and Holidays sheets are open.
    var showLeads by remember { mutableStateOf(false) }
    var showHolidays by remember { mutableStateOf(false) }

    // The rule whose editor sheet is open; `reload` is bumped on save to refetch the rules.
    var selectedRule by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }

    // ---- Fixed rules
    // The policy view grant gates the add action and the holidays read, and is passed on
    // to the cards.
    val canRules = roster.can("policy.view")
    // A sheet save (`reload`) or a new `version` refetches the keyed load.
    val refresh = reload + version
    // The sum changes whenever either part changes. For example, with version 3, a save that moves
    // reload from 0 to 1 moves the key from 3 to 4, and the load runs again.
    val rulesLoad = rememberLoad(strings, refresh, dept) {
        roster.rules.bullets(dept)
    }
    // The department's holidays, read once per department.
    var holidays by remember(dept) { mutableStateOf<List<String>?>(null) }
    // Both values reset to null and false when dept changes. holidaysRead turns true on a
    // successful read, or when a card reports through its callback.
    var holidaysRead by remember(dept) { mutableStateOf(false) }
    // Read only when policies may be viewed; a failed read leaves the list unset.
    LaunchedEffect(version, dept) {
        // The grant is checked inside the effect, which is keyed only on version and dept, so a
        // change in canRules alone does not rerun the read.
        if (!canRules) return@LaunchedEffect
        // On failure neither holidays nor holidaysRead changes, so the value from an earlier read
        // stays.
        runCatching { roster.holidays(dept) }
            .onSuccess { holidays = it; holidaysRead = true }
    }

    // ---- Section header and the add action.
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the free width and pushes the add button to the row's end.
        Column(modifier = Modifier.weight(1f)) {
            SectionHeader(strings.get(K.rosterHubFixed))
        }
        // The add action opens the rules route; it is shown only with the policy view grant.
        if (canRules)
            TextButton(
                onClick = { onNavigate("/m/roster/rules") },
                modifier = Modifier.padding(top = T.s4),
            ) {
                // A null content description leaves the icon out of accessibility, and the
                // button's text carries the label.
                Icon(NIcons.add, null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s1))
                Text(strings.get(K.temporaryAdd), style = TypeScale.label)
            }
    }

    // ---- The fixed-rule cards.
    BulletCard {
        // The callbacks are positional, so their order must match fixedRulesContent's parameter
        // list.
        val cards = fixedRulesContent(setup, roster, onNavigate, rulesLoad, strings, canRules,
            { shift = it }, { showLeads = true }, { reload++ }, { selectedRule = it },
            { holidaysRead = true }, { showHolidays = true }, { holidays = it })
        cards.forEachIndexed { i, item ->
            RuleCardView(item, strings, roster)
            // A divider goes only between cards, so one card gets none and an empty list draws
            // nothing.
            if (i < cards.lastIndex) BoxDivider()
        }
    }

    // The selected rule's editor: the nurse-rules sheet where the rule has its own sheet,
    // else the policy editor; a save refetches the keyed load.
    selectedRule?.let { rule ->
        if (WardRules.ownSheet(rule)) {
            // Only one of the two editors is shown at a time, chosen by WardRules.ownSheet for the
            // rule.
            val nurseEditor = roster.nurseRules(rule, dept)
            NurseRulesSheet(
                editor = nurseEditor,
                strings = strings,
                onDismiss = { selectedRule = null },
                onSaved = { reload++ },
            )
        } else {
            val editor = roster.rules.editor(rule, dept)
            PolicyEditorSheet(
                editor = editor, strings = strings, onDismiss = { selectedRule = null },
                onSaved = { reload++ },
            )
        }
    }

    // The selected shift's sheet.
    shift?.let { sh ->
        ShiftSheet(roster, strings, dept, sh, { shift = null }) { onRefresh() }
    }

    // The Leads sheet.
    if (showLeads) {
        // onRefresh is passed straight through, where ShiftSheet receives it wrapped in a trailing
        // lambda.
        LeadsSheet(roster, strings, dept, { showLeads = false }, onRefresh)
    }

    // The Holidays sheet.
    if (showHolidays) {
        // Null holidays, meaning no successful read yet, show as an empty list.
        val holidayList = holidays.orEmpty()
        val importedFrom = roster.holidaysFrom(setup)
        // Managing holidays needs policy.manage, a separate grant from the policy.view that gates
        // reading them.
        val bankImp = roster.can("policy.manage")
        // onSave replaces the local holidays cache, so the cards see the new list without a
        // refetch.
        HolidaysSheet(
            roster, strings, dept,
            holidays = holidayList, holidaysFrom = importedFrom,
            canManage = bankImp,
            onDismiss = { showHolidays = false },
            onSave = { holidays = it },
        )
    }
}
