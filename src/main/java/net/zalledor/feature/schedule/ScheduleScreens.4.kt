/*
 * Compose pieces for the schedule feature: a period bar with previous and next step buttons around
 * a centred label, and a week view of day rows. WeekView keeps loaded months in remembered state
 * keyed by date and loadGeneration. A LaunchedEffect with the same keys fills that state from
 * feed.monthsFor, and every recomposition passes the current months to feed.week.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.datetime.LocalDate
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.StepButton
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.schedule.MonthSchedule
import net.zalledor.shared.schedule.MySchedule
import net.zalledor.shared.schedule.ScheduleFeed

@Composable
private fun PeriodBar(
    label: String,
    strings: Strings,
    onPrev: () -> Unit,
    onNext: () -> Unit,
) {
    // The label takes weight(1f), so it fills the space between the buttons and the buttons keep
    // their fixed places.
    Row(Modifier.fillMaxWidth().padding(vertical = T.s3), verticalAlignment = Alignment.CenterVertically) {
        StepButton(NIcons.previous, strings.get(K.periodPrevious), onPrev)
        // The "tnum" OpenType feature gives digits equal widths, so the label keeps a steady width
        // as numbers change.
        Text(
            label, style = TypeScale.label.copy(fontWeight = FontWeight.SemiBold, fontFeatureSettings = "tnum"),
            color = Ink.primary, modifier = Modifier.weight(1f), textAlign = TextAlign.Center,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        StepButton(NIcons.next, strings.get(K.periodNext), onNext)
    }
}

/** Loads the months for [date], then recomposes this week. */
@Composable
private fun WeekView(
    feed: ScheduleFeed,
    strings: Strings,
    schedule: MySchedule?,
    date: LocalDate,
    allowedScope: Set<String>,
    loadGeneration: Int,
    onOpenShift: (String) -> Unit,
) {
    // loadGeneration is part of the key purely to re-run this load when it changes.
    val monthsState = remember(date, loadGeneration) { mutableStateOf<List<MonthSchedule>>(emptyList()) }
    // A new date or generation cancels the running load and starts a fresh one, and the re-keyed
    // state first resets to empty.
    LaunchedEffect(date, loadGeneration) { monthsState.value = feed.monthsFor(date) }
    // On the first pass the month list is still empty, and the week is rebuilt once the effect
    // writes its result.
    val days = feed.week(schedule, date, monthsState.value, allowedScope)
    Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
        days.forEach { DayRow(it, strings, onOpenShift) }
    }
}
