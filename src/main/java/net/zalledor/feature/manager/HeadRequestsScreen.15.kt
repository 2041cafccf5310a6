/*
 * Lays out the building blocks of a head's request screen: tappable request rows, a week card with
 * one column per day, the two sides of a swap, uppercase section labels and a short time field.
 * Each piece draws a prepared render model (HeadRequestRow, FactsView, SwapSideView) and uses its
 * text, colors and accessibility labels as given, so no formatting or rules are decided here.
 * Nothing keeps state; user actions go back to the caller only through the onOpen and onValue
 * callbacks. Colors arrive as packed ARGB numbers and are turned into Compose colors with
 * Color(Int).
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.FactsView
import net.zalledor.shared.manager.HeadRequestRow
import net.zalledor.shared.manager.HeadRequests
import net.zalledor.shared.manager.SwapSideView

/** A row tap opens the request's own screen. */
@Composable private fun RequestRow(
    requests: HeadRequests,
    row: HeadRequestRow,
    onOpen: (String) -> Unit,
) {
    // Only RISK rows get the warning tint, and every other kind uses the brand tint. Because the
    // when is used as a value, a new HeadRequestKind will not compile until it gets a branch here.
    val tint = when (row.kind) {
        HeadRequestKind.RISK -> HeadColors.Warn
        HeadRequestKind.MISSED -> HeadColors.Brand
        HeadRequestKind.ATTENDANCE -> HeadColors.Brand
        HeadRequestKind.LEAVE -> HeadColors.Brand
        HeadRequestKind.SWAP -> HeadColors.Brand
        HeadRequestKind.COVER -> HeadColors.Brand
        HeadRequestKind.IN_ROSTER -> HeadColors.Brand
    }
    HCard(Modifier.clickable { onOpen(row.id) }, contentPadding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The dot has no text of its own, so its content description carries row.state for
            // screen readers. The same state is also printed at the row's end.
            Box(
                Modifier.size(8.dp).clip(CircleShape).background(tint)
                    .semantics { contentDescription = row.state },
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1f lets the text column take all spare width, which keeps the state label and
            // chevron against the end edge.
            Column(Modifier.weight(1f)) {
                Text(row.title, textAlign = TextAlign.Start, style = HeadText.SmallStrong, color = HeadColors.Ink)
                // Date and preview share one line, and maxLines = 1 cuts off a long preview
                // instead of making the row taller.
                Text("${row.date} · ${row.preview}", textAlign = TextAlign.Start, style = HeadText.Note, color = HeadColors.Muted, maxLines = 1)
                val def = row.definition
                // The definition line appears only when a definition is present. With NotSpecified
                // the row keeps two lines.
                if (def !is FactsDefinition.NotSpecified) {
                    Text(
                        headFactsDefText(def),
                        textAlign = TextAlign.Start, style = HeadText.Note, color = HeadColors.Faint, maxLines = 1,
                    )
                }
            }
            Text(row.state, style = HeadText.MiniStrong.copy(letterSpacing = 0.5.sp), color = tint)
            Icon(HIcons.ChevronRight, contentDescription = null, tint = HeadColors.Faint2, modifier = Modifier.size(16.dp))
        }
    }
}

/**
 * The horizontal week card — one column per day: the day code on top, the shift dot and divider
 * underneath, then the optional shift pill and weekly-extra badge.
 */
@Composable
private fun Facts(strings: Strings, view: FactsView) {
    HCard(contentPadding = PaddingValues(12.dp)) {
        Text(
            view.title, style = HeadText.MiniStrong.copy(letterSpacing = 0.8.sp),
            color = HeadColors.Faint, modifier = Modifier.padding(bottom = 10.dp),
        )
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            // Every day gets weight 1f, so all days get the same width however many the view
            // holds.
            view.days.forEach { day ->
                val color = Color(day.colorArgb.toInt())
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    modifier = Modifier.weight(1f),
                ) {
                    Text(day.dayCode, style = HeadText.MiniStrong, color = HeadColors.Faint)
                    Spacer(Modifier.height(4.dp))
                    // The content-description reads the shift's own a11y label from the render model.
                    Box(
                        Modifier.semantics {
                            contentDescription = day.a11yLabel
                        },
                    ) { StatusDot(color, size = 10.dp) }
                    // The divider reads the same color as the dot.
                    day.dividerStyle?.let { style ->
                        androidx.compose.material3.HorizontalDivider(
                            color = color.copy(alpha = shiftDividerAlpha(style)),
                            thickness = if (style == ShiftDividerStyle.OFF) 5.dp else 3.dp,
                            modifier = Modifier.padding(vertical = 6.dp).fillMaxWidth(0.8f),
                        )
                    }
                    // With mergeDescendants, a screen reader announces a11yLabel once for the pill
                    // and does not read out the short shift code.
                    if (day.showShiftPill) {
                        // Short shift code; the a11y label stays the full name.
                        HPill(
                            day.shiftCode,
                            color, style = HeadText.Mini.copy(letterSpacing = 0.3.sp),
                            contentPadding = PaddingValues(horizontal = 5.dp, vertical = 1.dp), singleLine = true,
                            modifier = Modifier.padding(bottom = 6.dp)
                                .semantics(mergeDescendants = true) { contentDescription = day.a11yLabel },
                        )
                    } else {
                        // Days without a pill still take up vertical space, so the badges that
                        // follow sit level with those in other columns.
                        Spacer(Modifier.height(17.dp))
                    }
                    // The weekly-extra badge; over renders in Danger, otherwise Muted.
                    if (day.showWeeklyBadge) {
                        // The badge's merged semantics announce badgeA11yLabel in place of the
                        // short badgeLabel text.
                        HPill(
                            day.badgeLabel,
                            bg = if (day.badgeOver) HeadColors.Danger else HeadColors.BgMuted,
                            style = HeadText.MiniStrong,
                            contentColor = if (day.badgeOver) HeadColors.OnSolid else HeadColors.Muted,
                            contentPadding = PaddingValues(horizontal = 5.dp, vertical = 1.dp),
                            modifier = Modifier.padding(top = 4.dp)
                                .semantics(mergeDescendants = true) { contentDescription = day.badgeA11yLabel },
                        )
                    }
                }
            }
        }
    }
}

@Composable private fun Fact(icon: ImageVector, label: String, tint: Color) {
    // The fixed 54dp width gives every fact the same slot, so a row of them stays evenly spaced
    // whatever the label length.
    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.width(54.dp)) {
        // The icon has a null description because the label under it already says what it means.
        Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(14.dp))
        Text(
            label,
            style = HeadText.Mini,
            color = HeadColors.Faint, modifier = Modifier.padding(top = 3.dp),
        )
    }
}

// ── Swap case ──────────────────────────────────────────────────────────────────

/** One side of a swap: avatar, name, role and the shift pill. */
@Composable private fun SideRow(view: SwapSideView) {
    HCard(contentPadding = PaddingValues(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Avatar initials and background come straight from the side's view, so both sides of
            // a swap are drawn the same way.
            NurseAvatar(initials = view.initials, colorArgb = view.colorArgb, size = 34.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(view.name, style = HeadText.SmallStrong, color = HeadColors.Ink)
                Text(view.roleLabel, style = HeadText.Note.copy(fontSize = 11.sp), color = HeadColors.Faint)
            }
            // Background and text color of the shift chip are separate ARGB values from the view,
            // so each shift type can set its own contrast.
            Box(
                Modifier.clip(RoundedCornerShape(8.dp))
                    .background(Color(view.shiftBgArgb.toInt()))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text(view.shiftLabel, textAlign = TextAlign.Center, style = HeadText.Mini, color = Color(view.shiftFgArgb.toInt()))
            }
        }
    }
}

@Composable private fun Label(text: String) {
    // Kotlin's uppercase() ignores the device locale, so labels change case the same way in every
    // language.
    Text(text.uppercase(), style = HeadText.Lede, color = HeadColors.Faint, modifier = Modifier.padding(bottom = 6.dp))
}

@Composable private fun TimeField(label: String, value: String, onValue: (String) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The label column is a fixed 80dp wide, so stacked time fields start at the same x
        // position.
        Text(label, style = HeadText.Mini, color = HeadColors.Faint, modifier = Modifier.width(80.dp))
        // The indicator lines are transparent, and the border modifier with the same 10dp shape as
        // the clip draws the outline instead.
        TextField(
            value = value,
            onValueChange = { onValue(it.take(5).filter { c -> c.isDigit() || c == ':' }) },
            singleLine = true,
            textStyle = HeadText.SmallStrong,
            modifier = Modifier
                .width(110.dp)
                .clip(RoundedCornerShape(10.dp))
                .border(1.dp, HeadColors.HairlineStrong, RoundedCornerShape(10.dp)),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = HeadColors.Bg,
                unfocusedContainerColor = HeadColors.Bg,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
        )
    }
}
