/*
 * Passes a no-argument recording signal straight to the chat thread.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.ChatThread

internal suspend fun signalRecording(chat: ChatThread) {
    chat.recording()
}
