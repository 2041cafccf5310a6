/*
 * Sends one file as a reply in the thread, then reports the send result through the toaster and
 * triggers a page refresh, strictly in that order.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState

import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.OutgoingFile

/**
 * Send a file as a reply, toast the outcome and refresh the page.
 */
internal suspend fun sendReplyJob(
    chat: ChatThread, file: OutgoingFile, reply: String,
    once: Boolean, toast: Toaster, tick: MutableIntState,
) {
    val result = chat.send("", listOf(file), reply, once)
    // The toast is shown only after the send has returned, so it reflects the real outcome.
    say(toast, result)
    // Refreshing last lets the page pick up the sent message.
    refresh(tick)
}
