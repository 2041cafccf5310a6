/*
 * Unblocks by the counterpart's employee id, and the !! throws when info has no counterpart.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.ConversationInfo
import net.zalledor.shared.messaging.Messaging

/** Unblocks the conversation's counterpart. */
suspend fun unblockCounterpart(messaging: Messaging, info: ConversationInfo) {
  messaging.setBlocked(info.counterpart!!.employeeId, false)
}
