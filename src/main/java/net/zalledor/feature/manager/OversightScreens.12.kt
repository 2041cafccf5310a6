/*
 * Renders manager oversight UI in Compose: a private card that shows one audit entry. The card
 * picks a caption from the entry's destination rows, manager mode, lowering flag and source, then shows the entry type and row text. Lowered entries get a
 * disclosure notice. Those without destination rows also get a bring-back button that opens a
 * confirm dialog, and confirming calls onFilter with the card's filters switched to manager mode.
 * Dialog visibility is remembered local state, so it resets when the card leaves composition.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NButton
import net.zalledor.design.NButtonStyle
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.AuditCard
import net.zalledor.shared.manager.AuditFilters

/**
 * Shows one audit entry. For lowered entries without destination rows, it lets the manager reapply
 * the entry's filters in manager mode after confirming.
 */
@Composable
private fun AuditCardView(strings: Strings, card: AuditCard, onFilter: (AuditFilters) -> Unit) {
    // Set by the bring-back button and cleared by dismiss, cancel and confirm.
    var showBringBack by remember { mutableStateOf(false) }
    NCard {
        val r = strings.manager
        // Branches are checked in order and the first match wins. A card with destination rows
        // gets the off-device header even when managerMode is true. A worker-source card that is
        // also an episode gets the episode label.
        val title = when {
            card.hasDestinationRows() -> r.auditOffDeviceHeader
            card.managerMode -> if (card.lowered) {
                // Lowered manager-mode cards fill the {part} placeholder with the destination
                // label; otherwise {date} takes the formatted date and time.
                r.auditSourceRmFull.replace("{part}", auditDestinationLabel(card.date, r))
            } else {
                r.auditDerivedTitle.replace("{date}", dateTimeLabel(card.date, strings.time))
            }
            card.source == AuditSource.PRACTICE ->
                r.auditSourcePracticeFull.replace("{name}", auditDestinationLabel(card.date, r))
            card.episode -> card.dateTimeLabel(strings.time, r)
            card.source == AuditSource.WORKER -> showDateHeader(card.date)
            else -> ""
        }
        // The else branch yields an empty title, and then no caption is drawn.
        if (title.isNotEmpty()) {
            Text(title, color = Ink.muted, style = TypeScale.caption)
        }
        Text(card.entryTypeLabel(r), style = TypeScale.body)
        Text(
            card.auditRowText(strings),
            style = TypeScale.meta,
            color = Ink.muted
        )
        if (card.lowered && !card.hasDestinationRows()) {
            // The warning is shown before the bring-back dialog can be opened.
            Text(
                strings.manager.disclosureWarning,
                style = TypeScale.meta,
                color = Ink.muted
            )
            // The button is drawn only when reducing a visible state with a tap event gives the
            // state with the dialog open; any other result draws nothing.
            when (auditLoweringReduce(AuditLoweringState(bringBackVisible = true), AuditLoweringEvent.TAP_BRING_BACK)) {
                AuditLoweringState(bringBackVisible = true, dialogOpen = true) -> {
                    val action = Action("bring-back")
                    NButton(
                        text = r.auditBringBack,
                        style = NButtonStyle.SECONDARY,
                        onClick = { showBringBack = true },
                        modifier = Modifier.fillMaxWidth(),
                        action = action
                    )
                    actionReason(action)
                }
                else -> {}
            }
        } else if (card.lowered && card.hasDestinationRows()) {
            // Off-device rows get their own display-only notice and no bring-back control.
            Text(
                strings.manager.auditOffDeviceDisclosure,
                style = TypeScale.meta,
                color = Ink.muted
            )
        }
        // Confirm closes the dialog before calling onFilter, and the copy keeps every other filter
        // field unchanged.
        if (showBringBack) {
            val r = strings.manager
            AlertDialog(
                onDismissRequest = { showBringBack = false },
                title = { Text(r.auditBringBackTitle) },
                text = { Text(r.auditBringBackBody) },
                confirmButton = {
                    NButton(
                        r.auditBringBackConfirm,
                        NButtonStyle.DESTRUCTIVE,
                        onClick = {
                            showBringBack = false
                            onFilter(card.filters.copy(managerMode = true))
                        }
                    )
                },
                dismissButton = {
                    NButton(
                        strings.cancel,
                        NButtonStyle.SECONDARY,
                        onClick = { showBringBack = false }
                    )
                }
            )
        }
    }
}
