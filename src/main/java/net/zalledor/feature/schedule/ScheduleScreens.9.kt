/*
 * Shows one shift's details by loading a ShiftDetailView from the feed into a Load state, then
 * drawing a skeleton, an error with a retry button, or the detail cards. One counter drives every
 * reload: both retry and pull-to-refresh increment it, which restarts the LaunchedEffect that
 * calls the feed. The screen leaves only through the onBack and onOpen callbacks, and onOpen
 * receives route strings.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.zalledor.design.NScreen
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.schedule.ShiftDetailView

/**
 * Builds the shift route from the id, so an id of 42 opens "/schedule/shift/42".
 */
private fun monthGridOpenShift(onOpen: (String) -> Unit, id: String) = onOpen("/schedule/shift/$id")

@Composable
fun ShiftDetailScreen(
    feed: ScheduleFeed,
    s: Strings,
    assignmentId: String,
    onBack: () -> Unit,
    onOpen: (String) -> Unit,
) {
    // Starts as Loading, so the skeleton shows on the first frame before the effect has run.
    var data by remember { mutableStateOf<Load<ShiftDetailView>>(Load.Loading) }
    // Its value is used only as the effect key, so each increment cancels any running load and
    // starts a new one.
    var refreshTick by remember { mutableIntStateOf(0) }
    // Set only by pull-to-refresh, so the spinner is shown only while a pull-triggered reload is
    // running.
    var refreshing by remember { mutableStateOf(false) }
    // Reloads whenever the tick changes; clears the refreshing flag once the load finishes.
    LaunchedEffect(refreshTick) {
        // The result replaces the whole state, so a failed refresh swaps the visible cards for the
        // error view.
        data = load(s) { feed.shiftDetail(assignmentId) }
        refreshing = false
    }
    NScreen(
        title = s[K.shiftDetailTitle],
        onBack = onBack,
        backLabel = s[K.back],
    ) { pad ->
        when (val state = data) {
            Load.Loading -> {
                LoadingSkeleton(pad)
            }
            is Load.Error -> {
                Column(
                    modifier = Modifier.fillMaxSize().padding(pad).padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        s[state.message],
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Spacer(Modifier.height(12.dp))
                    // Resetting to Loading before bumping the tick shows the skeleton again while
                    // the retry runs.
                    OutlinedButton(onClick = {
                        data = Load.Loading
                        refreshTick++
                    }) { Text(s[K.retry]) }
                }
            }
            is Load.Data -> {
                val view = state.value
                // During a refresh the data stays in the Data state, so the old cards stay visible
                // until the new result arrives.
                PullToRefresh(
                    refreshing = refreshing,
                    onRefresh = { refreshing = true; refreshTick++ },
                    modifier = Modifier.padding(pad),
                ) {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        item {
                            NCard {
                                Text(
                                    formatIsoDate(view.date),
                                    style = MaterialTheme.typography.titleMedium,
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                )
                                Spacer(Modifier.height(4.dp))
                                Text(view.entityName, style = MaterialTheme.typography.bodyMedium)
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    formatTimeRange(view.start, view.end),
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Spacer(Modifier.height(6.dp))
                                StatusPill(view.status, s)
                            }
                        }
                        item {
                            NCard {
                                // Only the roles that are present are joined. With only an RN, the
                                // text is that single formatted line with no separator. With
                                // neither role, the text is empty.
                                val who = listOfNotNull(
                                    view.rn?.let { s.fmt(K.shiftDetailRn, it) },
                                    view.cna?.let { s.fmt(K.shiftDetailCna, it) },
                                ).joinToString("  ·  ")
                                Text(who, style = MaterialTheme.typography.bodyMedium)
                                // The spacer is inside the check, so an empty notes field adds no
                                // extra gap under the staff line.
                                if (view.notes.isNotEmpty()) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(view.notes, style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                        item {
                            // The shift's entityId is passed as the jobId query parameter of the
                            // clock route.
                            Button(onClick = { onOpen("/time/clock?jobId=${view.entityId}") }) {
                                Text(s[K.clockHere])
                            }
                        }
                    }
                }
            }
        }
    }
}
