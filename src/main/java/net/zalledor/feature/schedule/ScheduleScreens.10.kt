/*
 * Renders the shift detail screen from a load state and turns its actions into navigation
 * requests. The composable reads load and emits one set of list items for each of Loading, Failed
 * and Ready. Pull-to-refresh and the error retry both only increment the reload counter, so the
 * actual fetch belongs to whoever observes that counter. The helper functions below build
 * destination objects from the shown ShiftDetailView and hand them to the nav callback, so the
 * layout code itself holds no navigation targets.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.NoteCard
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.design.pagePadding
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.schedule.ShiftDetailView

// region Shift detail

/**
 * The body of the shift detail screen: a pull-to-refresh list with the hero, the
 * detail rows divided by hairlines, the colleagues on shift, and the swap and
 * emergency leave actions (or the notes on why they are blocked).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongParameterList")
internal fun shiftDetailContent(
    refreshing: MutableState<Boolean>,
    reload: MutableIntState,
    strings: Strings,
    nav: (Any?) -> Unit,
    load: MutableState<Load<ShiftDetailView>>,
    padding: PaddingValues,
) {
    // Pulling sets refreshing to true and increments reload. Nothing in this function sets
    // refreshing back to false, so the indicator stays until the owner of that state clears it.
    PullToRefreshBox(
        isRefreshing = refreshing.value,
        onRefresh = {
            refreshing.value = true
            reload.intValue = reload.intValue + 1
        },
        modifier = Modifier
            .padding(padding)
            .fillMaxSize(),
    ) {
        // Every branch below adds items to this one list, so the loading, error and ready states
        // all scroll and can all be pulled to refresh.
        LazyColumn(
            contentPadding = pagePadding(T.gutter, T.s4),
            verticalArrangement = Arrangement.spacedBy(T.s4),
        ) {
            when (val current = load.value) {
                Load.Loading ->
                    item {
                        // While loading, the list holds a single item: a 20 dp spinner with a 2 dp
                        // stroke.
                        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    }
                is Load.Failed ->
                    item {
                        // Offline is inferred from the failure text with a case-insensitive
                        // substring match. For example, a reason of "No Internet connection"
                        // contains "internet" and picks the offline title, body and outbox label.
                        // A reason of "Server returned 500" falls through to the generic ones.
                        val offline =
                            current.reason.contains("offline", true) || current.reason.contains("internet", true)
                        ErrorRecovery(
                            title = strings.get(if (offline) K.errOfflineTitle else K.errGenericTitle),
                            body = strings.get(if (offline) K.errOfflineBody else K.errGenericBody),
                            action =
                                RecoveryAction(strings.get(if (offline) K.errActionOutbox else K.errActionRetry)) {
                                    // Both action labels run the same code: increment reload to
                                    // ask for a new load. Unlike pull-to-refresh, this leaves
                                    // refreshing untouched, so no refresh indicator is shown for
                                    // the retry.
                                    reload.intValue = reload.intValue + 1
                                },
                            modifier = Modifier.widthIn(max = 360.dp),
                        )
                    }
                is Load.Ready -> {
                    // The view is read once from the value matched by when, so every item added in
                    // this pass is built from the same snapshot of the shift.
                    val view = current.value
                    item { Hero(view, strings) }

                    // The detail rows, divided by hairlines.
                    item {
                        Column(
                            Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(T.r))
                                .background(MaterialTheme.colorScheme.surface)
                                .padding(horizontal = T.s5),
                        ) {
                            // A hairline goes before every row except the first. For example,
                            // three fields give three rows separated by two lines. An empty list
                            // leaves only the rounded, padded surface.
                            view.fields.forEachIndexed { index, field ->
                                if (index > 0) HairLine()
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .padding(vertical = T.s4),
                                ) {
                                    Text(field.label, color = Ink.quiet, style = TypeScale.label)
                                    Spacer(Modifier.width(T.s4))
                                    // weight(1f) gives the value all the width left after the
                                    // label and the gap, and End alignment pins it to the right
                                    // edge. A long value wraps inside that space instead of
                                    // pushing the label aside.
                                    Text(
                                        field.value,
                                        color = Ink.primary,
                                        style = TypeScale.label,
                                        textAlign = TextAlign.End,
                                        modifier = Modifier.weight(1f),
                                    )
                                }
                            }
                        }
                    }

                    // Colleagues; the one in charge carries a star.
                    if (view.colleagues.isNotEmpty()) {
                        // The header and the list are separate items, and both are skipped
                        // together when the colleague list is empty, so no empty section is shown.
                        item {
                            Text(
                                strings.get(K.colleagues),
                                color = Ink.quiet,
                                style = TypeScale.eyebrow,
                            )
                        }
                        item {
                            Column(
                                Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(T.rSm))
                                    .background(MaterialTheme.colorScheme.surface),
                            ) {
                                view.colleagues.forEachIndexed { index, colleague ->
                                    if (index > 0) HairLine()
                                    Row(
                                        Modifier.padding(T.s4),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // A 34 dp circle on the surface-variant colour holds the
                                        // colleague's initial, centred.
                                        Box(
                                            Modifier
                                                .size(34.dp)
                                                .clip(CircleShape)
                                                .background(MaterialTheme.colorScheme.surfaceVariant),
                                            contentAlignment = Alignment.Center,
                                        ) {
                                            Text(colleague.initial, color = Ink.secondary, style = TypeScale.label)
                                        }
                                        Spacer(Modifier.width(T.s3))
                                        // weight(1f) lets the name and role take the middle of the
                                        // row, which keeps the star, when present, at the far end.
                                        Column(Modifier.weight(1f)) {
                                            Text(
                                                colleague.name,
                                                color = Ink.primary,
                                                style = TypeScale.body.copy(fontWeight = FontWeight.Medium),
                                            )
                                            // The role line is drawn only when role is non-null;
                                            // otherwise the name sits alone in the column.
                                            colleague.role?.let {
                                                Text(it, color = Ink.quiet, style = TypeScale.caption)
                                            }
                                        }
                                        if (colleague.inCharge) {
                                            // The star carries a content description, so screen
                                            // readers announce the in-charge status instead of
                                            // relying on the icon alone.
                                            Icon(
                                                imageVector = NIcons.star,
                                                contentDescription = strings.get(K.shiftInCharge),
                                                modifier = Modifier.size(15.dp),
                                                tint = Ink.warn,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Swap request, or the note on why it is blocked.
                    view.swap?.let { swap ->
                        item {
                            // A null swap adds no item at all. A null blocked means the swap is
                            // allowed and shows the button; any other value is shown as the text
                            // of a note.
                            if (swap.blocked == null) {
                                PrimaryButton(strings.get(K.requestSwap), false, { onRequestSwap(nav, view) })
                            } else {
                                // The note gets a click action only when pendingSwapId is set. In
                                // that case the let turns the id into a lambda that opens that
                                // swap; otherwise it yields null, which is passed as onClick.
                                NoteCard(
                                    text = swap.blocked!!,
                                    onClick = swap.pendingSwapId?.let { id -> { onPendingSwap(nav, id) } },
                                )
                            }
                        }
                    }

                    // Emergency leave, or the note on why it is blocked.
                    view.emergency?.let { emergency ->
                        item {
                            // Same rule as the swap: a null blocked shows the action, and any
                            // other value is shown as the reason text.
                            if (emergency.blocked == null) {
                                // The tonal button is stretched to full width and given the height
                                // T.hPrimary, so it matches the size of the primary action.
                                TonalButton(
                                    onClick = { onEmergencyLeave(nav, view) },
                                    modifier = Modifier.fillMaxWidth().height(T.hPrimary),
                                ) {
                                    Text(
                                        strings.get(K.shiftEmergencyLeave),
                                        style = TypeScale.label,
                                    )
                                }
                            } else {
                                // Unlike the swap note, this note is given no click action, so the
                                // blocked reason is display-only.
                                NoteCard(emergency.blocked!!)
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Opens the swap request sheet for the shown shift. */
internal fun onRequestSwap(nav: (Any?) -> Unit, view: ShiftDetailView) =
    nav(SwapRequestSheet(shift = view.shift, period = view.period))

/** Opens the pending swap with the given id. */
internal fun onPendingSwap(nav: (Any?) -> Unit, swapId: String) =
    nav(PendingSwap(swapId))

/** Opens the emergency leave dialog for the shown shift. */
internal fun onEmergencyLeave(nav: (Any?) -> Unit, view: ShiftDetailView) =
    nav(EmergencyLeave(shift = view.shift, period = view.period))

// endregion
