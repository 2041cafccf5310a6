/*
 * Turns a nullable string state into a callback that hands each received string, with that state,
 * to setVideoOf.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableState

private class VideoOfSetter(
    private val videoOf: MutableState<String?>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        setVideoOf(videoOf, it)
    }
}
