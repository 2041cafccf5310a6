/*
 * Renders parts of a ward head's roster screen. Small helpers apply a picked shift and show the
 * current holidays as one formatted bullet label. The variable-rules section loads the
 * department's variable roster, draws a header row with an add button, and then shows a skeleton,
 * a failure view with retry, or two bullet cards built from the loaded view.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.SectionHeader
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.WardShift

/**
 * Passes the same values to fixedRulesSetShift, with the state first and the shift second.
 */
private fun fixedRulesPickShift(shift: WardShift, state: MutableState<WardShift>) {
    fixedRulesSetShift(state, shift)
}

@Composable
private fun fixedRulesHolidayText(roster: HeadRoster, state: MutableState<List<String>>) {
    // Reads the holiday list through fixedRulesHolidays and lets the roster turn it into a single
    // bullet string.
    val bullet = roster.holidaysBullet(fixedRulesHolidays(state))
    Text(
        text = bullet,
        style = TypeScale.label,
        color = Ink.primary,
    )
}

// ======================================================================
// ---- Variable rules ----------------------------------------------------
// ======================================================================

@Composable
private fun VariableRules(roster: HeadRoster, strings: Strings, department: String, outer: Int, open: (String) -> Unit) {
    // Increased only by the failure view's retry callback, which changes the load key.
    var retry by remember { mutableIntStateOf(0) }
    // The load is keyed on the local retry count plus the caller's counter, so either one reloads it.
    val state = rememberLoad(strings, retry + outer, department) { roster.variable(department) }

    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight makes the header fill the free width, which pushes the add button to the
        // row's end.
        Column(Modifier.weight(1f)) {
            SectionHeader(strings.get(K.rosterHubVariable))
        }
        // The add button shows only once the view has loaded and the temporary route is openable.
        if (state is Load.Ready) {
            // When openable returns null for the temporary route, no add button is shown.
            HeadRoster.openable("/m/roster/temporary")?.let { route ->
                TextButton(
                    onClick = { open("$route?add=1") },
                    modifier = Modifier.padding(top = T.S4),
                ) {
                    // The text label beside the icon names the action, so the icon has no
                    // description of its own.
                    Icon(NIcons.add, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(T.S1))
                    Text(strings.get(K.temporaryAdd), style = TypeScale.label)
                }
            }
        }
    }

    // Binding the state to s lets each branch use the smart-cast type.
    when (val s = state) {
        // Two 64 dp placeholder rows stand in for the cards while loading.
        Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 64)
        is Load.Failed -> Failed(s, strings) { retry += 1 }
        is Load.Ready -> {
            val view = s.value
            BulletCard {
                variableRulesCardOne(
                    view,
                    open,
                    strings,
                )
            }

            SectionHeader(strings.get(K.rosterHubLeavesTitle))
            // The second card uses the same loaded view under the leaves heading.
            BulletCard { variableRulesCardTwo(view, strings) }
        }
    }
}
