/*
 * A thin suspending wrapper over stopActivity with no toast, error handling or tick bump.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.ChatThread

/** Stops the thread's current activity. */
internal class StopActivityAction(
    private val chat: ChatThread,
) {
    suspend fun run() {
        chat.stopActivity()
    }
}
