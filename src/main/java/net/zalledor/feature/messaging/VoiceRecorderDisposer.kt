/*
 * Lets a DisposableEffect silently discard any active recording when it leaves composition.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.DisposableEffectResult

/** Discards an active recording when the effect is disposed. */
internal class VoiceRecorderDisposer(private val voice: VoiceController) : DisposableEffectResult {
    override fun dispose() { if (voice.active) voice.discard(say = false) }
}
