/*
 * Likes one message through the chat thread and reports only a failure, using failure text built
 * from the messaging's s; the tick refreshes either way.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import net.zalledor.design.Toaster
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging

/** Like a message, report a failure and refresh so it shows. */
suspend fun likeThread(chat: ChatThread, id: String, messaging: Messaging, toast: Toaster, tick: MutableIntState) {
    runCatching { chat.like(id) }.onFailure { say(toast, failureText(it, messaging.s)) }
    refresh(tick)
}
