/*
 * Reports a screenshot of the given message to the chat, then increments tick. If the announcement
 * throws, tick is not bumped.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState

import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.announceScreenshot

/** Announces a screenshot of a message, then refreshes the thread. */
internal suspend fun announceOnce(chat: ChatThread, id: String, tick: MutableIntState) {
    chat.announceScreenshot(id)
    tick.intValue++
}
