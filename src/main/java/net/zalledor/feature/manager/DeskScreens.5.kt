/*
 * Renders the manager's coverage tab: a row for moving between periods, then the open gaps of the
 * period shown, split into uncovered gaps and at-risk gaps, each drawn as a card. CoverageTab
 * reads and writes the period through the caller's shared states and loads the period's view
 * through rememberLoad, which reruns when the key, the period or generation changes. GapCard gets
 * the Coverage, key and reload callback from CoverageTab, so its assign actions can call finish
 * and then trigger a reload. headColumn and scoreText build the fixed English captions used inside
 * the cards.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

import net.zalledor.design.BarIcon
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Coverage
import net.zalledor.shared.manager.Gap
import net.zalledor.shared.manager.PeriodRow

/** Content of the coverage tab page: period navigation, then the open gaps of the shown period. */
@Composable
private fun ColumnScope.CoverageTab(
    strings: Strings,
    key: String,
    coverage: Coverage,
    periodState: MutableState<String?>,
    periodsState: MutableState<List<PeriodRow>>,
    pickerState: MutableState<Boolean>,
    generation: Int,
    reload: () -> Unit,
) {
    // Because period is delegated to periodState, any read of it, including inside the remembered
    // lambda below, sees the current state value rather than a copy taken at composition.
    var period by periodState
    val periods by periodsState
    // The suspend lambda is remembered only per coverage and key; it still fetches the newly
    // picked period because it reads the delegated period when it runs, and period is also in the
    // key array passed to rememberLoad.
    val load = rememberLoad(
        strings,
        generation,
        arrayOf(key, period),
        remember(coverage, key) { suspend { coverage.view(key, period) } },
    )
    // While loading or after a failure view is null, so the header falls back to the picked period
    // and the generic periods title.
    val view = if (load is Load.Ready) load.value else null
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The period currently shown; neighbours are looked up by their start.
        val start = view?.periodStart ?: period ?: ""
        // The earlier arrow targets the last list entry whose start sorts before the current
        // start, and is hidden when no entry does.
        periods.lastOrNull { it.start < start }?.let { earlier ->
            BarIcon(NIcons.Previous, strings.get(K.rosterPeriodEarlier), onClick = { period = earlier.start })
        }
        // Takes the space between the arrows; tapping it only sets pickerState to true and leaves
        // the period unchanged.
        Text(
            view?.range ?: strings.get(K.rosterPeriodsTitle),
            modifier = Modifier.weight(1f).clickable { pickerState.value = true }.padding(horizontal = T.s1),
            color = Ink.Primary,
            maxLines = 2,
            style = TypeScale.caption,
        )
        // The later arrow targets the first list entry whose start sorts after the current start.
        periods.firstOrNull { it.start > start }?.let { later ->
            BarIcon(NIcons.Next, strings.get(K.rosterPeriodLater), onClick = { period = later.start })
        }
        // Only shown once a period has been picked; tapping it sets period back to null, so
        // coverage.view is called with a null period.
        if (period != null) {
            TextButton(onClick = { period = null }) {
                Text(strings.get(K.rosterBackToToday), maxLines = 1, style = TypeScale.label)
            }
        }
    }
    Spacer(Modifier.height(T.s2))
    when (load) {
        Load.Loading -> LoadingSkeleton(3, 140)
        is Load.Failed -> Failed(load, strings, reload)
        is Load.Ready -> {
            val value = load.value
            // Checked first, so an unpublished schedule shows its notice even if it has gaps.
            if (!value.published) {
                EmptyState(strings.get(K.scheduleNotPublished), icon = NIcons.Calendar)
            } else if (value.uncovered.isEmpty() && value.atRisk.isEmpty()) {
                EmptyState(strings.get(K.coverageNothingToDecide), icon = NIcons.Check)
            } else {
                // The read-only note is only needed when there are uncovered gaps the user cannot
                // act on.
                if (!value.canManage && value.uncovered.isNotEmpty()) {
                    Text(strings.get(K.coverageReadOnly), color = Ink.Secondary, style = TypeScale.caption)
                    Spacer(Modifier.height(T.s4))
                }
                if (value.uncovered.isNotEmpty()) {
                    GapHeader(strings.get(K.uncovered), value.uncovered.size, Ink.Bad)
                    for (gap in value.uncovered) {
                        // Keying each card by gap.key keeps a card's remembered click handlers
                        // with its own gap when the list changes.
                        androidx.compose.runtime.key(gap.key) {
                            GapCard(coverage, strings, key, gap, false, value.canManage, reload)
                        }
                    }
                }
                if (value.atRisk.isNotEmpty()) {
                    GapHeader(strings.get(K.atRisk), value.atRisk.size, Ink.Warn)
                    for (gap in value.atRisk) {
                        androidx.compose.runtime.key(gap.key) {
                            GapCard(coverage, strings, key, gap, true, value.canManage, reload)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Section header: an 8 dp dot in the section colour, then the title and count, e.g. a title with 3
 * gaps gives "title · 3".
 */
@Composable
private fun GapHeader(title: String, count: Int, color: Color) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.padding(top = T.s2, bottom = T.s2),
    ) {
        val r = androidx.compose.foundation.shape.RoundedCornerShape(4.dp)
        Spacer(Modifier.size(8.dp).background(color, r))
        Text(
            "$title · $count",
            modifier = Modifier.padding(start = T.s1),
            color = Ink.Primary,
            style = TypeScale.label,
        )
    }
}

/**
 * One gap as a bordered card. Assign actions only appear when canManage is true and the gap has a
 * start; the per-candidate buttons serve uncovered gaps, and the bottom button covers the
 * remaining cases.
 */
@Composable
private fun GapCard(
    coverage: Coverage,
    strings: Strings,
    key: String,
    gap: Gap,
    atRisk: Boolean,
    canManage: Boolean,
    onReload: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = T.s2)
            .background(Ink.Surface, NeuroUi.field)
            .border(1.dp, Ink.Border, NeuroUi.field)
            .padding(T.s4),
    ) {
        // The start is appended only when present, e.g. title "Night" with start "22:00" gives
        // "Night · 22:00".
        Text(
            gap.title + (gap.start?.let { " · $it" } ?: ""),
            color = Ink.Primary,
            style = TypeScale.body.copy(fontWeight = FontWeight.Medium),
        )
        // Detail is skipped when null or empty, so an empty string adds no blank line.
        gap.detail?.takeIf { it.isNotEmpty() }?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 2.dp),
                color = Ink.Secondary,
                style = TypeScale.caption,
            )
        }

        if (gap.candidates.isNotEmpty()) {
            Spacer(Modifier.height(T.s2))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    headColumn(gap),
                    modifier = Modifier.weight(1f),
                    color = Ink.Secondary,
                    style = TypeScale.label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The top assign button is only for manageable, uncovered gaps with a start.
                if (canManage && gap.start != null && !atRisk) {
                    // Copying gap.start into a local gives the lambda a non-null value to pass on.
                    val assignment = gap.start
                    // Runs finish in a coroutine on MainScope with the at-risk flag false; the
                    // lambda is remembered once for the card.
                    val onAssign = remember<() -> Unit> { { kotlinx.coroutines.MainScope().launch { finish(coverage, key, strings, gap, assignment, false, onReload) } } }
                    Button(
                        onClick = onAssign,
                        colors = ButtonDefaults.buttonColors(containerColor = Ink.Action, contentColor = Ink.OnAction),
                    ) {
                        Text(strings.get(K.coverageAssign), style = TypeScale.label)
                    }
                }
            }
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(T.s1),
            ) {
                gap.candidates.forEach { c ->
                    Column(
                        modifier = Modifier
                            .background(Ink.Border, androidx.compose.foundation.shape.RoundedCornerShape(6.dp))
                            .padding(horizontal = T.s3, vertical = T.s1),
                    ) {
                        Text(c.employeeName, style = TypeScale.label.copy(fontWeight = FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // At-risk gaps show each candidate's correlation text; uncovered gaps show
                        // the score caption from scoreText.
                        Text(
                            if (atRisk) c.correlationText(strings) else scoreText(c),
                            color = Ink.Secondary,
                            style = TypeScale.caption,
                        )
                        if (canManage && gap.start != null && !atRisk) {
                            val assignment = gap.start
                            // Passes the same gap and start as the top button; which chip was
                            // tapped is not passed to finish.
                            val onAssignCandidate = remember<() -> Unit> { { kotlinx.coroutines.MainScope().launch { finish(coverage, key, strings, gap, assignment, false, onReload) } } }
                            Text(
                                strings.get(K.coverageAssignThisPerson),
                                modifier = Modifier.padding(top = 2.dp).clickable(onClick = onAssignCandidate),
                                color = Ink.Action,
                                style = TypeScale.label,
                            )
                        }
                    }
                }
            }
        }

        // Shown when the gap is at risk or has no candidates, so a manageable uncovered gap with
        // candidates gets the buttons above instead, never both.
        if (canManage && gap.start != null && !(!atRisk && gap.candidates.isNotEmpty())) {
            val assignment = gap.start
            // Unlike the candidate buttons, this passes atRisk through, so at-risk gaps reach
            // finish with true.
            val onAssignmentSheet = remember<() -> Unit> { { kotlinx.coroutines.MainScope().launch { finish(coverage, key, strings, gap, assignment, atRisk, onReload) } } }
            Button(
                onClick = onAssignmentSheet,
                modifier = Modifier.padding(top = T.s2),
                colors = ButtonDefaults.buttonColors(containerColor = Ink.Action, contentColor = Ink.OnAction),
            ) {
                Text(
                    strings.get(if (atRisk) K.coverageRiskReview else K.coverageAssign),
                    style = TypeScale.label,
                )
            }
        }
    }
}

/**
 * Column caption above the candidate chips; any shift kind other than the two named ones falls to
 * the 30-day caption.
 */
private fun headColumn(gap: Gap): String = when (gap.shiftKind) {
    ShiftKind.Nightly -> "Employee · Status · Nights"
    ShiftKind.Weekend -> "Employee · Status · Weekends/26"
    else -> "Employee · Status · 30 d"
}

/**
 * Expired candidates show how far the score is below 1.0, e.g. score 0.85 gives "Expired · 15 pts
 * below baseline"; others show Trainee or Regular and the score as a percentage, e.g. 0.42 gives
 * "Regular · load 42".
 */
private fun scoreText(c: CandidateScore): String = if (c.status == CompetencyStatus.Expired)
    "Expired · ${((1.0 - c.score) * 100).roundToInt()} pts below baseline"
else
    "${if (c.status == CompetencyStatus.Trainee) "Trainee" else "Regular"} · load ${(c.score * 100).roundToInt()}"
