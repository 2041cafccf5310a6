/*
 * A second coverage gap card, on a gap model the app does not have (title, start, candidates with
 * scores): GapHeader, GapCard and the captions headColumn and scoreText. The coverage tab it served
 * (CoverageTab) stands in DeskScreens.kt, with the gap card built there.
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
                    // lambda is remembered again whenever the values it passes change.
                    val onAssign = remember<() -> Unit>(coverage, key, strings, gap, assignment, onReload) { { kotlinx.coroutines.MainScope().launch { finish(coverage, key, strings, gap, assignment, false, onReload) } } }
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
                            // Passes the same gap and start as the top button, and the tapped
                            // candidate.
                            val onAssignCandidate = remember<() -> Unit>(coverage, key, strings, gap, assignment, c, onReload) { { kotlinx.coroutines.MainScope().launch { finish(coverage, key, strings, gap, assignment, false, onReload, c) } } }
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
            val onAssignmentSheet = remember<() -> Unit>(coverage, key, strings, gap, assignment, atRisk, onReload) { { kotlinx.coroutines.MainScope().launch { finish(coverage, key, strings, gap, assignment, atRisk, onReload) } } }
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
