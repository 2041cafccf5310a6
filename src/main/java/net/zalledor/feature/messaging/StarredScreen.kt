/*
 * The starred messages of every chat (/messages/starred), newest star first, a page at a time
 * (loadStarredFirstPage, then appendStarredPage). Tapping one opens its chat at that message;
 * the star button takes it off the list at once and unstars it (unstarAndToast), the list coming
 * back from the server when that fails.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.HairLine
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LocalToast
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.NScreen
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.StarredItem

/** [open] goes to a route: a tapped star opens its chat, which then shows the message. */
@Composable
fun StarredScreen(m: Messaging, back: () -> Unit, open: (String) -> Unit) {
    // Coroutines for unstarring and for loading more pages run in this scope, so they are
    // cancelled when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // Raising this number reruns the effect keyed on it below and so reloads the first page; the
    // retry on a failure raises it, and unstarAndToast is handed it too, which per the file's
    // header brings the list back from the server when unstarring fails.
    val generation = remember { mutableIntStateOf(0) }
    // Both this flag and the paging cursor below are handed to loadStarredFirstPage and
    // appendStarredPage; the flag decides whether the load-more row is shown at the end of the
    // list.
    val more = remember { mutableStateOf(false) }
    val cursor = remember { mutableStateOf<String?>(null) }
    // Starts as Loading, so the skeleton shows until the first page arrives; afterwards it is
    // replaced by the load result, by a local removal on unstar, or by an appended page.
    val data = remember { mutableStateOf<Load<List<StarredItem>>>(Load.Loading) }
    // Keyed on the generation alone, so ordinary recompositions never refetch; the first
    // composition loads once and each increment loads again from the first page.
    LaunchedEffect(generation.intValue) {
        data.value = load(m) { loadStarredFirstPage(m, more, cursor) }
    }
    NScreen(m.line(K.chatStarredTitle), back, m.line(K.back)) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            // Binding the state to st lets the branches smart-cast it, and the unstar handler
            // below works from this st.value as it stood when the row was composed.
            when (val st = data.value) {
                Load.Loading -> Box(Modifier.padding(T.gutter)) { LoadingSkeleton(4, 64) }
                is Load.Failed -> Failed(st, m) { generation.intValue++ }
                is Load.Ready -> if (st.value.isEmpty()) {
                    EmptyState(m.line(K.chatStarredEmpty), m.line(K.chatStarredEmptyBody), icon = NIcons.star) {
                        Text(m.line(K.chatStarredHint), style = TypeScale.caption, color = Ink.quiet)
                    }
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Rows are keyed by message id so each row keeps its identity when one is
                        // removed; Compose throws if two items share a key, so the list must not
                        // hold one message twice.
                        items(st.value, key = { it.messageId }) { item ->
                            Row(
                                Modifier.fillMaxWidth()
                                    .clickable {
                                        // The jump is recorded before navigating, so the chat can
                                        // move to this message once it opens.
                                        m.requestJump(item.conversationId, item.messageId)
                                        open("/messages/${item.conversationId}")
                                    }
                                    .padding(start = T.s5, top = T.s2, bottom = T.s2),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Row {
                                        Text(item.title, style = TypeScale.label, color = Ink.primary, maxLines = 1, modifier = Modifier.weight(1f))
                                        LtrText(Format.stamp(item.sentAt, m.s), TypeScale.caption, Ink.quiet)
                                    }
                                    Text(item.sender, style = TypeScale.caption, color = Ink.accent)
                                    Text(item.excerpt, style = TypeScale.body, color = Ink.secondary, maxLines = 2)
                                }
                                // The row leaves the list at once, before the server answers; the
                                // minus operator drops only the first element equal to item.
                                IconButton(onClick = {
                                    data.value = Load.Ready(st.value - item)
                                    scope.launch { unstarAndToast(m, item, toaster, generation) }
                                }) { Icon(NIcons.star, m.line(K.chatUnstar), tint = Ink.accent) }
                            }
                            HairLine(T.s5)
                        }
                        // The extra row exists only while the paging state says another page is
                        // available.
                        if (more.value) {
                            item {
                                // The tap hands appendStarredPage the list as it stands at that
                                // moment, alongside the state it writes the grown list back into.
                                TextButton(
                                    onClick = { scope.launch { appendStarredPage(m, cursor, data.value, data, more, toaster) } },
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text(m.line(K.mediaLoadMore)) }
                            }
                        }
                    }
                }
            }
        }
    }
}
