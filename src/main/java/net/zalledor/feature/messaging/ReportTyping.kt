/*
 * Maps composer text to a typing flag; whitespace-only text reports not typing.
 */
package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.ChatThread

/** Tells the other side whether we're typing, from the composer text. */
internal suspend fun reportTyping(chat: ChatThread, text: String) {
    chat.typing(text.isNotBlank())
}
