/*
 * Builds the schedule's shift detail screen and a small roster link in Compose. A produceState
 * loader keyed on the date and a reload counter feeds a Load value into a Scaffold, and each Load
 * case picks what the LazyColumn shows. Once a ShiftDetailView is loaded, the hero card, a partner
 * row or a no-partner note, and three action buttons draw on that one view. Buttons do not
 * navigate themselves; they build route strings and hand them to the caller's callbacks.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.datetime.LocalDate
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.schedule.ShiftDetailView

/**
 * Shows one date's shift; callers get back route strings such as "/swap/a1", never a view object,
 * so the navigation host decides how to resolve them.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShiftDetailScreen(
    repo: ScheduleRepository,
    date: LocalDate,
    onBack: () -> Unit,
    onSwapRequest: (String) -> Unit,
    onSwapStatus: (String) -> Unit,
    onNewLeaveRequest: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Incrementing the key restarts the loader (used by the retry action).
    var reloadKey by remember { mutableIntStateOf(0) }
    val strings = LocalStrings.current
    // Any change to date or reloadKey cancels the running producer, including its collection, and
    // starts a new one that begins again from Load.Loading. A failure of either call shows
    // Load.Failed with its retry.
    val state by produceState<Load>(Load.Loading, date, reloadKey) {
        try {
            // Its result is discarded; it runs once per restart, before observeShift starts being
            // collected.
            repo.countAssignmentsForDate(date)
            // Every emission replaces the state, so a view that later turns null moves the screen
            // from Loaded back to Empty.
            repo.observeShift(date).collect { view ->
                value = if (view == null) Load.Empty else Load.Loaded(view)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            value = Load.Failed(failureText(t, strings), t is Failure.Forbidden, failureReference(t, strings))
        }
    }
    // The title falls back to the navSchedule string in every state except Loaded, where the
    // view's dateLabel is used.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (val current = state) {
                            is Load.Loaded -> current.data.dateLabel
                            else -> strings.get(K.navSchedule)
                        },
                        style = TypeScale.title,
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onBack) { Text(strings.get(K.cancel)) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = T.paper,
                    scrolledContainerColor = T.paper,
                ),
            )
        },
        containerColor = T.paper,
        modifier = modifier,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .padding(padding)
                .fillMaxWidth(),
            contentPadding = PaddingValues(T.s5),
            verticalArrangement = Arrangement.spacedBy(T.s4),
        ) {
            // Only Load.Failed offers a retry; Loading and Empty show static items until the flow
            // emits.
            when (val current = state) {
                is Load.Loading -> item { Skeleton() }
                is Load.Empty -> item { Empty(K.shiftEmpty, strings) }
                is Load.Failed -> item(key = "shift-err") {
                    // Bumping reloadKey from 0 to 1 changes a produceState key, which reruns the
                    // loader from scratch.
                    Failed(current, strings) { reloadKey++ }
                }
                is Load.Loaded -> {
                    // Captured once here, so all item lambdas and button routes below read the
                    // same view.
                    val view = current.data
                    item(key = "shift-hero") { Hero(view, strings) }
                    // The let block ends with item(...), which returns Unit and not null, so the
                    // elvis fallback runs only when partner itself is null.
                    view.partner?.let { partner ->
                        item(key = "shift-partner-hdr") {
                            Text(
                                strings.get(K.shiftCoverage),
                                color = T.inkSoft,
                                style = TypeScale.label,
                            )
                        }
                        // Stable keys let the list keep item state when the partner header and row
                        // come and go between emissions.
                        item(key = "shift-partner") {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(T.s3),
                            ) {
                                Avatar(partner.displayName)
                                Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                                    Text(
                                        partner.displayName,
                                        color = T.ink,
                                        style = TypeScale.bodyStrong,
                                    )
                                    // An empty roleLabel drops the second line, leaving only the
                                    // name beside the avatar.
                                    if (partner.roleLabel.isNotEmpty()) {
                                        Text(
                                            partner.roleLabel,
                                            color = T.inkMuted,
                                            style = TypeScale.caption,
                                        )
                                    }
                                }
                            }
                        }
                    } ?: item(key = "shift-partner-none") {
                        // Shown in place of both the coverage header and the partner row.
                        Text(
                            strings.get(K.shiftNoPartner),
                            color = T.inkMuted,
                            style = TypeScale.caption,
                        )
                    }
                    // Swap request and swap status need an assignment id and are disabled while it
                    // is empty, while the leave request stays enabled.
                    item(key = "shift-actions") {
                        Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
                            // With assignmentId "a1" this sends "/swap/a1".
                            Button(
                                onClick = { onSwapRequest("/swap/" + view.assignmentId) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = view.assignmentId.isNotEmpty(),
                            ) { Text(strings.get(K.shiftRequestSwap)) }
                            // The query is joined by hand without encoding, so an empty
                            // assignmentId yields a route ending in "assignment=".
                            OutlinedButton(
                                onClick = {
                                    onNewLeaveRequest(
                                        "/leave/new?type=EL&date=" + view.date + "&assignment=" + view.assignmentId,
                                    )
                                },
                                modifier = Modifier.fillMaxWidth(),
                            ) { Text(strings.get(K.shiftNewLeaveRequest)) }
                            // With assignmentId "a1" this sends "/swap/status/a1".
                            OutlinedButton(
                                onClick = { onSwapStatus("/swap/status/" + view.assignmentId) },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = view.assignmentId.isNotEmpty(),
                            ) { Text(strings.get(K.shiftSwapStatus)) }
                        }
                    }
                }
            }
        }
    }
}


/**
 * Opens a leave form preset to a day off through the given callback.
 */
@Composable
private fun NextRosterEntry(strings: Strings, onOpen: (String) -> Unit) {
    // remember(onOpen) keeps the same click lambda across recompositions and makes a new one only
    // when a different onOpen is passed.
    TextButton(
        onClick = remember(onOpen) {
            {
                onOpen("/leave/new?kind=off")
            }
        },
    ) { Text(strings.get(K.schedNextRosterOff)) }
}
