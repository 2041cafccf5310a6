/*
 * Shows a bottom sheet of roster periods and draws a warning header row for coverage gaps.
 * CoverageScreen keeps the period list, the selected start and the sheet flag in remembered state,
 * so they survive recomposition. When the flag is set, the sheet lists the periods newest first.
 * Tapping a row records its start and clears the flag, which removes the sheet. GapHeader is a
 * stateless row whose caller supplies the title, the count and the tint.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.manager.PeriodRow

@Composable
fun CoverageScreen(deps: QueryDeps, nav: Navigator) {
  val strings = ZalleDorRoot.current
  // Periods start empty, so an open sheet shows the empty state until the list is filled.
  var periods by remember { mutableStateOf(emptyList<PeriodRow>()) }
  var selectedStart by remember { mutableStateOf("") }
  // This flag alone decides whether the sheet is composed; both dismissal and a row tap set it
  // back to false.
  var showSheet by remember { mutableStateOf(false) }
  if (showSheet) {
    NSheet(onDismiss = { showSheet = false }) {
      // The scroll modifier comes before the padding, so the padding lies inside the scrolled
      // content. The bottom padding then scrolls with the last row instead of staying fixed.
      val modifier = Modifier
        .verticalScroll(rememberScrollState())
        .padding(horizontal = T.s5)
        .padding(bottom = T.s8)
      Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
      ) {
        // An empty list shows only the empty state, with no heading or rows.
        if (periods.isEmpty()) {
          EmptyState(
            title = strings.get(K.scheduleNotPublished),
            icon = NIcons.calendar
          )
        } else {
          Text(
            text = strings.get(K.rosterPeriodsTitle),
            color = Ink.primary,
            style = TypeScale.heading
          )
          Spacer(modifier = Modifier.height(T.s3))
          // Newest period first; tapping one selects it and closes the sheet.
          periods.reversed().forEach { row ->
            Row(
              modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = T.tapMin)
                .clickable {
                  // For periods A, B, C, the rows show C, B, A; tapping B stores B's start and
                  // closes the sheet in the same click.
                  selectedStart = row.start
                  showSheet = false
                },
              horizontalArrangement = Arrangement.Start,
              verticalAlignment = Alignment.CenterVertically
            ) {
              // The weight gives the range text all the spare width, so the chip sits at the row's
              // end.
              LtrText(
                text = row.range,
                style = TypeScale.body,
                color = Ink.primary,
                modifier = Modifier.weight(1f)
              )
              // Published periods get the good tint and all others the secondary tint; the chip
              // text is the row's state either way.
              StatusChip(
                label = row.state,
                color = if (row.published) Ink.good else Ink.secondary
              )
            }
          }
        }
      }
    }
  }
}

/**
 * Draws a title, a warning icon and a count chip, with the icon and chip sharing one caller-given
 * color.
 */
@Composable
private fun GapHeader(title: String, count: Int, color: Color) {
  Row(
    modifier = Modifier.padding(top = T.s5, bottom = T.s3),
    horizontalArrangement = Arrangement.Start,
    verticalAlignment = Alignment.CenterVertically
  ) {
    Text(
      text = title,
      modifier = Modifier.weight(1f),
      color = Ink.primary,
      style = TypeScale.label
    )
    // The null description keeps screen readers to the title and count, since the icon only
    // repeats the warning.
    Icon(
      imageVector = NIcons.warn,
      contentDescription = null,
      modifier = Modifier.size(14.dp),
      tint = color
    )
    Spacer(modifier = Modifier.width(T.s1))
    StatusChip(
      label = count.toString(),
      color = color
    )
  }
}
