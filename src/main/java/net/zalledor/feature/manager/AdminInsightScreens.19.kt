/*
 * Shows a full-height modal bottom sheet with a localized title and hint, then one baseline row
 * for each entry of the pilot view. It shows nothing when the view has no hospital id. Every row
 * gets the same stats, strings, hospital id and row-action callback.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import net.zalledor.design.Ink
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.PilotStats
import net.zalledor.shared.admin.PilotView
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

@Composable
private fun BaselineSheet(
   stats: PilotStats,
   strings: Strings,
   view: PilotView,
   onDismiss: () -> Unit,
   onRowAction: () -> Unit,
) {
   // Without a hospital there is nothing to show.
   val hospitalId = view.hospitalId ?: return
   // Setting skipPartiallyExpanded to true opens the sheet fully, without a half-height stop.
   NSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
      // The column scrolls so that long entry lists stay reachable, and imePadding keeps the
      // content clear of the on-screen keyboard.
      Column(
         Modifier
            .verticalScroll(rememberScrollState())
            .padding(horizontal = T.S5)
            .padding(bottom = T.S6)
            .imePadding(),
      ) {
         Text(strings.get(K.pilotBaselineSheetTitle), color = Ink.primary, style = TypeScale.heading)
         Spacer(Modifier.height(T.S2))
         Text(
            strings.get(K.pilotBaselineHint),
            style = TypeScale.caption, color = Ink.secondary,
         )
         // Wrapping each row in key(entry.key) ties its composition state to its entry, so
         // reordering or removing entries does not move state to another row.
         view.entries.forEach { entry ->
            key(entry.key) {
               BaselineRow(stats, strings, hospitalId, entry, onRowAction)
            }
         } }
   } }
