/*
 * Shows a count between minus and plus buttons and passes each proposed new value to a callback,
 * leaving the caller to store it.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

// Labelled stepper for a whole number between 0 and ceiling; disabled while busy.
@Composable
private fun Counter(
    strings: Strings,
    label: String,
    value: Int,
    ceiling: Int,
    busy: Boolean,
    onChange: (Int) -> Unit,
) {
    Column {
        Text(
            label,
            color = Ink.secondary,
            style = TypeScale.caption,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Enabled only above zero, so at 0 no -1 is ever emitted; the display changes only
            // after the caller passes back a new value.
            IconButton({ onChange(value - 1) }, enabled = !busy && value > 0) {
                Icon(NIcons.Minus, strings.get(K.policyDecrease))
            }
            // A fixed width keeps the buttons from shifting when the number gains a digit, for
            // example 9 to 10.
            LtrText(value.toString(), style = TypeScale.heading, color = Ink.primary,
                modifier = Modifier.width(T.S10))
            // Enabled only while value < ceiling, so with ceiling 5 the last increase emitted is
            // 5.
            IconButton({ onChange(value + 1) }, enabled = !busy && value < ceiling) {
                Icon(NIcons.Add, strings.get(K.policyIncrease))
            }
        }
    }
}
