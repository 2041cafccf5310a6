/*
 * Callable with a list of photo ids and a start index, for use as a photo-tap handler.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState

import net.zalledor.shared.messaging.BubbleView

/** Opens the photo viewer on this bubble's photos at the given index. */
internal class PhotoViewCallback(
    private val bubble: BubbleView,
    private val photoView: MutableState<Triple<String, List<String>, Int>?>,
) : (List<String>, Int) -> Unit {
    override fun invoke(ids: List<String>, start: Int) {
        // For example, ids ["a","b"] and start 1 give Triple(bubble.id, ["a","b"], 1).
        photoView.value = Triple(bubble.id, ids, start)
    }
}
