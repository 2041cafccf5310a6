/*
 * Holds a notification feed and its per-family counts, and publishes one derived view through a
 * StateFlow. Each mutation updates the private fields (family, cursor, items, hidden, counts) and
 * then calls publish, which rebuilds the whole view from them. load and loadMore page through the
 * feed with a cursor, and the counts are fetched alongside them. open, dismiss and the bulk
 * actions post to the server and then refresh the local rows. A dismiss only hides its row until a
 * delayed job confirms it, and undoDismiss can cancel that job before it fires.
 */
package net.zalledor.shared.notifications

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.WatchHandle
import net.zalledor.shared.auth.failureReference
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * The notification log: a filterable list of what the app told the user,
 * read from the `/notifications` resource.
 *
 * Pages are read via `GET /notifications` with a cursor (`next_cursor` →
 * `?cursor`). The only writes are mark-read, mark-all-read, dismiss and
 * dismiss-all. Dismiss is reversible until a 5-second undo window closes —
 * the row is hidden locally for those seconds and only the confirmed call
 * removes it from the loaded rows.
 *
 * A read failure is published into the view state. Per-family counts come
 * from `GET /notifications/families` and drive the bell text and family
 * chips; a fetch failure degrades the counts to zero but never takes the
 * list down with it.
 */
class NotificationLog(
    private val session: Session,
    private val s: Strings,
    private val scope: CoroutineScope,
) {
    /**
     * With this constructor, the jobs started by watch, select and dismiss, and the concurrent
     * counts fetch in load, all run on a MainScope created for this instance.
     */
    constructor(session: Session, s: Strings) : this(session, s, MainScope())

    /** The selected family filter; null means all families. */
    private var family: String? = null
    /**
     * The next_cursor from the last page read; null means there is no further page, so loadMore
     * does nothing and hasMore is false.
     */
    private var cursor: String? = null
    /**
     * The loaded rows in server order, including rows that are currently hidden; publish is what
     * filters the hidden ones out.
     */
    private var items: List<JsonObject> = emptyList()
    /**
     * The last fetched counts; zero values after a failed fetch.
     */
    private var counts: Counts = Counts()

    /** Ids dismissed in the UI whose confirmation hasn't landed: hidden for
     *  the undo window, dropped from the loaded rows once confirmed. */
    private val hidden = mutableSetOf<String>()

    /**
     * Every write replaces the whole view by copy, so fields a step doesn't set keep their
     * previous values.
     */
    private val _state = MutableStateFlow(NotificationsView())
    val state: StateFlow<NotificationsView> = _state.asStateFlow()

    /** True once a load has completed: a later load of the same family
     *  refreshes in place, the skeleton shows only on the first open or a
     *  filter switch. */
    private var loadedOnce = false

    /**
     * StateFlow replays its current value, so onChange receives the present view at once and then
     * every change, until the handle cancels the collecting job.
     */
    fun watch(onChange: (NotificationsView) -> Unit): WatchHandle {
        val job = scope.launch { state.collect { onChange(it) } }
        return WatchHandle { job.cancel() }
    }

    /** The bell's counts: `GET /notifications/families` and nothing else.
     *  Never surfaces a failure; a failed fetch resets the counts to zero. */
    suspend fun refreshCounts() { counts = fetchCounts(); publish() }

    /** Load the first page for `family` (null = all families). */
    suspend fun load(family: String? = this.family) {
        // Stored before the read, so a later loadMore, publish or chips call uses the new filter
        // even if this read fails.
        this.family = family
        val st = _state.value
        // For example, reloading "leave" after "leave" has loaded keeps loading false and
        // refreshes in place, while switching to "roster" sets loading true and shows the
        // skeleton.
        val fresh = loadedOnce && _state.value.family == family
        _state.value = st.copy(
            loading = !fresh, error = null, forbidden = false, errorRef = null, family = family,
        )
        try {
            // Counts and the page are independent reads: fetch them
            // concurrently and publish once both have landed.
            val cs = scope.launch { counts = fetchCounts() }
            // A null cursor requests the first page, and its rows replace items entirely rather
            // than being appended.
            val page = read(family, cursor = null)
            items = page.first
            cursor = page.second
            // Joined before publishing, so the chips and the bell reflect the counts fetched with
            // this page.
            cs.join()
            loadedOnce = true
            publish(loading = false)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled load is not shown as an error view.
            throw e
        } catch (t: Throwable) {
            // Only the error fields change here; the previously published groups stay on screen
            // underneath the error.
            _state.value = _state.value.copy(
                loading = false, error = failureLine(t), forbidden = t is Failure.Forbidden,
                errorRef = failureReference(t, s),
            )
        }
    }

    /** Filter chip: switch family and reload. */
    fun select(family: String?) {
        // Fire-and-forget: the caller does not wait for the load, and any failure reaches the
        // state, not the caller.
        selectJob?.cancel()
        selectJob = scope.launch { load(family) }
    }

    /** Append the next page; a failure keeps the loaded rows and flips
     *  `moreFailed` until the next successful append. */
    suspend fun loadMore() {
        val c = cursor ?: return
        try {
            val page = read(family, cursor = c)
            // Rows already loaded are skipped by id; with loaded ids a and b and a page of b and
            // c, only c is appended.
            val known = items.map { it.str("id") }.toSet()
            items = items + page.first.filter { it.str("id") !in known }
            cursor = page.second
            publish(moreFailed = false)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // The cursor is left unchanged, so a retry requests the same page again.
            publish(moreFailed = true)
        }
    }

    /**
     * A tap: mark read on the server, then return the open target through
     * [Links.target]. A mark-read failure never blocks navigation — the only
     * consequence is the row staying unread. An unknown id yields null.
     */
    suspend fun open(id: String, inManagerShell: Boolean = false): String? {
        // Only loaded rows can be opened; a hidden row still matches because hidden rows stay in
        // items.
        val row = items.firstOrNull { it.str("id") == id } ?: return null
        // The target is computed only when it is returned, and it reads the current principal at
        // that moment.
        fun target() = Links.target(
            row.str("deep_link"), inManagerShell,
            session.current.principal?.isManager == true,
        )
        // A row that is already read skips the POST and the count refresh.
        if ((row["read"] as? JsonPrimitive)?.booleanOrNull == true) return target()
        try {
            session.api.post("/notifications/$id/read")
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // The row stays unread locally because items is not touched on this path.
            return target()
        }
        // A failure in the local refresh after mark-read never blocks
        // navigation either.
        try {
            // Adding the pair to the map overrides any existing "read" key, giving a copy of the
            // row with read set to true.
            items = items.map {
                if (it.str("id") == id) JsonObject(it + ("read" to JsonPrimitive(true))) else it
            }
            counts = fetchCounts()
            publish()
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) { /* the row was marked read; the view updates on the next read */ }
        return target()
    }

    /**
     * Posts and then reloads the current family; a failed POST throws before the reload, so the
     * view is left unchanged.
     */
    @Throws(Failure::class, CancellationException::class)
    suspend fun markAllRead() {
        session.api.post("/notifications/read-all")
        load(family)
    }

    /**
     * Swipe-dismiss, reversible for [UNDO_SECONDS]. The row hides immediately;
     * only the confirmed POST removes it from the loaded rows (and recomputes
     * the counts) — a failed call reports through `onFailed` and the row returns.
     */
    fun dismiss(id: String, onFailed: (String) -> Unit) {
        // A second dismiss of a row already pending (a swipe box may ask twice) starts no second job.
        if (id in timers) return
        // Publishing right after hiding makes the row disappear at once, before any network call.
        hidden += id
        publish()
        // The job is kept by id so that undoDismiss can cancel it while it is still waiting out
        // the delay.
        timers[id] = scope.launch {
            delay(UNDO_SECONDS * 1_000L)
            // Removed before the POST, so once the window has closed, undoDismiss has no job left
            // to cancel.
            timers -= id
            try {
                session.api.post("/notifications/$id/dismiss")
                // The row leaves items only after the server confirms, and then it is also taken
                // out of hidden.
                items = items.filter { it.str("id") != id }
                hidden -= id
                counts = fetchCounts()
                publish()
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Unhiding makes the row reappear; onFailed receives the localized failure text.
                hidden -= id
                publish()
                onFailed(s[K.notifDismissFailed])
            }
        }
    }

    /** Undo inside the window: cancels the pending dismiss and shows the
     *  row again. */
    fun undoDismiss(id: String) {
        // Cancelling during the delay stops the job before the POST is sent; cancelling after the
        // window finds no entry to cancel.
        timers.remove(id)?.cancel()
        hidden -= id
        publish()
    }

    @Throws(Failure::class, CancellationException::class)
    suspend fun clearAll() {
        // Like markAllRead: a failed POST propagates, and a successful one reloads the first page
        // of the current family.
        session.api.post("/notifications/dismiss-all")
        load(family)
    }

    /** The quick-silence toggle: one PUT of a single per-type flag; a failure
     *  propagates so the caller can roll its optimistic toggle back. */
    @Throws(Failure::class, CancellationException::class)
    suspend fun setType(eventType: String, enabled: Boolean) {
        // For an event type e set on, the body sent is {"types":{"e":true}}; only that one flag is
        // included.
        session.api.put(
            "/accounts/me/notification-preferences",
            buildJsonObject {
                putJsonObject("types") { put(eventType, enabled) }
            },
        )
    }

    /** Localized event name for the silence toggle's label. */
    fun typeName(eventType: String): String = notificationTypeName(eventType, s)

    /** Localized text for a failure in log-owned state. */
    fun failureLine(e: Throwable): String = failureText(e, s)

    // ——— Internals ———

    private val timers = mutableMapOf<String, Job>()

    /** The load started by the most recent chip tap. */
    private var selectJob: Job? = null

    /** One page off `/notifications` and its next cursor. */
    private suspend fun read(family: String?, cursor: String?): Pair<List<JsonObject>, String?> {
        // Only non-null values become query parameters, so the first page of all families is
        // requested with no parameters.
        val parts = buildMap {
            if (family != null) put("family", family)
            if (cursor != null) put("cursor", cursor)
        }
        // A body that is not an object counts as an empty page with no cursor.
        val json = session.api.get("/notifications", parts) as? JsonObject ?: JsonObject(emptyMap())
        // Entries in data that are not objects are dropped.
        val rows = (json["data"] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
        val meta = json["meta"] as? JsonObject
        // A missing meta or next_cursor yields a null cursor, which ends the paging.
        val next = (meta?.get("next_cursor") as? JsonPrimitive)?.contentOrNull
        return rows to next
    }

    /** The counts fetch on its own: unlike the feed, a failure here yields
     *  zero counts rather than an error — a dead badge must not put the
     *  inbox into error. */
    private suspend fun fetchCounts(): Counts = try {
        // A body that is not an object also yields zero counts.
        Counts.of(session.api.get("/notifications/families") as? JsonObject)
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        Counts()
    }

    /**
     * The defaults reuse the current flags, so callers pass only the flag they change.
     */
    private fun publish(
        loading: Boolean = _state.value.loading,
        moreFailed: Boolean = _state.value.moreFailed,
    ) {
        // Dismissed rows awaiting confirmation are filtered out here, for both the groups and the
        // empty-text decision.
        val visible = items.filter { it.str("id") !in hidden }
        val rows = visible.map(::row)
        val st = _state.value
        _state.value = st.copy(
            loading = loading,
            moreFailed = moreFailed,
            chips = chips(),
            groups = group(rows, Clock.System.now()),
            empty = when {
                // Any visible row suppresses the empty text.
                rows.isNotEmpty() -> null
                cursor != null -> null
                // An empty page with a next cursor shows no empty state, so
                // "load more" stays reachable.
                family == null -> s[K.notificationsEmpty]
                else -> s[K.notifFamilyEmpty]
            },
            emptyIsGoodNews = family == null,
            // A failed feed never reports unread.
            anyUnread = if (st.error != null) false else rows.any { it.unread } || counts.unread > 0,
            // "Load more" holds whenever there is a next cursor.
            hasMore = cursor != null,
            unreadTotal = counts.unread,
            // The bell text follows the unread count, not the current page.
            bellLabel = if (counts.unread > 0) {
                // With three unread, the bell text is the notifBellUnread template filled with
                // count 3.
                s.fill(K.notifBellUnread, "count" to counts.unread)
            } else {
                // With no unread, the bell falls back to the plain title.
                s[K.notificationsTitle]
            },
        )
    }

    /**
     * The family chips: "All" first, then the families in [FAMILIES] order.
     * When per-family counts are loaded only families with rows (and the
     * selected one) stay; without counts every family is shown. Labels come
     * from the catalog.
     */
    private fun chips(): List<FamilyChip> {
        // The badge shows unread when it is above zero, otherwise total: (10, 3) gives 3 with
        // unread true, (10, 0) gives 10 with unread false, and null gives no badge.
        fun chip(key: String?, label: String, c: Pair<Int, Int>?) = FamilyChip(
            family = key, label = label,
            count = c?.let { if (it.second > 0) it.second else it.first },
            unread = c != null && c.second > 0,
        )
        // No family counts, whether after a failed fetch or an empty families list, means every
        // family chip is shown.
        val empty = counts.byFamily.isEmpty()
        // For example, with counts only for leave and the filter set to roster, the chips are All,
        // roster, leave, in FAMILIES order.
        return listOf(
            chip(null, s[K.notifFamilyAll],
                if (empty) null else counts.total to counts.unread),
        ) + FAMILIES
            .filter { empty || (counts.byFamily[it]?.first ?: 0) > 0 || family == it }
            .map { chip(it, notificationFamilyName(it, s), counts.byFamily[it]) }
    }

    /**
     * Buckets rows into Today / This week / Older by calendar days in
     * `zone`. Empty sections drop; a null `created_at` buckets as now.
     */
    internal fun group(rows: List<NotificationRow>, now: Instant, zone: TimeZone = TimeZone.currentSystemDefault()): List<NotificationGroup> {
        // Today's calendar date in the given zone is the reference for every bucket.
        val today = now.toLocalDateTime(zone).date
        val buckets = linkedMapOf(
            s[K.notifToday] to mutableListOf<NotificationRow>(),
            s[K.notifThisWeek] to mutableListOf(),
            s[K.notifOlder] to mutableListOf(),
        )
        for (r in rows) {
            // A row with no timestamp takes now, so it lands in Today.
            val date = (r.createdAt ?: now).toLocalDateTime(zone).date
            // Days from the row's date forward to today: 0 means Today, 2 means This week, 7 or
            // more means Older, and a future date is negative and goes to Today.
            val days = date.daysUntil(today)
            val key = when {
                days <= 0 -> s[K.notifToday]
                days < 7 -> s[K.notifThisWeek]
                else -> s[K.notifOlder]
            }
            // The key is always one of the three labels built above.
            buckets.getValue(key).add(r)
        }
        // The linked map keeps the order Today, This week, Older; empty buckets are dropped.
        return buckets.filterValues { it.isNotEmpty() }.map { NotificationGroup(it.key, it.value) }
    }

    /** Map a JSON row to its view; `title`/`body` come from
     *  [notificationText] and a row is unread unless `read` is true. */
    internal fun row(n: JsonObject): NotificationRow {
        val (title, body) = notificationText(n, s)
        // An unparseable timestamp becomes null, so the relative time shows now and the row groups
        // under Today.
        val createdAt = n.str("created_at")?.let { runCatching { Instant.parse(it) }.getOrNull() }
        // A row without an id gets an empty id.
        return NotificationRow(
            id = n.str("id").orEmpty(),
            title = title,
            body = body,
            at = Format.relativeTime(createdAt ?: Clock.System.now(), s),
            unread = (n["read"] as? JsonPrimitive)?.booleanOrNull != true,
            eventType = n.str("event_type").orEmpty(),
            // Only an explicit `silenceable: false` hides the toggle; an
            // absent field keeps the type silenceable.
            silenceable = (n["silenceable"] as? JsonPrimitive)?.booleanOrNull != false,
            deepLink = n.str("deep_link"),
            createdAt = createdAt,
        )
    }

    /**
     * Each byFamily pair is (total, unread), the same order as the All chip's pair.
     */
    private data class Counts(
        val total: Int = 0,
        val unread: Int = 0,
        val byFamily: Map<String, Pair<Int, Int>> = emptyMap(),
    ) {
        companion object {
            /** `{total, unread, families:[{family,total,unread}]}`. */
            fun of(json: JsonObject?): Counts {
                if (json == null) return Counts()
                // A missing or non-integer field reads as 0.
                fun n(o: JsonObject, k: String) = (o[k] as? JsonPrimitive)?.intOrNull ?: 0
                return Counts(
                    total = n(json, "total"),
                    unread = n(json, "unread"),
                    byFamily = (json["families"] as? JsonArray).orEmpty()
                        .filterIsInstance<JsonObject>()
                        .associate { it.str("family").orEmpty() to (n(it, "total") to n(it, "unread")) },
                )
            }
        }
    }

    /**
     * FAMILIES sets both the chip order and the full set of chips shown when no counts are loaded;
     * UNDO_SECONDS is turned into milliseconds for the dismiss delay.
     */
    companion object {
        /** The chip order of the family filter. */
        val FAMILIES: List<String> = listOf(
            "roster", "leave", "swaps", "coverage", "announcements", "account", "reminders",
        )

        /** The five-second undo window on a dismiss. */
        const val UNDO_SECONDS = 5
    }
}
