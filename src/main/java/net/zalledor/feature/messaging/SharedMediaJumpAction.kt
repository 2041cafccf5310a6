/*
 * Wraps a shared item, the messaging service, a conversation id and a back callback into a
 * no-argument callback that runs sharedMediaJump with them.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.SharedItem

private class SharedMediaJumpAction(
    private val item: SharedItem,
    private val messaging: Messaging,
    private val conversationId: String,
    private val back: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        return sharedMediaJump(messaging, conversationId, back, item)
    }
}
