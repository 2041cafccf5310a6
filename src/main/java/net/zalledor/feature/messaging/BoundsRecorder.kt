/*
 * Layout callback that writes the bubble's window-relative bounds into a shared map passed in by
 * the caller.
 */
package net.zalledor.feature.messaging

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

import net.zalledor.shared.messaging.BubbleView

/**
 * Remembers where each message sits on screen, by id.
 */
private class BoundsRecorder(
    private val rects: MutableMap<String, Rect>,
    private val bubble: BubbleView,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(it: LayoutCoordinates) {
        // put overwrites any earlier entry, so each id keeps only its latest bounds.
        rects.put(bubble.id, it.boundsInWindow())
    }
}
