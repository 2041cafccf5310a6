/*
 * Loads one HeadRequestView through rememberLoad and shows at most one request card for it, under
 * a top bar and a bottom bar on the manager tab. An integer counter, refreshKey, is the single
 * refresh trigger. Pull-to-refresh, retry and several card callbacks all increment it, and it is
 * passed to rememberLoad alongside the site and unit keys. A separate refreshing flag drives the
 * pull indicator: onRefresh raises it, and an effect lowers it once the load is no longer Loading.
 * Without a session key the body shows only the forbidden state and builds no loader.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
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
import net.zalledor.design.EmptyState
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.pageScroll
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRequestView
import net.zalledor.shared.manager.HeadRequests

/**
 * The head's request inbox for [siteId]/[unitId], with pull-to-refresh.
 * Without a [sessionKey] it shows the forbidden state instead.
 */
@Suppress("LongParameterList")
@OptIn(ExperimentalMaterial3Api::class)
@Composable
public fun HeadRequestScreen(
    strings: Strings,
    sessionKey: String?,
    siteId: String,
    unitId: String,
    requests: HeadRequests,
    modifier: Modifier = Modifier,
    onAction: () -> Unit = {},
    onLogout: () -> Unit = {},
    onLeaveId: (String) -> Unit = {},
) {
    // Only changes to this value matter, not the count itself. For example, a pull moves it from 0
    // to 1 and a later retry moves it to 2, and each change is a new input to rememberLoad.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Set to true only by onRefresh and set back to false only by the effect on load, so a retry
    // or a card callback never shows the pull indicator.
    var refreshing by remember { mutableStateOf(false) }
    Scaffold(
        modifier = modifier,
        containerColor = T.surface,
        topBar = {
            InnerTopBar(
                title = strings.get(K.inboxHeadTitle),
                onBack = { onLogout() },
                logoutLabel = if (sessionKey != null) strings.get(K.syncLogout) else null,
                onLogout = onLogout,
            )
        },
        bottomBar = { InnerBottomBar(strings, siteId = siteId, unitId = unitId, current = BottomTab.MANAGER) },
    ) { padding ->
        if (sessionKey == null) {
            Box(Modifier.padding(padding)) { Forbidden(strings) }
            // Returning from the content lambda here means no loader is remembered and no request
            // is started while sessionKey is null. Past this point sessionKey is known to be
            // non-null.
            return@Scaffold
        }
        // The loader is remembered on requests, siteId, unitId and sessionKey, so the same suspend
        // lambda is kept across recompositions until one of those values changes.
        val load = rememberLoad<HeadRequestView>(
            strings,
            refreshKey,
            keys = arrayOf(siteId, unitId),
            loader = remember(requests, siteId, unitId, sessionKey) {
                suspend { headRequestLoader(requests, siteId, unitId, sessionKey) }
            },
        )
        // Keyed on the load state, so this runs each time that state changes. Ready and Failed
        // both stop the indicator, and a Loading state leaves it running.
        LaunchedEffect(load) { if (load !is Load.Loading) refreshing = false }
        // Remembered without keys because the lambda only writes the remembered state holders,
        // which stay the same across recompositions.
        val onRefresh = remember {
            {
                refreshing = true
                refreshKey += 1
            }
        }
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = onRefresh,
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            Column(
                modifier = Modifier.fillMaxSize().pageScroll()
                    .padding(horizontal = T.gutter, vertical = T.s4),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                when (val state = load) {
                    Load.Loading -> LoadingSkeleton(rows = 3, rowHeight = 132)
                    is Load.Failed -> {
                        // Retry increments the counter without raising refreshing, so a failed
                        // load retries with no pull indicator shown.
                        val retry = remember { { refreshKey += 1 } }
                        Failed(state, strings, onRetry = retry)
                    }
                    is Load.Ready -> {
                        val view = state.value
                        // The wrapper is remembered per onAction, so the cards keep receiving the
                        // same lambda until the caller passes a new one.
                        val onAct = remember(onAction) { { onAction() } }
                        when {
                            // Facts-only view, with the leave's cover card when there is one.
                            view.facts != null -> {
                                // Facts take precedence over every other field of the view. A
                                // cover card is added below only when leaveCover is set.
                                Facts(strings, view.facts!!)
                                view.leaveCover?.let {
                                    Spacer(Modifier.height(T.s4))
                                    LeaveCoverCard(requests.cover, strings, it)
                                }
                            }
                            // Exactly one case is shown, in this order: leave, swap,
                            // cover, cover gone, roster; else nothing.
                            view.leave != null -> {
                                val leave = view.leave!!
                                // An urgent leave refreshes the screen instead of running the action.
                                val onLeaveAction = if (leave.urgent) remember { { refreshKey += 1 } } else onAct
                                LeaveCard(requests, strings, leave, onLeaveAction, onLeaveId)
                                // Only an urgent leave gets a cover card, keyed by the leave's id.
                                if (leave.urgent) {
                                    Spacer(Modifier.height(T.s4))
                                    LeaveCoverCard(requests.cover, strings, leave.id)
                                }
                            }
                            view.swap != null -> {
                                val onSwapAction = remember { { refreshKey += 1 } }
                                SwapCard(requests, strings, view.swap!!, onAction = onAct, onSwapAction = onSwapAction)
                            }
                            view.cover != null -> {
                                CoverCard(requests, strings, view.cover!!, onAct, onCoverAction = { refreshKey += 1 })
                            }
                            // coverGone is a flag, checked only after leave, swap and cover are
                            // all null, and it shows a fixed message.
                            view.coverGone -> EmptyState(title = strings.get(K.inboxCoverGone), icon = NIcons.check)
                            view.inRoster != null -> {
                                val onRosterAction = remember { { refreshKey += 1 } }
                                InRosterCard(requests, strings, view.inRoster!!, onAct, onRosterAction = onRosterAction)
                            }
                            else -> {}
                        }
                    }
                }
                // This spacer comes after every state, including the loading and failed states, so
                // the page always ends with this bottom space.
                Spacer(Modifier.height(T.s8))
            }
        }
    }
}
