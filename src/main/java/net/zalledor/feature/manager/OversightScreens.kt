/*
 * Maps request tones to theme colors and draws a compact ward picker for manager screens. The
 * switcher shows the active ward's name in a clickable row. Tapping it sets a remembered open
 * flag, which composes a sheet listing every ward. Choosing a ward reports its id through onPick
 * and then clears the flag, and dismissing the sheet clears it without reporting anything. The
 * caller owns the active id and passes it back in as active. TabPage is the manager pages' titled
 * shell with pull-to-refresh, and MenuCard/MenuRow draw the menu cards of the More tab.
 * WardAttentionScreen fills a TabPage with the wards needing attention.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.Triple
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.design.pageScroll
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.AuditCard
import net.zalledor.shared.manager.AuditFilters
import net.zalledor.shared.manager.ManagerShell
import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.manager.Ward
import net.zalledor.shared.requests.Tone

// Glyph width plus the spacing before a menu label.
private val MENU_INSET: Dp = T.listGlyph + T.s4 + 0.dp

/**
 * The when has no else branch, so it must cover every Tone value, and adding a value means adding
 * a branch here.
 */
@Composable
fun toneColor(t: Tone): androidx.compose.ui.graphics.Color = when (t) {
    Tone.Good -> Ink.good; Tone.Bad -> Ink.bad; Tone.Warn -> Ink.warn
    Tone.Info -> Ink.accent; Tone.Neutral -> Ink.secondary
}

/** Top-level menu icon per section. */
fun menuIcon(name: String): ImageVector = when (name) {
    "workforce" -> NIcons.people
    "staffing" -> NIcons.people
    "leave" -> NIcons.date
    "approvals" -> NIcons.select
    "audit" -> NIcons.history
    "send" -> NIcons.send
    "roster" -> NIcons.roster
    "policies" -> NIcons.document
    "analytics" -> NIcons.chart
    "alerts" -> NIcons.bell
    else -> NIcons.info
}

/**
 * Ward switcher. When several wards are in scope, show the active one and let the
 * user pick another from a sheet. Shows nothing for fewer than two wards.
 */
@Composable
fun WardSwitcher(s: Strings, wards: List<Ward>, active: String?, onPick: (String) -> Unit) {
    // With zero or one ward there is nothing to switch to, so the function returns before it
    // remembers any state or emits any UI.
    if (wards.size < 2) return
    // The open flag survives recomposition through remember, but not a configuration change,
    // because it is not rememberSaveable.
    val open = remember { mutableStateOf(false) }
    // Self-bounded control: selection in Ink.accent, chevron after text, overlay sheet.
    Row(
        Modifier
            .heightIn(min = 40.dp)
            .widthIn(max = 160.dp)
            .clickable { open.value = true }
            .padding(horizontal = T.s2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The department label doubles as the icon's content description.
        Icon(NIcons.building, s.get(K.department), Modifier.size(19.dp), Ink.accent)
        Spacer(Modifier.width(T.s1))
        // If active is null or matches no ward, the label is blank: for example, active "w9" with
        // wards w1 and w2 shows empty text beside the chevron. Weight with fill = false lets a
        // long name shrink and ellipsize inside the 160 dp cap, so the chevron stays visible.
        Text(
            wards.firstOrNull { it.id == active }?.name.orEmpty(),
            Modifier.weight(1f, fill = false),
            color = Ink.accent,
            style = TypeScale.label,
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
        )
        Icon(NIcons.chevronDown, null, Modifier.size(14.dp), Ink.accent)
    }
    // The sheet is composed only while the flag is set.
    if (open.value) {
        // Dismissing closes the sheet without calling onPick, so the selection is unchanged.
        NSheet(onDismiss = { open.value = false }) {
            Text(s.get(K.department), color = Ink.primary, style = TypeScale.heading)
            Spacer(Modifier.height(T.s2))
            // Wards are listed in their given order. Each row calls onPick with its id before
            // closing, and the row matching active gets a 12 percent accent background and accent
            // text.
            wards.forEach { w ->
                // Selection tint on the active ward; row height from the touch token.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = run {
                            // Each row is at least the touch-target height.
                            val rowTouch = T.touch
                            rowTouch
                        })
                        .clip(RoundedCornerShape(T.radiusField))
                        .background(if (w.id == active) Ink.accent.copy(alpha = 0.12f) else Ink.canvas)
                        .clickable { onPick(w.id); open.value = false }
                        .padding(horizontal = T.s3, vertical = T.s2),
                    contentAlignment = Alignment.CenterStart,
                ) { Text(w.name, color = if (w.id == active) Ink.accent else Ink.primary, style = TypeScale.body) }
            }
        }
    }
}

// ── Shell ────────────────────────────────────────────────────────────

/**
 * Screen with a title bar and a pull-to-refresh, scrollable column as its body.
 * The body gets a refresh key that grows on every refresh, and a callback to request one.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("ComposableLambdaParameterNaming", "ComposableLambdaParameterPosition")
fun TabPage(
    title: String,
    onBack: (() -> Unit)? = null,
    s: Strings? = null,
    actions: @Composable RowScope.() -> Unit = {},
    body: @Composable ColumnScope.(refreshKey: Int, refresh: () -> Unit) -> Unit,
) {
    // Only TabPage writes this key; bodies get it as a value, and its changes are what relaunch
    // their keyed effects.
    var refreshKey by remember { mutableIntStateOf(0) }
    var refreshing by remember { mutableStateOf(false) }
    // Runs on the first composition and again whenever the key changes, so the indicator clears as
    // soon as the new key is composed rather than when a body's load completes.
    LaunchedEffect(refreshKey) { refreshing = false }
    NScreen(
        title = title,
        onBack = onBack,
        backLabel = s?.get(K.back),
        actions = actions,
    ) { padding ->
        PullToRefreshBox(
            isRefreshing = refreshing,
            onRefresh = {
                refreshing = true
                refreshKey++
            },
            modifier = Modifier.padding(padding).fillMaxSize(),
        ) {
            // The body column fills the refresh box and scrolls through pageScroll, so content
            // taller than the screen stays reachable under the pull gesture.
            Column(
                modifier = Modifier.fillMaxSize().pageScroll()
                    .padding(horizontal = T.gutter, vertical = T.s4),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The refresh callback given to the body only increments the key without setting
                // refreshing, so body-triggered reloads show no pull indicator.
                body(refreshKey) { refreshKey++ }
                // Fixed trailing space keeps the last body item off the bottom edge.
                Spacer(Modifier.height(T.s8))
            }
        }
    }
}

/** One grouped card of menu entries, separated by hairlines. */
@Composable
private fun MenuCard(entries: List<Triple<ImageVector, String, () -> Unit>>) {
    NCard {
        // The index check puts a hairline only between rows, so three entries get two hairlines.
        entries.forEachIndexed { index, (glyph, label, action) ->
            if (index > 0) HairLine(MENU_INSET)
            MenuRow(icon = glyph, title = label, tone = null, onward = true, onClick = action)
        }
    }
}

@Composable
private fun MenuRow(icon: ImageVector, title: String, tone: Color?, onward: Boolean, onClick: () -> Unit) {
    // Because padding comes after clickable, the padded area stays inside the touch and ripple
    // bounds.
    Row(
        Modifier.fillMaxWidth().heightIn(min = T.tapMin)
            .clickable(onClick = onClick)
            .padding(vertical = T.s3),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null tone falls back to Ink.primary for both icon and title, so any given tone
        // recolours them together.
        Icon(icon, null, Modifier.size(T.listGlyph), tint = tone ?: Ink.primary)
        Spacer(Modifier.width(T.s4))
        // Weight 1 gives the title all leftover width, which pushes the optional chevron to the
        // row's end.
        Text(
            title,
            style = TypeScale.label,
            color = tone ?: Ink.primary,
            modifier = Modifier.weight(1f),
        )
        if (onward) Icon(NIcons.next, null, Modifier.size(17.dp), tint = Ink.quiet)
    }
}

/** The wards needing attention, filling a [TabPage] through WardAttentionScreenContent. */
@Composable
fun WardAttentionScreen(
    o: Oversight,
    s: Strings,
    bell: @Composable () -> Unit,
    openWard: (String) -> Unit,
) {
    // The page receiver, index and tap handler are passed on so the content is built inside this
    // TabPage.
    TabPage(s.get(K.wardAttentionTitle), actions = { bell() }) { index, onTap ->
        WardAttentionScreenContent(s, o, { openWard(it.id) }, index, onTap)
    }
}

/*
 * Builds the manager's More tab and the filter items for an audit card's dropdown. The tab lists
 * the principal's tool entries and own entries from ManagerShell in separate cards, each row
 * opening its route, then a card with profile and sign-out rows. Sign-out only raises a
 * confirmation dialog tracked in remembered local state; signOut runs just when that dialog is
 * confirmed.
 */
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
