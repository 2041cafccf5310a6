/*
 * Builds the manager's More tab and the filter items for an audit card's dropdown. The tab lists
 * the principal's tool entries and own entries from ManagerShell in separate cards, each row
 * opening its route, then a card with profile and sign-out rows. Sign-out only raises a
 * confirmation dialog tracked in remembered local state; signOut runs just when that dialog is
 * confirmed.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import kotlin.Triple
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.AuditCard
import net.zalledor.shared.manager.AuditFilters
import net.zalledor.shared.manager.ManagerShell

/**
 * The action filter is always offered; actor and subject items appear only when the card holds a
 * non-null filter for them. Every item closes the menu before passing its filter on.
 */
@Composable
private fun ColumnScope.AuditCardMenuItems(
    expanded: MutableState<Boolean>,
    card: AuditCard,
    onFilter: (AuditFilters) -> Unit,
    s: Strings,
) {
    DropdownMenuItem(
        text = { Text(s[K.auditOnlyAction]) },
        onClick = { expanded.value = false; onFilter(card.onlyAction) },
    )
    // A null onlyActor leaves out this item.
    card.onlyActor?.let { actor ->
        DropdownMenuItem(
            text = { Text(s[K.auditOnlyActor]) },
            onClick = { expanded.value = false; onFilter(actor) },
        )
    }
    card.onlySubject?.let { subject ->
        DropdownMenuItem(
            text = { Text(s[K.auditOnlySubject]) },
            onClick = { expanded.value = false; onFilter(subject) },
        )
    }
}

/* ═══════════════════════ More ══════════════════════════════════════════ */

@Composable
fun ManagerMoreScreen(
    principal: Principal,
    s: Strings,
    open: (String) -> Unit,
    signOut: () -> Unit,
) {
    // A plain remember keeps this flag across recompositions only, not across saved-state
    // restoration.
    var confirm by remember { mutableStateOf(false) }
    TabPage(s[K.navMore]) { _, _ ->
        val tools = ManagerShell.tools(principal)
        // An empty tool list shows no card, not an empty one.
        if (tools.isNotEmpty()) {
            MenuCard(
                tools.map { e -> Triple(menuIcon(e.icon), s[e.key], { open(e.route) }) },
            )
        }
        val own = ManagerShell.own(principal)
        if (own.isNotEmpty()) {
            // This gap is drawn only together with the own card.
            Spacer(Modifier.height(T.s6))
            MenuCard(
                own.map { e -> Triple(menuIcon(e.icon), s[e.key], { open(e.route) }) },
            )
        }
        Spacer(Modifier.height(T.s6))
        NCard {
            MenuRow(NIcons.Person, s[K.profileTitle], null, true) { open("/m/profile") }
            HairLine(MENU_INSET)
            // This row only raises the dialog below.
            MenuRow(NIcons.SignOut, s[K.signOut], Ink.Bad, false) { confirm = true }
        }
    }
    // Confirming calls signOut without resetting the flag; dismissing clears it and hides the
    // dialog.
    if (confirm) {
        ConfirmDialog(
            title = s[K.signOutConfirmTitle],
            body = s[K.signOutConfirmBody],
            confirmLabel = s[K.signOut],
            cancelLabel = s[K.cancel],
            destructive = true,
            onConfirm = signOut,
            onDismiss = { confirm = false },
        )
    }
}

/* ═══════════════════════ shared pieces ═════════════════════════════════ */

/** Start inset of the hairline between menu rows. */
private val MENU_INSET: Dp = T.listGlyph + T.s4
