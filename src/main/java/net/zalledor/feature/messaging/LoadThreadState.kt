/*
 * Loads the thread page and records only whether loading succeeded, then refreshes the page.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging

/** Load the thread page and store whether it succeeded or failed. */
internal suspend fun loadThreadState(
    messaging: Messaging, chat: ChatThread, state: MutableState<Load<Unit>>, tick: MutableIntState,
) {
    val loaded = load(messaging) { loadThreadPage(chat) }
    // The loaded page is discarded and only Ready(Unit) is kept; any other result is stored as the
    // Load.Failed that was returned.
    state.value = if (loaded is Load.Ready) Load.Ready(Unit) else loaded as Load.Failed
    refresh(tick)
}
