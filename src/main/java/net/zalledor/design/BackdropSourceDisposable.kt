/*
 * Effect result that clears the shared backdrop's layer when it is disposed.
 */
package net.zalledor.design

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.graphics.layer.GraphicsLayer

private class BackdropSourceDisposable(
    private val backdrop: Backdrop,
    private val layer: GraphicsLayer,
) : DisposableEffectResult {
    override fun dispose() {
        // Identity check, so a newer layer installed by another source is left in place.
        if (backdrop.layer === layer) {
            backdrop.layer = null
        }
    }
}
