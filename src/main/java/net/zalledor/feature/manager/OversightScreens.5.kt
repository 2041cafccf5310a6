/*
 * Builds a manager oversight screen on the shared shell (TabPage, in TabPage.kt): ExecutiveScreen
 * fills its body with an executive summary, restarting its load on TabPage's refresh key.
 * ExecutiveScreen loads the summary into a UiState, lets StateBlock choose what to
 * show, and renders the content as a productivity ring and a card of totals.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.NScreen
import net.zalledor.design.T
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Oversight

// ── Executive ────────────────────────────────────────────────────────

@Composable
fun ExecutiveScreen(
    o: Oversight,
    s: Strings,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) = TabPage(s[K.executiveTitle], onBack, s, actions) { refreshKey, _ ->
    var state by remember { mutableStateOf<UiState<ExecutiveSummary>>(UiState.Loading) }
    var retryKey by remember { mutableIntStateOf(0) }
    // Each new refreshKey cancels the previous load and starts another; state is not reset to
    // Loading here, so the previous result stays visible until uiStateOf returns.
    LaunchedEffect(refreshKey, retryKey) {
        state = uiStateOf { o.executiveSummary() }
    }
    StateBlock(
        state = state,
        loadingLabel = s[K.oversightLoading],
        emptyLabel = s[K.oversightEmpty],
        errorLabel = s[K.oversightError],
        onRetry = { retryKey++ },
    ) { sum ->
        Column(verticalArrangement = Arrangement.spacedBy(T.s4)) {
            Card(variant = CardVariant.Ghost) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(T.s2),
                ) {
                    Text(
                        s[K.statProductivity],
                        style = MaterialTheme.nType.titleM,
                        color = MaterialTheme.nColors.inkSecondary,
                    )
                    // The ring and its centre label take their colour from the same call, so both
                    // always match for a given signal.
                    ActivityRing(
                        size = T.iconLg * 3,
                        progress = sum.productivitySignal,
                        progressColor = gradientRingProgressColorFor(sum.productivitySignal),
                    ) {
                        // The signal is treated as a fraction and truncated by toInt, so 0.734
                        // becomes 73.4 and is shown as 73%.
                        NetLabel("${(sum.productivitySignal * 100).toInt()}%", type = NetTextType.TitleXL,
                            color = gradientRingProgressColorFor(sum.productivitySignal))
                    }
                    Text(
                        s[K.statProductivityBody],
                        style = MaterialTheme.nType.bodySmall,
                        color = MaterialTheme.nColors.inkTertiary,
                    )
                }
            }

            // Amounts arrive in cents and are divided by 100.0 before money formats them, so
            // 123456 becomes 1234.56. budgetUtilisationPct is printed unscaled, while
            // avgOccupancyPct is multiplied by 100 and truncated, so 0.925 is shown as 92%.
            KeyValueCard(
                title = s[K.executiveGrossTitle],
                rows = listOf(
                    s[K.statTotalNetRevenue] to money(sum.totalNetRevenueCents / 100.0),
                    s[K.statBudgetUtilisation] to "${sum.budgetUtilisationPct}%",
                    s[K.executiveBudgetCap] to money(sum.totalMonthlyCapCents / 100.0),
                    s[K.statActiveAlerts] to "${sum.activeAlertCount}",
                    s[K.oversightRecommendations] to "${sum.totalRecommendations}",
                    s[K.oversightPendingApprovals] to "${sum.pendingRecommendations}",
                    s[K.oversightAvgOccupancy] to "${(sum.avgOccupancyPct * 100).toInt()}%",
                ),
            )
        }
    }
}
