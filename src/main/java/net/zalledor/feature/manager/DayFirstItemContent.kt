/*
 * renders one date chip of a lazy day row by index into items, comparing the chip's iso with the
 * shared selected state. Tapping writes that iso into selected, which recomposes the row so only
 * the matching chip shows the tinted background and bold accent text.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.manager.DayChip

/** content of one date chip in the day row; the selected chip is highlighted and a tap selects its day. */
internal class DayFirstItemContent(
	private val items: List<DayChip>,
	private val selected: MutableState<String?>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, i: Int) {
		// i must be a valid index into items.
		val d = items[i]
		// a null selection matches no chip, so none is highlighted.
		val sel = d.iso == selected.value
		// the accent tint is stronger on dark themes, 0.22 alpha against 0.12, and unselected
		// chips stay transparent.
		Box(
			Modifier.padding(horizontal = T.S1, vertical = T.S2).width(54.dp).fillMaxSize()
				.clip(RoundedCornerShape(T.RSm))
				.background(if (sel) Ink.accent.copy(alpha = if (Ink.dark) 0.22f else 0.12f) else Color.Transparent)
				.clickable { selected.value = d.iso },
			contentAlignment = Alignment.Center,
		) {
			// weekday above the day number, split by a newline.
			Text(
				"${d.weekday}\n${d.day}",
				color = if (sel) Ink.accent else Ink.secondary,
				textAlign = TextAlign.Center,
				style = TypeScale.caption.copy(fontWeight = if (sel) FontWeight.Bold else FontWeight.Medium),
			)
		}
	}
}
