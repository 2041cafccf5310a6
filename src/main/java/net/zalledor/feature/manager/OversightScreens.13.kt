/*
 * Draws the body of one audit card inside a column, with a trailing icon button that opens a
 * one-item dropdown menu. Both composables share one MutableState for the menu's open flag. The
 * button sets it true, and dismissing the menu or picking its item sets it false. Optional card
 * fields add their rows only when present, in a fixed top-to-bottom order.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.ShiftChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.AuditCard

/**
 * Renders the menu's single filter entry for this card.
 */
@Composable
private fun ColumnScope.auditMenuContent(
    onAction: (AuditCard) -> Unit,
    card: AuditCard,
    strings: Strings,
    expandedState: MutableState<Boolean>,
) {
    // The click first closes the menu through the shared state, then hands the same card to the
    // callback.
    DropdownMenuItem(
        onClick = {
            expandedState.value = false
            onAction(card)
        },
        text = { Text(strings[K.auditFilterBy], style = TypeScale.caption) },
        leadingIcon = {
            Icon(
                NIcons.search,
                null,
                Modifier.size(16.dp),
                tint = Ink.secondary
            )
        },
    )
}

@Composable
private fun ColumnScope.auditCardContent(
    card: AuditCard,
    expandedState: MutableState<Boolean>,
    strings: Strings,
    onAction: (AuditCard) -> Unit,
) {
    // Delegating to the passed state means this function and auditMenuContent read and write the
    // same flag.
    var expanded by expandedState
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
        Text(
            text = card.action,
            style = TypeScale.label,
            color = Ink.primary,
            modifier = Modifier.weight(1f),
        )
        Spacer(Modifier.width(T.s3))
        LtrText(card.stamp, style = TypeScale.caption, color = Ink.secondary)
        // The Box anchors the dropdown to the icon button's position.
        Box(contentAlignment = Alignment.TopStart) {
            IconButton(
                onClick = { expanded = true },
                modifier = Modifier.size(32.dp)
            ) {
                Icon(
                    NIcons.search,
                    contentDescription = strings[K.auditFilterBy],
                    modifier = Modifier.size(18.dp),
                    tint = Ink.quiet
                )
            }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }) {
                auditMenuContent(onAction, card, strings, expandedState)
            }
        }
    }
    // The subject row appears only when subject is non-null. A shift code with no subject
    // therefore draws nothing.
    card.subject?.let {
        Spacer(Modifier.height(T.s1))
        Row(verticalAlignment = Alignment.CenterVertically) {
            card.shiftCode?.let { code -> ShiftChip(code = code); Spacer(Modifier.width(T.s2)) }
            Text(text = it, style = TypeScale.body, color = Ink.primary)
        }
    }
    // Facts is a plain string, so emptiness is the skip test; an empty string adds no row.
    if (card.facts.isNotEmpty()) {
        Text(
            text = card.facts,
            style = TypeScale.caption,
            color = Ink.secondary
        )
    }
    // Dates sit directly under the facts, with no spacer.
    card.dates?.let { LtrText(text = it, style = TypeScale.caption, color = Ink.secondary) }
    card.actor?.let {
        Spacer(Modifier.height(T.s2))
        Text(text = it, style = TypeScale.caption, color = Ink.secondary)
    }
    card.reason?.let {
        Spacer(Modifier.height(T.s3))
        Text(text = it, style = TypeScale.caption, color = Ink.primary)
    }
    // Rest is set off by a hairline with T.s3 spacing above and below it.
    card.rest?.let {
        Spacer(Modifier.height(T.s3))
        HairLine()
        Spacer(Modifier.height(T.s3))
        Text(text = it, style = TypeScale.caption, color = Ink.secondary)
    }
}
