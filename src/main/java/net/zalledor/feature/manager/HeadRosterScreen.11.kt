/*
 * Renders the roster check sheet and opens the sheet for editing a shift. checkSheetContent
 * switches on a Load of the check: loading shows a skeleton, failure offers a retry, and ready
 * shows either a ready state or the blocking causes, followed by notes. Each cause becomes a card
 * through CauseCard, with one FixRow per fix. ShiftSheet keeps draft start and end times and a
 * candidate flag in remembered state, then hands them, along with a coroutine scope and the toast
 * host, to shiftSheetContent.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import net.zalledor.design.Ink
import net.zalledor.design.LocalToast
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Cause
import net.zalledor.shared.manager.CheckView
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.WardShift

/**
 * Content of the roster check sheet: either the roster is ready, or the blocking causes are listed,
 * followed by any notes. Each cause is shown as a card with its fixes.
 */
@Composable
private fun ColumnScope.checkSheetContent(
  strings: Strings,
  load: Load<CheckView>,
  attempt: MutableIntState,
  onOpen: (String) -> Unit,
  onDismiss: () -> Unit,
  extra: @Composable (Cause) -> Unit,
) {
  // The column scrolls as one body.
  Column(
    Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S8),
  ) {
    Text(strings[K.rosterCheckTitle], style = TypeScale.heading, color = Ink.primary)
    Spacer(Modifier.height(T.S4))
    // Retry only increments attempt, a counter shared with the caller, so any reload must come
    // from code observing that counter.
    when (val l = load) {
      Load.Loading -> net.zalledor.design.LoadingSkeleton(rows = 3, rowHeight = 64)
      is Load.Failed -> Failed(l, strings) { attempt.intValue++ }
      is Load.Ready -> {
        // A check is either ready or blocked; there is no third branch.
        val c = l.value
        if (c.ready) {
          net.zalledor.design.EmptyState(
            title = strings[K.rosterCheckReady],
            body = strings[K.rosterCheckReadyBody],
            icon = NIcons.check,
            calm = true,
          )
        } else {
          Text(strings[K.rosterCheckBlocked], style = TypeScale.label, color = Ink.secondary)
          Spacer(Modifier.height(T.S3))
          // Only blockers receive the warn rule and the caller's extra actions.
          c.blockers.forEach { CauseCard(it, Ink.warn, onOpen, onDismiss, extra) }
        }
        // Notes are checked outside the ready branch, so a ready roster can still list them.
        if (c.notes.isNotEmpty()) {
          Spacer(Modifier.height(T.S4))
          Text(strings[K.rosterCheckNotes], style = TypeScale.label, color = Ink.secondary)
          Spacer(Modifier.height(T.S3))
          // Notes pass no extra, so they get CauseCard's empty default and show no caller actions.
          c.notes.forEach { CauseCard(it, Ink.quiet, onOpen, onDismiss) }
        }
      }
    }
  }
}

/**
 * One cause as a card: its text, the caller's actions for it, and a row per fix.
 */
@Composable
private fun CauseCard(
  cause: Cause,
  rule: androidx.compose.ui.graphics.Color,
  onOpen: (String) -> Unit,
  onDismiss: () -> Unit,
  extra: @Composable (Cause) -> Unit = {},
) {
  // The rule colour is the only visual difference between blocker cards and note cards.
  NCard(Modifier.padding(bottom = T.S3), startRule = rule) {
    Text(cause.text, style = TypeScale.body, color = Ink.primary)
    // Caller-supplied actions for this cause.
    extra(cause)
    Spacer(Modifier.height(T.S2))
    cause.fixes.forEach { g -> FixRow(g, onOpen, onDismiss) }
  }
}

// ---------------------------------------------------------------- shift sheet

/**
 * Bottom sheet for editing the start and end of a shift in place.
 */
@Composable
fun ShiftSheet(
  roster: HeadRoster,
  s: Strings,
  dept: String,
  shift: WardShift,
  onDismiss: () -> Unit,
  saved: () -> Unit,
) {
  // remember has no keys, so these drafts take their values from the first shift shown and are not
  // reset if a different shift is passed later.
  val start = remember { mutableStateOf(shift.start) }
  val end = remember { mutableStateOf(shift.end) }
  val fitCandidates = remember { mutableStateOf(false) }
  val work = androidx.compose.runtime.rememberCoroutineScope()
  val toast = LocalToast.current
  // With skipPartiallyExpanded set to true, the sheet opens fully expanded instead of stopping
  // half open.
  NSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
    shiftSheetContent(s, roster, work, dept, shift, toast, onDismiss, saved, start, end, fitCandidates)
  }
}
