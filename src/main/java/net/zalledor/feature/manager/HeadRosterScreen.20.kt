/*
 * Draws one roster tile as a card and manages the overlays it can open: an action sheet, a share
 * sheet and a withdraw confirmation. The card body and sheet body come from tileContent and
 * tileSheetContent, which open overlays only through the setter lambdas passed in. Each overlay is
 * shown while its local state is set.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.localToast
import net.zalledor.feature.schedule.ShareSheet
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RosterTile
import net.zalledor.shared.schedule.RosterPdf
import net.zalledor.shared.schedule.ShareSubject
import net.zalledor.shared.schedule.Sharing

@Composable
private fun Tile(roster: HeadRoster, strings: Strings, dept: String, tile: RosterTile, sharing: Sharing, pdf: RosterPdf, open: (String) -> Unit, reload: () -> Unit) {
    // Each overlay flag is remembered per tile, so tiles open their sheets and dialogs
    // independently.
    var sheet by remember { mutableStateOf(false) }
    var share by remember { mutableStateOf<ShareSubject?>(null) }
    var withdraw by remember { mutableStateOf(false) }
    // This scope is cancelled when the tile leaves composition, and it is shared by the card
    // actions and the withdraw confirmation.
    val scope = rememberCoroutineScope()
    val toaster = localToast.current

    NCard(
        modifier = Modifier.padding(bottom = T.s2),
        startRule = if (tile.current) Ink.accent else null,
    ) {
        // The final argument is the card's own content scope.
        tileContent(tile, scope, dept, roster, open, { sheet = it }, strings, { share = it }, { withdraw = it }, this)
    }

    if (sheet) {
        NSheet(onDismiss = { sheet = false }) {
            tileSheetContent(strings, tile, roster, this)
        }
    }
    // A non-null subject shows the share sheet for it, and dismissing resets it to null.
    share?.let { ShareSheet(sharing = sharing, pdf = pdf, subject = it, onDismiss = { share = null }) }
    if (withdraw) {
        // The dialog is marked destructive, and confirming hands the scope, toaster and reload
        // callback to tileWithdrawConfirm.
        ConfirmDialog(
            title = strings[K.rosterHubWithdrawTitle],
            body = strings[K.rosterHubWithdrawBody],
            confirmLabel = strings[K.rosterHubActionWithdraw],
            cancelLabel = strings[K.cancel],
            destructive = true,
            onConfirm = { tileWithdrawConfirm(scope, roster, tile, toaster, reload) },
            onDismiss = { withdraw = false },
        )
    }
}
