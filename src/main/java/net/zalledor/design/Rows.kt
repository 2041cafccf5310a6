/*
 * Compose building blocks for grouped lists, with spacing, radii and colours read from T, Ink and
 * the Material colour scheme at composition time. RowCard takes row lambdas and invokes each in
 * order on a single clipped surface, adding a hairline between neighbours. SettingsRow and FactRow
 * both use the T.s5 side inset, so their leading text lines up inside a card. SwitchCard paints
 * its own clipped surface and is placed on its own rather than inside RowCard.
 */
package net.zalledor.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Grouped-list row primitives: an eyebrow-styled **section header** outside the
 * card, then one continuous **roomy card** per group
 * (`SectionHeader` + `RowCard { SettingsRow / FactRow … }`). Sizes come from
 * `T` (s5 side inset, s4 row padding, tapMin target, listGlyph glyph,
 * `next` chevron at 17 dp), corner radius r, hairlines from `HairLine`, colour
 * roles from `Ink`/Material surface.
 */

/** Eyebrow-styled micro-label that prefixes a group. */
@Composable
fun SectionHeader(text: String) =
    Text(
        text,
        style = TypeScale.eyebrow,
        color = Ink.quiet,
        modifier =
            Modifier.padding(
                start = T.s1,
                top = T.s6,
                bottom = T.s2,
            ),
    )

/** The roomy grouped-list card: rows clip to the card's corner radius
 * [T.r], separated by hairlines. */
@Composable
fun RowCard(vararg rows: @Composable () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(T.r))
            .background(MaterialTheme.colorScheme.surface),
    ) {
        val list = rows.filterNotNull()
        // Rows render in argument order, and a hairline follows every row except the last. Three
        // rows get two hairlines, one row gets none, and no rows leave an empty surface of zero
        // height.
        list.forEachIndexed { i, row ->
            row()
            if (i != list.lastIndex) HairLine()
        }
    }
}

/**
 * A button-like settings row: leading glyph, label, optional
 * trailing value, the 17 dp `next` chevron. [destructive] colours the label
 * and glyph `bad`. [haptic] adds confirm feedback on click.
 */
@Composable
fun SettingsRow(
    icon: ImageVector,
    title: String,
    value: String? = null,
    destructive: Boolean = false,
    haptic: Boolean = false,
    onClick: () -> Unit,
) {
    // Composition locals can only be read in composable scope, so the feedback handle is captured
    // here for the non-composable click lambda below.
    val hapticFeedback = LocalHapticFeedback.current
    val tone = if (destructive) Ink.bad else Ink.primary
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = T.tapMin)
            .clickable {
                // The feedback fires before onClick, so it still happens even if onClick throws or
                // navigates away.
                if (haptic) hapticFeedback.performHapticFeedback(HapticFeedbackType.Confirm)
                onClick()
            }
            .padding(horizontal = T.s5, vertical = T.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A destructive row tints the glyph with the same bad tone as its label; otherwise the
        // glyph stays quiet while the label uses primary.
        Icon(icon, null, Modifier.size(T.listGlyph), tint = if (destructive) tone else Ink.quiet)
        Spacer(Modifier.width(T.s3))
        // The weight gives the title all width the value and chevron leave free, which pushes them
        // to the trailing edge; the title has no line cap, so long titles wrap.
        Text(title, style = TypeScale.label, color = tone, modifier = Modifier.weight(1f))
        if (value != null) {
            Spacer(Modifier.width(T.s3))
            // On a 360 dp wide screen the value is capped at 0.4 × 360 = 144 dp and, past two
            // lines, ends in an ellipsis, leaving the title the rest of the width.
            Text(
                value,
                style = TypeScale.label,
                color = Ink.accent,
                textAlign = TextAlign.End,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                // the value takes at most 40 % of the screen width
                modifier = Modifier.widthIn(max = (0.4f * LocalConfiguration.current.screenWidthDp).dp),
            )
        }
        Spacer(Modifier.width(T.s2))
        // The chevron tint follows Ink.dark, using T.lineStrongDark in dark mode and T.lineStrong
        // otherwise.
        Icon(NIcons.next, null, Modifier.size(17.dp), tint = if (Ink.dark) T.lineStrongDark else T.lineStrong)
    }
}

/** A display row: leading label, trailing arbitrary value content. */
@Composable
fun FactRow(
    label: String,
    value: @Composable () -> Unit,
) = Row(
    Modifier
        .fillMaxWidth()
        .padding(horizontal = T.s5, vertical = T.s3),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The weighted label fills the free width, so the value content sits at its own measured size
    // against the trailing edge.
    Text(label, style = TypeScale.label, color = Ink.quiet, modifier = Modifier.weight(1f))
    Spacer(Modifier.width(T.s4))
    value()
}

/**
 * A switch row with title and subtitle, as its own roomy group; the whole row toggles, and reads
 * as one switch named by its texts. A null [onChange] disables the control.
 */
@Composable
fun SwitchCard(
    title: String,
    subtitle: String,
    value: Boolean,
    onChange: ((Boolean) -> Unit)?,
) = Row(
    Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(T.r))
        .background(MaterialTheme.colorScheme.surface)
        .toggleable(value, enabled = onChange != null, role = Role.Switch) { onChange?.invoke(it) }
        .padding(horizontal = T.s5, vertical = T.s4),
    verticalAlignment = Alignment.CenterVertically,
) {
    Column(Modifier.weight(1f)) {
        Text(title, style = TypeScale.label, color = Ink.primary)
        Spacer(Modifier.size(T.s1))
        Text(subtitle, style = TypeScale.caption, color = Ink.quiet)
    }
    Spacer(Modifier.width(T.s3))
    // The switch shows only the passed value, so the caller must update that value from onChange
    // for the toggle to move. A null callback also sets enabled to false, so the current state
    // stays visible but cannot be changed.
    Switch(checked = value, onCheckedChange = null, enabled = onChange != null)
}

/** The hairline between neighbouring rows, starting [inset] in from the leading edge. */
@Composable
fun HairLine(inset: Dp = 0.dp) = HorizontalDivider(Modifier.padding(start = inset), thickness = T.hairline, color = Ink.line)

/** Inset for rows without a glyph — aligns text with the title of a
 * row that has one. */
val listInset: Dp get() = T.s5 + T.listGlyph + 0.dp + T.s3 + 0.dp

/** A small status pill: [tone] text on a 12 % tint of [tone]
 * (default [Ink.secondary]). */
@Composable
fun StatusChip(
    label: String,
    tone: Color = Ink.secondary,
) = Text(
    label,
    style = TypeScale.caption,
    color = tone,
    maxLines = 1,
    modifier =
        Modifier
            .clip(RoundedCornerShape(T.rXs))
            .background(tone.copy(alpha = 0.12f))
            .padding(horizontal = T.s2, vertical = T.s1),
)
