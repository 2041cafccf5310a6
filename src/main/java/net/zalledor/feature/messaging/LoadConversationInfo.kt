package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.ConversationInfo
import net.zalledor.shared.messaging.Messaging

/** Loads the details shown on the conversation info screen. */
suspend fun loadConversationInfo(messaging: Messaging, conversationId: String): ConversationInfo =
  messaging.info(conversationId)
