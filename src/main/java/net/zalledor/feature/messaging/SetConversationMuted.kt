/*
 * Passes one conversation's chosen mute preset straight to Messaging; any thrown error reaches the
 * caller.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.MutePreset

// Mute control of the conversation info screen.
internal suspend fun setConversationMuted(
    messaging: Messaging,
    conversationId: String,
    preset: MutePreset,
) {
    messaging.setMuted(conversationId, preset)
}
