/*
 * Prepares a chat thread for display: settings and limits first, then change notifications that
 * bump the tick, then the group flag and title, and finally the history page that is returned.
 */
package net.zalledor.feature.messaging

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.MessagingSettings
import net.zalledor.shared.messaging.ThreadPage

/** Load the settings, group flag and title, then the thread's history. */
suspend fun loadThread(
    chat: ChatThread,
    messaging: Messaging,
    conversationId: String,
    settingsState: MutableState<MessagingSettings?>,
    tick: MutableIntState,
    titleState: MutableState<String>,
): ThreadPage {
    // A failed settings fetch stores null instead of aborting the load.
    setSettings(settingsState, runCatching { messaging.settings() }.getOrNull())
    chat.setLimits(settingsValue(settingsState))
    chat.setOnChange { tick.intValue += 1 }
    // If the info fetch fails, the thread is treated as not a group and the title becomes empty.
    val info = runCatching { messaging.info(conversationId) }.getOrNull()
    chat.setGroup(info?.isGroup == true)
    setTitle(titleState, info?.title ?: "")
    return chat.load()
}
