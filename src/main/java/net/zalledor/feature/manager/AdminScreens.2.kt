/*
 * Renders operational figures as Compose cards. FigureGrid splits a list into rows of two inside
 * an NCard and hands each entry to Figure, which draws the value or an unavailable message, then
 * its label, then a reason when the value is missing. The optional open callback is passed
 * unchanged from the grid to every figure, and a figure becomes tappable only when both the
 * callback and its own link are present. toneOf simply forwards a Tone to toneColor.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.OpsFigure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Tone

/**
 * One operational figure: its value in the `figure` face, or the unavailable fallback.
 * Tapping it opens its link when it has one.
 */
@Composable
fun Figure(f: OpsFigure, s: Strings, open: ((String) -> Unit)?) {
    // Reading the link once into a local gives the null check below a stable value to smart-cast
    // for the click lambda.
    val link = f.link
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                if (link != null && open != null) {
                    // The minimum height keeps a tappable figure at least T.tapMin tall. Without a
                    // link or a callback, the plain Modifier leaves it inert and sized by its
                    // content.
                    Modifier
                        .heightIn(min = T.tapMin)
                        .clickable { open(link) }
                } else {
                    Modifier
                },
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null value selects both the fallback text here and the reason caption below. An empty
        // string is not null, so it goes to LtrText as it is.
        val value = f.value
        if (value == null) {
            Text(s[K.opsUnavailable], style = TypeScale.label, color = Ink.quiet)
        } else {
            // A figure is shown as left-to-right isolated text.
            LtrText(value, style = TypeScale.figure, color = Ink.primary)
        }
        Spacer(Modifier.height(T.s1))
        Text(f.label, style = TypeScale.caption, color = Ink.secondary)
        // An unavailable figure shows its reason, when it has one, as a quiet caption.
        if (value == null) {
            f.reason?.let { reason ->
                Text(reason, style = TypeScale.caption, color = Ink.quiet)
            }
        }
    }
}

/** Two-up operational figure grid. */
@Composable
fun FigureGrid(figures: List<OpsFigure>, s: Strings, open: ((String) -> Unit)?) {
    NCard {
        // Lay figures out two per row.
        figures.chunked(2).forEachIndexed { rowIndex, row ->
            if (rowIndex > 0) Spacer(Modifier.height(T.s4))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                for (figure in row) {
                    // Equal weights give each figure half of the row width.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        Figure(figure, s, open)
                    }
                }
                // With an odd count, five figures make rows of 2, 2 and 1. The lone last figure
                // gets a weighted spacer beside it so it stays half width instead of stretching
                // across the card.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** Colour for a [Tone], the same as the oversight screens use. */
@Composable
fun toneOf(t: Tone): Color = toneColor(t)
