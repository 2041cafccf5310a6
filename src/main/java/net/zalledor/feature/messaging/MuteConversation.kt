/*
 * Delegates to setMuted with the conversation id and null as its second argument, which setMuted
 * reads as unmute.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.Messaging

/** Unmutes the conversation: setMuted with no preset. */
suspend fun muteConversation(messaging: Messaging, conversationId: String) {
  messaging.setMuted(conversationId, null)
}
