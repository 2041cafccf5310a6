/*
 * Runs the reply send in a child coroutine while refreshing the page early, then suspends until
 * the send, its toast and its own final refresh are done.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.OutgoingFile

/**
 * Start sending a reply, refresh the page shortly after, then wait for the send to finish.
 */
internal suspend fun CoroutineScope.sendReplyAndWait(
    chat: ChatThread, file: OutgoingFile, reply: String,
    once: Boolean, toast: Toaster, tick: MutableIntState,
) {
    // Launched in the receiver scope, so the send runs alongside the pause below.
    val job = launch { sendReplyJob(chat, file, reply, once, toast, tick) }
    // Short pause before refreshing while the send runs.
    delay(50)
    // This early refresh can show the page while the send is still in progress.
    refresh(tick)
    // The caller stays suspended until the child job completes or fails.
    job.join()
}
