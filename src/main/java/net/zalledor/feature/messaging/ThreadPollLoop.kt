/*
 * Drives the refresh loop behind one open thread: an optional one-time jump, then an endless cycle
 * of wait, poll, mark read, report and redraw. The wait comes from Messaging.pollDelay, which is
 * fed the count of consecutive failures, and a good poll resets that count to zero.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.MessagingSettings
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The thread refresh loop: handles a pending jump once, then polls this conversation with backoff
 * (every 15s unless the settings say otherwise). [toast] reports a failed message delete.
 */
internal class ThreadPollLoop(
  private val messaging: Messaging,
  private val conversationId: String,
  private val chat: ChatThread,
  private val scope: CoroutineScope,
  private val list: LazyListState,
  private val toast: Toaster,
  private val tick: MutableIntState,
  private val highlight: MutableState<String?>,
  private val settings: MutableState<MessagingSettings?>,
) {
  // Runs until the calling coroutine is cancelled.
  suspend fun run() {
    // Honor a pending jump to a specific message up front, then keep polling for new ones.
    messaging.takeJump(conversationId)?.let { goTo(scope, chat, list, toast, tick, highlight, it) }
    // Settings already in memory win; otherwise they are fetched, and a failed fetch leaves null
    // so the default applies.
    val config = settings.value ?: runCatching { messaging.settings() }.getOrNull()
    // The thread interval beats the general one: with threadPollSeconds null and pollSeconds 30,
    // the base is 30 seconds.
    val base = (config?.threadPollSeconds ?: config?.pollSeconds ?: 15).toDuration(DurationUnit.SECONDS)
    var fails = 0
    while (true) {
      delay(Messaging.pollDelay(base, fails))
      // Cancellation ends the loop; any other failure counts toward the backoff.
      fails = try {
        // markRead runs only when poll reports true.
        if (chat.poll()) chat.markRead()
        0
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        fails + 1
      }
      // This runs after failures too, so every round reports delete errors and bumps the tick.
      say(toast, chat.takeDeleteFailure())
      refresh(tick)
    }
  }
}
