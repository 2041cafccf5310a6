/*
 * Bundles send and its eleven inputs into a plain callback, so callers need not pass the scope,
 * chat, text, attachment, reply and list state each time.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.Toaster
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.OutgoingFile

/**
 * Each call runs send again. Editing, draft and stashed share one type, so a swap in the argument
 * order would still compile.
 */
internal fun sendAction(
    scope: CoroutineScope,
    editing: MutableState<String>,
    chat: ChatThread,
    draft: MutableState<String>,
    stashed: MutableState<String>,
    toast: Toaster,
    tick: MutableIntState,
    files: MutableState<List<OutgoingFile>>,
    replyTo: MutableState<BubbleView?>,
    viewOnce: MutableState<Boolean>,
    list: LazyListState,
) = {
    send(scope, editing, chat, draft, stashed, toast, tick, files, replyTo, viewOnce, list)
}
