/*
 * Suspends while Messaging.clear runs for the given conversation id; exceptions reach the caller.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.Messaging

// "Clear messages" on the conversation info screen.
internal suspend fun clearConversation(messaging: Messaging, conversationId: String) {
    messaging.clear(conversationId)
}
