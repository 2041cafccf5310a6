/*
 * Lays out one child at its natural size, with equal horizontal padding on each side, and
 * collapses to nothing when the child has zero width.
 */
package net.zalledor.design

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

private object GlassClusterMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Only the first measurable is used, and first() throws if the list is empty.
        val button = measurables.first().measure(constraints.copy(minWidth = 0, minHeight = 0))
        // A zero-width child gives an empty 0×0 layout, so no padding shows.
        if (button.width == 0) return layout(0, 0) {}

        val padding = T.s1.roundToPx()
        // At least as tall as a glass button; the content is centred vertically.
        val layoutHeight = maxOf(button.height, T.glassButton.roundToPx())
        // For example, a 40px button with padding that rounds to 8px gives a width of 56px.
        val layoutWidth = button.width + padding * 2

        return layout(layoutWidth, layoutHeight) {
            button.place(padding, (layoutHeight - button.height) / 2)
        }
    }
}
