/*
 * Loads one month of the schedule feed and shows a skeleton, a retry prompt or the grid in a card;
 * a new date or generation restarts the load from the loading state.
 */
package net.zalledor.feature.schedule

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.datetime.LocalDate
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.schedule.MonthGridView
import net.zalledor.shared.schedule.ScheduleFeed

// Loads the month grid and shows a skeleton, a retry prompt or the grid.
@Composable
private fun MonthView(
    feed: ScheduleFeed,
    strings: Strings,
    date: LocalDate,
    generation: Int,
    onOpen: (String) -> Unit,
) {
    // Keyed on date and generation, so a change to either resets the state to Loading.
    var state by remember(date, generation) { mutableStateOf<Load<MonthGridView>>(Load.Loading) }
    // Unkeyed, so a retry only reruns the effect and the state keeps its failure until the new
    // load ends.
    var attempt by remember { mutableIntStateOf(0) }
    // A change to any key cancels the running load and starts a new one.
    LaunchedEffect(date, generation, attempt) {
        state = load(strings) { feed.monthGridFor(date) }
    }
    when (val ready = state) {
        Load.Loading -> LoadingSkeleton(1, 340)
        is Load.Failed -> Failed(ready, strings) { attempt += 1 }
        is Load.Ready -> MonthGrid(ready.value, onOpen)
    }
}

@Composable
private fun MonthGrid(view: MonthGridView, onOpen: (String) -> Unit) {
    // The card only frames the content, and onOpen is passed through unchanged.
    NCard {
        MonthGridContent(view, onOpen)
    }
}
