/*
 * Renders the duty head's home screen as one lazy list: a heading, then the duty cards that
 * HeadDesk returns for today's date, then a payslip entry. Card loading is driven by a refresh
 * counter that keys a LaunchedEffect, so bumping the counter reruns the fetch and first drops back
 * to the loading skeleton. Each card is drawn by DutyCardView, which keeps its own status line: it
 * is seeded synchronously from desk.status and then kept current from the desk.statuses flow.
 * Member rows open the roster through onRoster, and a star button records a candidate for
 * promotion to lead in per-card state.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.DutyMember
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.HeadDutyCard

/**
 * The duty-head home: the on-shift card for each location they head, today and
 * tomorrow, with its on-duty roster and promote-to-lead. Reads [HeadDesk] for the
 * cards and renders strings through [Strings].
 */
@Composable
fun HeadHomeScreen(
    desk: HeadDesk,
    strings: Strings,
    recommendPayslip: Boolean,
    onPayslip: () -> Unit,
    onRoster: (shiftId: String, date: LocalDate) -> Unit,
    pendingCount: Int = 0,
    onAlerts: () -> Unit = {},
    onOnDuty: (locationId: String, scheduleDate: LocalDate) -> Unit = { _, _ -> },
    modifier: Modifier = Modifier,
) {
    // Only a change in this counter matters, never its value, because the counter is a key of the
    // loading effect below.
    var refresh by remember { mutableIntStateOf(0) }
    // Passed to the retry button and to every card, so any of them can force a fresh fetch of all
    // cards.
    val refreshCards: () -> Unit = { refresh++ }

    var cardsState by remember { mutableStateOf<CardsState>(CardsState.Loading) }
    // Keyed on desk and refresh, so a new desk or a bumped counter cancels any running load and
    // starts again. A null result from desk.cards becomes Error, while an empty list becomes Ready
    // with no cards drawn.
    LaunchedEffect(desk, refresh) {
        // Reset before each fetch so that a retry shows the skeleton again instead of the stale
        // error.
        cardsState = CardsState.Loading
        val cards = desk.cards(LocalDate.now())
        cardsState = if (cards == null) CardsState.Error else CardsState.Ready(cards)
    }

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(T.s4),
        verticalArrangement = Arrangement.spacedBy(T.s3),
    ) {
        item {
            Column {
                Text(strings.get(K.todaysShift), color = Ink.primary, style = TypeScale.title)
                Spacer(Modifier.height(T.s1))
                Text(strings.get(K.todaysShiftSubtitle), color = Ink.secondary, style = TypeScale.caption)
            }
        }
        // Reading the state into a local val lets the Ready branch smart-cast and use state.cards.
        when (val state = cardsState) {
            CardsState.Loading -> item { SkeletonCardRow(strings = strings) }
            CardsState.Error -> item {
                ErrorState(
                    title = strings.get(K.headCardsError),
                    retryLabel = strings.get(K.retry),
                    onRetry = refreshCards,
                )
            }
            is CardsState.Ready -> {
                // The pending banner sits above the cards and appears only for a count above zero,
                // so the default of 0 hides it.
                if (pendingCount > 0) item { HeadPendingBanner(pendingCount, strings, onAlerts) }
                val cards = state.cards
                // The first today card that has a lead, or null if none does; the next line picks
                // the first non-today card with a lead the same way.
                val today = cards.firstOrNull { it.isToday && it.inCharge != null }
                val tomorrow = cards.firstOrNull { !it.isToday && it.inCharge != null }
                // Keys must be unique in a lazy list, so the day is folded in: location "w3" gives
                // "w3:t" for today and "w3:n" for the other day. Two cards with the same location
                // and day would clash.
                items(cards, key = { it.locationId + if (it.isToday) ":t" else ":n" }) { card ->
                    DutyCardView(
                        card = card,
                        today = today,
                        tomorrow = tomorrow,
                        onDuty = { target ->
                            onOnDuty(card.locationId, if (target.isToday) LocalDate.now() else LocalDate.now().plusDays(1))
                        },
                        desk = desk,
                        strings = strings,
                        refreshCards = refreshCards,
                        onRoster = { route -> onRoster(route, card.date) },
                    )
                }
            }
        }
        // The payslip card always comes last, whether the cards are loading, failed or ready.
        item {
            NCard(modifier = Modifier.fillMaxWidth(), onClick = onPayslip) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(strings.get(K.payslip), color = Ink.primary, style = TypeScale.label)
                        Text(strings.get(K.payslipSubtitle), color = Ink.secondary, style = TypeScale.caption)
                    }
                    // The help tip appears only when the caller asks for the payslip to be
                    // recommended.
                    if (recommendPayslip) HelpTip(
                        title = strings.get(K.payslipRecommendedTitle),
                        body = strings.get(K.payslipRecommendedBody),
                        dismissLabel = strings.get(K.payslipRecommendedDismiss),
                    )
                }
            }
        }
    }
}

/**
 * Emits the label and value as siblings with no container of its own, so the caller's layout
 * decides how they sit.
 */
@Composable
private fun Leader(label: String, value: String) {
    Text(label, color = Ink.secondary, style = TypeScale.caption)
    Spacer(Modifier.width(T.s2))
    Text(value, color = Ink.primary, style = TypeScale.label)
}

/**
 * The three phases of the card fetch: Loading until desk.cards returns, then Error for a null
 * result or Ready with the list.
 */
private sealed interface CardsState {
    data object Loading : CardsState
    data object Error : CardsState
    data class Ready(val cards: List<HeadDutyCard>) : CardsState
}
