/*
 * Stops the shared NowPlaying player when a voice row leaves composition, but only if that row's
 * file owns it.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.DisposableEffectResult

import net.zalledor.shared.messaging.AttachmentView

/** Drop the shared player if this row was the one playing. */
class VoiceRowDisposer(private val attachment: AttachmentView) : DisposableEffectResult {
    /**
     * The owner check keeps a disposed row from stopping another row's playback.
     */
    override fun dispose() { if (NowPlaying.owner == attachment.fileId) NowPlaying.stop() }
}
