/*
 * Connects the manager's gap-coverage clicks to coroutines and draws small pieces of the manager
 * desk UI. Each click handler sets the shared pending flag to true, then launches the matching
 * send function in the given scope and passes that flag along. The candidate path also passes the
 * rate input and the sent flag (the label and the reason rows of the gap card stand in DeskScreens.kt).
 * AnnouncementsScreen shows a tabbed page with a composer over it.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.BarIcon
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.ChainLine
import net.zalledor.shared.manager.CoverCandidate
import net.zalledor.shared.manager.Coverage
import net.zalledor.shared.manager.ExplainReason
import net.zalledor.shared.manager.Gap

fun onGapOfferClick(
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    coverage: Coverage,
    line: ChainLine,
    toaster: Toaster,
    onChanged: () -> Unit,
) {
    // The flag is set synchronously, before the coroutine starts, so it is already true when the
    // launch returns.
    pending.value = true
    scope.launch { sendGapOffer(coverage, line, toaster, onChanged, pending) }
}

fun onGapCandidateClick(
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    shiftSent: MutableState<Boolean>,
    coverage: Coverage,
    apiKey: String,
    gap: Gap,
    candidate: CoverCandidate,
    toaster: Toaster,
    onChanged: () -> Unit,
    rateInput: MutableState<String>,
) {
    // no second request while one is pending or the offer is already sent
    if (pending.value || shiftSent.value) return
    // Reached only when neither flag is set, so the candidate request cannot be sent twice from
    // this path.
    pending.value = true
    scope.launch { sendGapCandidate(coverage, apiKey, gap, candidate, toaster, onChanged, pending, rateInput, shiftSent) }
}

fun onGapReasonSelected(
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    coverage: Coverage,
    apiKey: String,
    gap: Gap,
    toaster: Toaster,
    onChanged: () -> Unit,
    reason: String,
) {
    pending.value = true
    scope.launch { sendGapReason(coverage, apiKey, gap, reason, toaster, onChanged, pending) }
}

fun onGapReasonClick(
    scope: CoroutineScope,
    pending: MutableState<Boolean>,
    coverage: Coverage,
    apiKey: String,
    toaster: Toaster,
    onChanged: () -> Unit,
    reason: String,
) {
    pending.value = true
    scope.launch { sendGapReasonText(coverage, apiKey, reason, toaster, onChanged, pending) }
}
