/*
 * Maps request tones to theme colors and draws a compact ward picker for manager screens. The
 * switcher shows the active ward's name in a clickable row. Tapping it sets a remembered open
 * flag, which composes a sheet listing every ward. Choosing a ward reports its id through onPick
 * and then clears the flag, and dismissing the sheet clears it without reporting anything. The
 * caller owns the active id and passes it back in as active.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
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
