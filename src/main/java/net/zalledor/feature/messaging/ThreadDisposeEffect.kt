/*
 * Bumps the thread's closeSeq on the messaging background scope when the effect is disposed.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.launch
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging

// Close the thread in the background when it leaves composition.
class ThreadDisposeEffect(private val messaging: Messaging, private val chat: ChatThread) : DisposableEffectResult {
  override fun dispose() {
    // dispose returns at once, so the increment may not have happened yet.
    messaging.background.launch { chat.closeSeq++ }
  }
}
