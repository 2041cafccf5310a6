/*
 * Search inside one conversation (/messages/{id}/search). The query runs when it is sent from the
 * keyboard or the search icon; the hits come newest first, a page at a time (chatSearchRequest,
 * then appendChatSearchHits for more). Tapping a hit asks the thread to jump to that message and
 * goes back to it.
 */
package net.zalledor.feature.messaging

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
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
import net.zalledor.shared.messaging.SearchHit

/** [back] returns to the thread, which then shows the tapped hit. */
@Composable
fun ChatSearchScreen(m: Messaging, conversationId: String, back: () -> Unit) {
    // The scope is tied to this screen's place in the composition, so a search or page load still
    // running when the screen leaves is cancelled with it.
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // The query, the more flag and the cursor are kept as state holders rather than plain values
    // because the same holders are handed to chatSearchRequest and appendChatSearchHits.
    val query = remember { mutableStateOf("") }
    val more = remember { mutableStateOf(false) }
    val cursor = remember { mutableStateOf<String?>(null) }
    // This starts as an empty Ready list, not Loading, but nothing reads it until asked is true,
    // so the prompt shows first.
    val hits = remember { mutableStateOf<Load<List<SearchHit>>>(Load.Ready(emptyList())) }
    // This separates "no search run yet", which shows the prompt, from "a search ran and found
    // nothing", which shows the no-results state.
    var asked by remember { mutableStateOf(false) }
    // This is true while a further page is being fetched, and it disables the load-more button so
    // a second tap cannot start another append with the same cursor.
    var paging by remember { mutableStateOf(false) }

    // A blank query such as "   " returns at once and changes nothing. Otherwise hits goes to
    // Loading before the launch, so the skeleton replaces any earlier hits straight away.
    fun search() {
        if (query.value.isBlank()) return
        asked = true
        hits.value = Load.Loading
        scope.launch { hits.value = load(m) { chatSearchRequest(m, conversationId, query, more, cursor) } }
    }

    NScreen(m.line(K.chatSearchPromptTitle), back, m.line(K.back), keyboard = true) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = T.s5, vertical = T.s2),
                placeholder = { Text(m.line(K.chatSearchHint)) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { search() }),
                trailingIcon = {
                    Row {
                        // The clear button shows only when there is text. Clearing also resets
                        // asked, so the prompt covers the old hits until the next search replaces
                        // them with Loading.
                        if (query.value.isNotEmpty()) {
                            IconButton(onClick = { query.value = ""; asked = false }) { Icon(NIcons.close, m.line(K.chatSearchClear)) }
                        }
                        IconButton(onClick = { search() }) { Icon(NIcons.search, m.line(K.chatActionSearch)) }
                    }
                },
            )
            if (!asked) {
                EmptyState(m.line(K.chatSearchPromptTitle), m.line(K.chatSearchPromptBody), icon = NIcons.search)
            } else when (val st = hits.value) {
                // A failed search retries through search(), so it uses whatever the field holds at
                // that moment, not necessarily the query that failed.
                Load.Loading -> Box(Modifier.padding(T.gutter)) { LoadingSkeleton(4, 56) }
                is Load.Failed -> Failed(st, m) { search() }
                is Load.Ready -> if (st.value.isEmpty()) {
                    EmptyState(m.line(K.chatSearchNoResults), icon = NIcons.search)
                } else {
                    LazyColumn(Modifier.fillMaxSize()) {
                        // Each row is keyed by messageId, so ids must stay unique across the pages
                        // appended to this list, since the lazy list rejects duplicate keys.
                        items(st.value, key = { it.messageId }) { hit ->
                            Column(
                                Modifier.fillMaxWidth().heightIn(min = T.tapMin)
                                    .clickable {
                                        // The jump is requested before back() so that the request
                                        // is already in place when the thread is shown again.
                                        m.requestJump(conversationId, hit.messageId)
                                        back()
                                    }
                                    .padding(horizontal = T.s5, vertical = T.s2),
                            ) {
                                Row {
                                    Text(hit.sender, style = TypeScale.label, color = Ink.accent, modifier = Modifier.weight(1f))
                                    LtrText(Format.stamp(hit.sentAt, m.s), TypeScale.caption, Ink.quiet)
                                }
                                Text(hit.body, style = TypeScale.body, color = Ink.primary, maxLines = 3)
                            }
                            HairLine(T.s5)
                        }
                        // The load-more row stays only while more is true. Both helpers are given
                        // the more holder, so whether another page is offered depends on what they
                        // set.
                        if (more.value) {
                            item {
                                TextButton(
                                    onClick = {
                                        paging = true
                                        scope.launch {
                                            // The helper gets st, the Ready value read in this
                                            // composition, along with the hits holder. paging goes
                                            // back to false only after the helper returns, which
                                            // re-enables the button.
                                            appendChatSearchHits(m, conversationId, query, cursor, st, hits, more, toaster)
                                            paging = false
                                        }
                                    },
                                    enabled = !paging,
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
