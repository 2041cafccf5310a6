/*
 * Delegates to setMuted with the conversation id and null as its second argument.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.Messaging

/** Mutes the conversation, passing no end. */
suspend fun muteConversation(messaging: Messaging, conversationId: String) {
  messaging.setMuted(conversationId, null)
}
