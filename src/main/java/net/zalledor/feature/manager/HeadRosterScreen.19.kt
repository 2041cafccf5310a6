package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.zalledor.design.EmptyState
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.SectionHeader
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.schedule.RosterPdf
import net.zalledor.shared.schedule.Sharing

/**
 * Shows the Material3 date picker, which needs the experimental opt-in; the caller owns the
 * DatePickerState and reads the chosen date from it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HolidaysSheetPicker(state: DatePickerState) {
    DatePicker(state = state)
}

// Dismiss button of the holiday date picker: closes the picker.
@Composable
private fun HolidaysSheetCancel(strings: Strings, open: MutableState<Boolean>) {
    // Only sets the shared open flag to false, so whoever holds that state decides what closing
    // the picker means.
    TextButton(onClick = { open.value = false }) { Text(strings.get(K.cancel)) }
}

// ── Approved rosters: current → upcoming → earlier ──
@Composable
private fun ApprovedPart(
    roster: HeadRoster,
    strings: Strings,
    dept: String,
    sharing: Sharing,
    pdf: RosterPdf,
    outerKey: Int,
    open: (String) -> Unit,
    onCreate: () -> Unit,
) {
    // Local retry counter that lives across recompositions; the failure retry and every tile's
    // reload bump it.
    var retry by remember { mutableIntStateOf(0) }
    // Both the parent's outerKey and the local retry feed one load key, so either can change it:
    // outerKey 2 with retry 1 gives key 3.
    val key = outerKey + retry
    // The load depends on both the key and dept; a new key or department produces a new state for
    // roster.approved(dept).
    val state = rememberLoad(strings, key, dept) { roster.approved(dept) }
    when (state) {
        // While loading, a spacer and a three-row skeleton hold the place of the roster tiles.
        Load.Loading -> { Spacer(Modifier.height(T.s6)); LoadingSkeleton(rows = 3, rowHeight = 96) }
        is Load.Failed -> Failed(state, strings) { retry++ }
        is Load.Ready -> {
            val v = state.value
            // The empty state with its generate action appears only when all three lists are
            // empty; otherwise each empty section is skipped on its own.
            if (v.current.isEmpty() && v.upcoming.isEmpty() && v.earlier.isEmpty()) {
                EmptyState(
                    title = strings.get(K.rosterHubNoApprovedTitle),
                    body = strings.get(K.rosterHubNoApprovedBody),
                    icon = NIcons.calendar,
                    action = {
                        TonalButton(onClick = onCreate) {
                            Text(strings.get(K.generateSchedule), style = TypeScale.label)
                        }
                    },
                )
            } else {
                // One reload lambda is shared by all tiles, so a change made from any tile reloads
                // the whole approved list.
                val reload: () -> Unit = { retry++ }
                if (v.current.isNotEmpty()) {
                    SectionHeader(strings.get(K.rosterCurrent))
                    v.current.forEach { Tile(roster, strings, dept, it, sharing, pdf, open, reload) }
                }
                if (v.upcoming.isNotEmpty()) {
                    SectionHeader(strings.get(K.rosterHubUpcoming))
                    v.upcoming.forEach { Tile(roster, strings, dept, it, sharing, pdf, open, reload) }
                }
                if (v.earlier.isNotEmpty()) {
                    SectionHeader(strings.get(K.rosterHubEarlier))
                    v.earlier.forEach { Tile(roster, strings, dept, it, sharing, pdf, open, reload) }
                }
                Spacer(Modifier.height(T.s6))
            }
        }
    }
}
