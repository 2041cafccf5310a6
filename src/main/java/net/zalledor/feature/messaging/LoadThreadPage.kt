package net.zalledor.feature.messaging

import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.ThreadPage

/** Loads the thread's page. */
internal suspend fun loadThreadPage(chat: ChatThread): ThreadPage = chat.load()
