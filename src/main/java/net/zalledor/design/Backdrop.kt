/*
 * Shared mutable holder; a disposable effect clears its layer only while that layer is still
 * current.
 */
package net.zalledor.design

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * Holds the GraphicsLayer a backdrop source records into, together with its origin.
 */
class Backdrop {
    /**
     * Null until a source records, and null again after that source is disposed.
     */
    internal var layer: GraphicsLayer? = null
    internal var origin: Offset = Offset.Zero
}
