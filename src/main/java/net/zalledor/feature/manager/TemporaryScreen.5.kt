/*
 * Shows temporary items as rows, and a card where the user can request leave or reject an item
 * with a reason. ItemRow draws the item's chips, a caption line and an optional note, and becomes
 * tappable only when it gets a click handler. RequestCard wraps an ItemRow and keeps two local
 * flags. requested switches between the action buttons and the sent/cancel row, and showReason
 * opens the reason dialog. Submitting a reason calls item.declineTwice, sets requested and then
 * calls reload; the completion lambda passed to declineTwice clears requested and posts a toast.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.ShiftChip
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.TempItem
import net.zalledor.shared.manager.Temporary

@Composable
private fun RequestCard(temporary: Temporary, strings: Strings, item: TempItem, reload: () -> Unit) {
    // Both flags survive recomposition but reset when this card leaves composition.
    var requested by remember { mutableStateOf(false) }
    var showReason by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = localToast.current
    NCard(startRule = Ink.warn) {
        Column {
            // Passing reload as onClick makes the row tappable and shows its edit icon, so a tap
            // on the row triggers reload.
            ItemRow(temporary, item, reload)
            if (requested) {
                Row(
                    Modifier.padding(top = T.s2),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(temporary.requestSent, style = TypeScale.caption, color = Ink.secondary)
                    Spacer(Modifier.weight(1f))
                    // Cancelling calls item.cancelTwice and then clears requested straight away,
                    // which brings back the two action buttons without waiting for any result.
                    NButton(
                        temporary.cancelRequest,
                        onClick = {
                            item.cancelTwice()
                            requested = false
                        },
                        kind = ButtonKind.Subtle,
                    )
                }
            } else {
                Row(Modifier.padding(top = T.s2), horizontalArrangement = Arrangement.spacedBy(T.s2)) {
                    // item.take is passed as a method reference and does not touch requested.
                    NButton(temporary.requestLeave, onClick = item::take, kind = ButtonKind.Warn, modifier = Modifier.weight(1f))
                    NButton(temporary.requestRejected, onClick = { showReason = true }, kind = ButtonKind.Subtle)
                }
            }
        }
    }
    // The dialog is placed outside NCard, so it stays separate from the card's column layout.
    if (showReason) ReasonDialog(
        strings = strings,
        title = strings.get(K.temporaryRejectTitle),
        label = strings.get(K.temporaryRejectHint),
        confirm = strings.get(K.temporaryRejectSend),
        body = strings.get(K.temporaryRejectBody),
        destructive = true,
        onDismiss = { showReason = false },
        hint = strings.get(K.rejectHint),
    ) { reason ->
        item.declineTwice(reason) {
            // These two steps run only when declineTwice invokes its completion lambda. The toast
            // is launched in the remembered scope.
            requested = false
            scope.launch { toaster.show(temporary.rejectedToast(item.kindText)) }
        }
        // This runs right after declineTwice is called, so the sent row shows until the completion
        // lambda resets the flag.
        requested = true
        reload()
    }
}
