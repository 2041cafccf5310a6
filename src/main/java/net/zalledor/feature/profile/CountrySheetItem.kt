/*
 * Renders one row of a lazy country list, indexed by position into `items`. It decides two flags:
 * selected, when the country code equals `selected`, and enabled. Those flags drive the row's
 * tint, whether it can be tapped, the label colour and which trailing element appears. Only
 * enabled rows call `onChoose` with their country; disabled rows are dimmed to 0.7 alpha instead.
 */
package net.zalledor.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Country

/** One country row; `dial` shows the dial code instead of the selection check.
 *  When `directoryOnly` is set, a country without a directory is shown disabled, with a `SoonPill`. */
internal class CountrySheetItem(
    private val items: List<Country>,
    private val selected: String,
    private val directoryOnly: Boolean,
    private val onChoose: (Country) -> Unit,
    private val strings: Strings,
    private val dial: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // `items[index]` throws if the index is out of range, so the list's item count must match
        // `items.size`.
        val country = items[index]
        val isSelected = country.code == selected
        // With `directoryOnly` false every country is enabled; with it true, a country whose
        // `hasDirectory` is false is disabled.
        val enabled = !directoryOnly || country.hasDirectory
        // `clip` comes before `background` and `clickable`, so both the tint and the tap feedback
        // get rounded corners. Padding comes last, so it sits inside the tap area. A selected
        // country that is disabled gets no tint.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = T.tapMin)
                    .clip(RoundedCornerShape(T.rSm))
                    .background(if (isSelected && enabled) Ink.accent.copy(alpha = 0.12f) else Color.Transparent)
                    .then(if (enabled) Modifier.clickable { onChoose(country) } else Modifier.alpha(0.7f))
                    .padding(horizontal = T.s3, vertical = T.s2),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(country.flag, style = TypeScale.heading)
            Spacer(Modifier.width(T.s3))
            // `weight(1f)` gives the name all the remaining width, which pushes the trailing
            // element to the row's end.
            Text(
                country.name,
                style = TypeScale.label,
                color = if (enabled) Ink.primary else Ink.quiet,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(T.s3))
            // The trailing element is chosen in a fixed order: the pill for disabled rows, then
            // the dial code, then the check. So in dial mode no check appears, even on the
            // selected row.
            if (!enabled) {
                SoonPill(strings)
            } else if (dial) {
                LtrText(country.dial, style = TypeScale.label, color = Ink.quiet)
            } else if (isSelected) {
                Icon(NIcons.check, null, Modifier.size(20.dp), tint = Ink.accent)
            }
        }
    }
}
