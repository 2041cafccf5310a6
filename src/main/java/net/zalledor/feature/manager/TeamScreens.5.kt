/*
 * Builds the ward manager's team and policy UI pieces: a call-button accessibility label, a dialer
 * launcher, boolean state accessors, a wrapping row of day-and-shift cells, and the policies page.
 * PoliciesScreen reads the rules once from the roster and hands each rule to field with its label,
 * key, current value and a copy lambda. The rows are laid out inside Page.
 */
package net.zalledor.feature.manager

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.EmployeeView
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.HerShift
import net.zalledor.shared.manager.Workforce

/** Page with the ward's scheduling rules. */
@Composable
fun PoliciesScreen(
    w: Workforce, roster: HeadRoster, s: Strings, onBack: () -> Unit,
) {
    // Read once per composition, so every field below starts from the same rules snapshot.
    val rules = roster.rules
    var editingKey by remember { mutableStateOf<String?>(null) }
    var version by remember { mutableIntStateOf(0) }
    Page(title = s.get(K.policiesTitle), strings = s, onBack = onBack) { _, _ ->
        field(s, w, rules, s.get(K.rulesNightMin), "nightShareMin", rules.nightShareMin) { v, c -> c.copy(nightShareMin = v) }
        field(s, w, rules, s.get(K.rulesNightMax), "nightShareMax", rules.nightShareMax) { v, c -> c.copy(nightShareMax = v) }
        field(s, w, rules, s.get(K.rulesWeekendMin), "weekendShareMin", rules.weekendShareMin) { v, c -> c.copy(weekendShareMin = v) }
        field(s, w, rules, s.get(K.rulesWeekendMax), "weekendShareMax", rules.weekendShareMax) { v, c -> c.copy(weekendShareMax = v) }
        field(s, w, rules, s.get(K.rulesAvgMin), "avgMin", rules.avgMin) { v, c -> c.copy(avgMin = v) }
        field(s, w, rules, s.get(K.rulesAvgMax), "avgMax", rules.avgMax) { v, c -> c.copy(avgMax = v) }
        field(s, w, rules, s.get(K.rulesStretchRange), "stretchRangeDays", rules.stretchRangeDays) { v, c -> c.copy(stretchRangeDays = v) }
        field(s, w, rules, s.get(K.rulesStretchMax), "stretchMaxShifts", rules.stretchMaxShifts) { v, c -> c.copy(stretchMaxShifts = v) }
        field(s, w, rules, s.get(K.rulesShiftMixTolerance), "shiftMixTolerancePct", rules.shiftMixTolerancePct) { v, c -> c.copy(shiftMixTolerancePct = v) }
        field(s, w, rules, s.get(K.rulesRelievePass), "reliefStretchMultiplier", rules.reliefStretchMultiplier) { v, c -> c.copy(reliefStretchMultiplier = v) }
        // Shows how many weeks are affected. Three entries in affectedWeeks display as "3", and an
        // empty list shows "0".
        valueRow("", s.get(K.rulesActiveWeeks), value = rules.affectedWeeks.size.toString())
    }
}
