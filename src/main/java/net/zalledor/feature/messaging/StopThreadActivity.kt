/*
 * Asks the chat thread to stop its ongoing activity, suspending until that call returns.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.ChatThread

/** Stops the thread's ongoing activity. */
internal suspend fun stopThreadActivity(chat: ChatThread) {
    chat.stopActivity()
}
