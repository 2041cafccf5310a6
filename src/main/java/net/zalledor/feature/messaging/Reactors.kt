package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.Reactor
import net.zalledor.shared.messaging.reactors

/** Loads the reactors of a message through the shared [net.zalledor.shared.messaging.reactors]. */
suspend fun loadReactors(
    messaging: Messaging, conversationId: String, messageId: String,
): List<Reactor> = messaging.reactors(conversationId, messageId)
