/*
 * Composable pieces of a schedule screen: bar content that adds a share icon after the caller's
 * own actions, a PDF pill, and a pull-to-refresh list body. None of them holds state of its own.
 * Each writes into MutableState flags that the caller owns, so the caller has to watch those flags
 * and act on them.
 */
package net.zalledor.feature.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import net.zalledor.design.BarIcon
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.pagePadding
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.schedule.RosterPdf
import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.schedule.WardRoster

@Composable
internal fun shareBarContent(
  content: @Composable () -> Unit,
  showShare: Boolean,
  title: String?,
  strings: Strings,
  dismissed: MutableState<Boolean>,
  shareRequested: MutableState<Boolean>,
  scope: RowScope,
) {
  content()
  // With no title the dismissed flag is ignored. With a title, dismissed true hides the icon; for
  // example, title "Ward A" with dismissed true shows nothing.
  if (showShare && (title == null || !dismissed.value)) {
    // The tap only raises shareRequested, and nothing here clears it.
    BarIcon(
      icon = NIcons.share,
      contentDescription = strings[K.shareTitle],
      onClick = { shareRequested.value = true },
    )
  }
}

/** The PDF entry sits with the other bar actions. */
@Composable
private fun pdfBarContent(
  title: String?,
  pdf: RosterPdf,
  pdfRequested: MutableState<Boolean>,
  scope: RowScope,
) {
  // The pill appears only when a title exists, and a tap raises pdfRequested.
  if (title != null) PdfPill(pdf = pdf, onClick = { pdfRequested.value = true })
}

@Composable
internal fun scheduleBody(
  refreshRequested: MutableState<Boolean>,
  refreshTick: MutableIntState,
  title: String?,
  strings: Strings,
  dismissed: MutableState<Boolean>,
  roster: WardRoster,
  onSelect: (String) -> Unit,
  feed: ScheduleFeed,
  state3: MutableState<Boolean>,
  state4: MutableState<Boolean>,
  state5: MutableState<Boolean>,
  state6: MutableState<Boolean>,
  state7: MutableState<Boolean>,
  state8: MutableState<Boolean>,
  state9: MutableState<Boolean>,
  state10: MutableState<Boolean>,
  padding: PaddingValues,
) {
  // The spinner follows refreshRequested, so it stays visible until something else sets the flag
  // to false.
  PullToRefreshBox(
    isRefreshing = refreshRequested.value,
    onRefresh = {
      refreshRequested.value = true
      refreshTick.intValue++
    },
    modifier = Modifier.padding(padding).fillMaxSize(),
  ) {
    LazyColumn(
      contentPadding = pagePadding(T.gutter, T.s4),
      verticalArrangement = Arrangement.spacedBy(T.s2),
    ) {
      // These arguments are positional and out of numeric order (state3 comes after state8), so
      // swapping any two changes which flag each list slot receives.
      scheduleItems(
        title,
        feed,
        strings,
        dismissed,
        state4,
        refreshTick,
        roster,
        onSelect,
        state5,
        state6,
        state7,
        state8,
        state3,
        state9,
        state10,
      )
    }
  }
}
