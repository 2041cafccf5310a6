/*
 * Shows a manager the pending leave and swap requests for one ward, with a two-option segmented
 * control to switch between them. The data comes from oversight.queues(wardId)
 * through rememberLoad inside TabPage, keyed by wardId and the generation that TabPage supplies.
 * Cards get the reload callback so their actions can trigger a new load. Each Ready result writes
 * a pending count into state that AppScreen shows as its badge.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.manager.Oversight

@Composable
internal fun ManagerRequestsScreen(
    oversight: Oversight,
    requests: HeadRequests,
    strings: Strings,
    wardId: String,
    wardName: String,
    open: (String) -> Unit,
    onSelect: (String) -> Unit,
) {
    // Tab 0 is leave and tab 1 is swaps; rememberSaveable keeps the chosen segment when the screen
    // is recreated.
    var tab by rememberSaveable { mutableStateOf(0) }
    // Plain remember means the badge reads 0 until the first Ready load, and again after the
    // screen is recreated.
    var pending by remember { mutableStateOf(0) }
    AppScreen(tab = "/m/requests", strings = strings, open = open, titleKey = K.wardRequests, onSelect = onSelect, subtitle = wardName, badge = pending) {
        generation, reload ->
            val data = rememberLoad(strings, generation, wardId) { oversight.queues(wardId) }
            // Keyed on data, so the count is recomputed only when a new load result arrives, while
            // Loading and Failed keep the last count; 2 leave and 3 swaps give a badge of 5,
            // whichever tab is open or whether swaps are forbidden.
            LaunchedEffect(data) {
                if (data is Load.Ready) {
                    pending = data.value.leave.size + data.value.swaps.size
                }
            }
            Segmented(
                listOf(0 to strings.get(K.leaveTitle), 1 to strings.get(K.swapLabel)),
                selected = tab,
                onSelect = { tab = it },
            )
            Spacer(modifier = Modifier.height(T.s4))
            when (data) {
                Load.Loading -> LoadingSkeleton(3, 168)
                is Load.Failed -> Failed(data, strings, reload)
                is Load.Ready -> {
                    val d = data.value
                    // The forbidden check applies only on the swap tab, so leave requests still
                    // render for the same manager.
                    if (tab == 1 && d.swapsForbidden) {
                        // Swap review is not open to this manager: show the notice without a retry action.
                        Failed(Load.Failed("", true), strings, {})
                    } else {
                        // The caption sits above swap content whether the list is empty or not.
                        if (tab == 1) {
                            Text(strings.get(K.swapsPublishedOnly), color = Ink.secondary, style = TypeScale.caption)
                            Spacer(modifier = Modifier.height(T.s4))
                        }
                        val empty =
                            if (tab == 0) d.leave.isEmpty() else d.swaps.isEmpty()
                        if (empty) {
                            val pen = strings.get(K.nothingPending)
                            EmptyState(
                                title = pen,
                                compact = true,
                                icon = if (tab == 0) NIcons.Check else NIcons.Swap,
                            )
                        } else if (tab == 0) {
                            // key(r.id) ties each card's composition state to its request, so
                            // state does not shift onto another request when a reload reorders or
                            // removes entries.
                            for (r in d.leave) key(r.id) {
                                Column(modifier = Modifier.padding(bottom = T.s3)) {
                                    val pathCoverage = "/m/coverage"
                                    LeaveCard(requests, strings, r, reload, open, pathCoverage)
                                    // Urgent requests get an extra cover card below the leave
                                    // card, built for the same request id.
                                    if (r.urgent) {
                                        Spacer(modifier = Modifier.height(T.s4))
                                        LeaveCoverCard(requests.cover, strings, r.id)
                                    }
                                }
                            }
                        } else {
                            for (r in d.swaps) key(r.id) {
                                Box(modifier = Modifier.padding(bottom = T.s3)) {
                                    // The same reload callback fills both callback arguments, so
                                    // either one refreshes the whole request list.
                                    SwapCard(requests, strings, r, reload, reload)
                                }
                            }
                        }
                    }
                }
            }
    }
}
