/*
 * Helpers for the inbox and chat view. Tolerant JsonObject accessors read fields that may be
 * missing or of the wrong type. Pure list functions order conversations, pick the bulk actions a
 * selection offers and the rows an action changes, and merge message pages. None of them keep
 * state: each takes lists and returns new ones.
 */
package net.zalledor.shared.messaging

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlin.time.Instant

val str: JsonObject.(String) -> String? = { k -> (this[k] as? JsonPrimitive)?.contentOrNull }
/**
 * A missing key, a non-primitive value or text that is not a boolean all read as false, not null.
 */
val bool: JsonObject.(String) -> Boolean = { k -> (this[k] as? JsonPrimitive)?.booleanOrNull == true }
val int: JsonObject.(String) -> Int? = { k -> (this[k] as? JsonPrimitive)?.intOrNull }
/**
 * Text that Instant.parse rejects yields null instead of throwing, the same as a missing key.
 */
val time: JsonObject.(String) -> Instant? = { k -> str(k)?.let { runCatching { Instant.parse(it) }.getOrNull() } }
/**
 * A missing or non-array value gives an empty list, and array items that are not objects are
 * dropped.
 */
val objects: JsonObject.(String) -> List<JsonObject> = { k -> (this[k] as? JsonArray).orEmpty().filterIsInstance<JsonObject>() }
val obj: JsonElement?.() -> JsonObject? = { this as? JsonObject }

/** Order the inbox for display: groups first in the order they arrived, then pinned chats
 *  by pinnedAt, then the rest by lastMessageAt, newest first. A missing time counts as the
 *  epoch; ties keep the order the rows arrived in. */
fun orderConversations(rows: List<Conversation>): List<Conversation> {
    // Arrival index per id, used below to break ties; if an id repeats, its later index wins.
    val arrived = rows.withIndex().associate { (i, c) -> c.id to i }
    val (groups, rest) = rows.partition { it.isGroup }
    val (pinned, unpinned) = rest.partition { it.pinned }
    // Groups are not sorted. Example: pinned A with no pinnedAt and B pinned at 10:00 give B then
    // A, since A counts as the epoch.
    return groups +
        pinned.sortedWith(compareByDescending<Conversation> { it.pinnedAt ?: Instant.fromEpochMilliseconds(0) }
            .thenBy { arrived[it.id] }) +
        unpinned.sortedWith(compareByDescending<Conversation> { it.lastMessageAt ?: Instant.fromEpochMilliseconds(0) }
            .thenBy { arrived[it.id] })
}

/** The conversations a bulk action will actually touch — every selected conversation the
 *  action can change. Selection can mix states (or mix group and private). */
fun rowsChangedBy(action: ChatAction, selected: List<Conversation>): List<Conversation> = when (action) {
    ChatAction.Pin -> selected.filter { !it.isGroup && !it.pinned }
    ChatAction.Unpin -> selected.filter { it.pinned }
    ChatAction.Mute -> selected
    ChatAction.Unmute -> selected.filter { it.muted }
    ChatAction.MarkUnread -> selected.filter { it.unreadCount == 0 }
    ChatAction.MarkRead -> selected.filter { it.unreadCount > 0 }
    ChatAction.Archive -> selected.filter { !it.isGroup && !it.archived }
    ChatAction.Unarchive -> selected.filter { it.archived }
}

/** The actions a selection should offer, derived from state. */
fun offeredActions(selected: List<Conversation>): List<ChatAction> {
    // An action is offered when at least one selected row would change. Pin and archive actions
    // look only at non-group rows, so an all-group selection never offers them. Example: one
    // private chat that is pinned, muted and has 3 unread gives Unpin, Unmute, MarkRead.
    if (selected.isEmpty()) return emptyList()
    val nonGroup = selected.filter { !it.isGroup }
    return buildList {
        if (nonGroup.any { !it.pinned }) add(ChatAction.Pin)
        if (nonGroup.any { it.pinned }) add(ChatAction.Unpin)
        if (selected.any { !it.muted }) add(ChatAction.Mute)
        if (selected.any { it.muted }) add(ChatAction.Unmute)
        if (selected.any { it.unreadCount == 0 }) add(ChatAction.MarkUnread)
        if (selected.any { it.unreadCount > 0 }) add(ChatAction.MarkRead)
        if (nonGroup.any { !it.archived }) add(ChatAction.Archive)
        if (nonGroup.any { it.archived }) add(ChatAction.Unarchive)
    }
}

/** Merge a freshly-arrived page into the loaded list, newest first (ties by id, descending).
 *
 *  While older pages remain unloaded, an incoming message not already held that is older
 *  than the oldest held one (`current.last().sentAt`) is skipped. */
fun mergeMessages(current: List<Message>, incoming: List<Message>, hasMoreOlder: Boolean): List<Message> {
    if (incoming.isEmpty()) return current
    // Keyed by id, so an incoming copy replaces the held one instead of adding a duplicate.
    val byId = LinkedHashMap<String, Message>()
    current.forEach { byId[it.id] = it }
    // current is newest first, so its last element is the oldest held.
    val oldestHeld = current.lastOrNull()?.sentAt
    for (m in incoming) {
        // Example: with the oldest held at 12:00 and hasMoreOlder true, a new id sent at 11:59 is
        // skipped because it belongs to an unloaded page. Ids already held are always updated.
        if (!byId.containsKey(m.id) && hasMoreOlder && oldestHeld != null && m.sentAt < oldestHeld) continue
        byId[m.id] = m
    }
    // Re-sorting is needed because added entries sit at the end of the map whatever their time.
    return byId.values.sortedWith(compareByDescending<Message> { it.sentAt }.thenByDescending { it.id })
}
