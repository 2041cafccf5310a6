/*
 * Carries out a chat thread's message menu actions and draws the thread's top-bar icons.
 * threadScreenAct maps one MessageAction and a list of message keys onto state holders owned by
 * the caller: the selection, the draft, the reply target, the attachments and the keys that open
 * dialogs. Slower work runs in coroutines on the given scope, which show their result through the
 * toaster and then bump tick. The top-bar search and info icons are registered as coach targets
 * and are shown only while no message is selected.
 */
package net.zalledor.feature.messaging

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.BarIcon
import net.zalledor.design.NIcons
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.BubbleView
import net.zalledor.shared.messaging.ChatThread
import net.zalledor.shared.messaging.MessageAction
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.OutgoingFile
import net.zalledor.shared.messaging.forwardTooMany

// Выполняет действие меню над выбранными сообщениями ветки.
private fun threadScreenAct(
    cb: ClipboardManager, thread: ChatThread, m: Messaging, ask: (() -> Unit) -> Unit,
    scope: CoroutineScope, reactOpen: MutableState<Boolean>, replyTo: MutableState<BubbleView?>,
    selected: MutableState<List<String>>, toaster: Toaster, ctx: Context,
    pickFile: suspend (String, String) -> Uri?, draft: MutableState<String>,
    savedDraft: MutableState<String>, editing: MutableState<String?>,
    attachments: MutableState<List<OutgoingFile>>, tick: MutableIntState,
    forwardKeys: MutableState<List<String>?>, infoKey: MutableState<String?>,
    remindKey: MutableState<String?>, translateKey: MutableState<String?>,
    reportKey: MutableState<String?>, deleteKeys: MutableState<Pair<List<String>, Boolean>?>,
    action: MessageAction, keys: List<String>,
) {
    // This is null for zero keys and also for more than one key, so single-message actions do
    // nothing on a multi-selection. Info, Remind, Translate and Report store null in that case.
    val lastKey = keys.singleOrNull()
    when (action) {
        MessageAction.React -> reactOpen.value = true
        MessageAction.Reply -> if (lastKey != null) {
            thread.replyMediaIndex = null
            // If no row has this key, the reply target becomes null.
            replyTo.value = thread.rows().firstOrNull { it.key == lastKey }?.message
        }
        MessageAction.Copy -> {
            // The whole selection is copied as a single text before the selection is cleared.
            cb.setText(AnnotatedString(thread.copyText(keys)))
            selected.value = emptyList()
            say(toaster, m.line(K.chatTextCopied))
        }
        MessageAction.Save -> {
            selected.value = emptyList()
            // The save coroutine starts only if ask invokes the block it is given. The selection
            // has already been cleared either way.
            ask { scope.launch { ThreadMediaSaver(ctx, m, keys, pickFile, thread, toaster).run() } }
        }
        MessageAction.Edit -> if (lastKey != null) {
            savedDraft.value = draft.value
            editing.value = lastKey
            replyTo.value = null
            attachments.value = emptyList()
            draft.value = thread.bodyOf(lastKey)
        }
        MessageAction.Star, MessageAction.Unstar -> {
            selected.value = emptyList()
            val on = action == MessageAction.Star
            // Refreshing inside the coroutine means tick changes only after starAll has finished.
            scope.launch { say(toaster, thread.starAll(keys, on)); refresh(tick) }
        }
        MessageAction.Pin -> {
            selected.value = emptyList(); if (lastKey != null) pin(scope, thread, toaster, tick, lastKey, true)
        }
        MessageAction.Unpin -> {
            selected.value = emptyList(); if (lastKey != null) pin(scope, thread, toaster, tick, lastKey, false)
        }
        MessageAction.Forward -> {
            // Forwarding allows at most 20 messages: 20 passes, 21 only shows a toast and keeps
            // the selection.
            if (keys.size > 20) say(toaster, m.forwardTooMany())
            else {
                selected.value = emptyList()
                forwardKeys.value = keys
            }
        }
        MessageAction.Info -> infoKey.value = lastKey
        MessageAction.Remind -> {
            selected.value = emptyList(); remindKey.value = lastKey
        }
        MessageAction.CancelRemind -> {
            selected.value = emptyList()
            if (lastKey != null) scope.launch {
                say(toaster, thread.cancelReminder(lastKey))
                refresh(tick)
            }
        }
        MessageAction.Translate -> {
            selected.value = emptyList(); translateKey.value = lastKey
        }
        MessageAction.Report -> reportKey.value = lastKey
        MessageAction.Select -> selected.value = listOfNotNull(lastKey)
        // The flag is true when several keys are deleted or a selection exists. For example,
        // deleting one message with no selection gives (["k"], false).
        MessageAction.Delete -> deleteKeys.value = keys to (keys.size > 1 || selected.value.isNotEmpty())
    }
}

/** Поиск и инфо в верхней панели; при выделении сообщений скрыты. */
@Composable
private fun RowScope.threadScreenTopActions(
    runner: CoachRunner, selected: MutableState<List<String>>, m: Messaging,
    navigate: (String) -> Unit, threadId: String,
) {
    // While any message is selected, this row adds no icons at all.
    if (selected.value.isEmpty()) {
        Box(Modifier.coachTarget(runner.targets, "thread.search")) {
            // The route is built from threadId, for example "/messages/" + id + "/search".
            BarIcon(NIcons.Search, m.line(K.chatActionSearch)) { navigate("/messages/" + threadId + "/search") }
        }
        Box(Modifier.coachTarget(runner.targets, "thread.options")) {
            BarIcon(NIcons.Info, m.line(K.chatInfoOpen)) { navigate("/messages/" + threadId + "/info") }
        }
    }
}
