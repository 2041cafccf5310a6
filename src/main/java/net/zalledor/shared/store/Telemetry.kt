/*
 * Gathers scrubbed error reports and screen or feature events into two in-memory queues, and only
 * while the consent flag in AppPrefs is on. It posts them in batches through ApiClient after a
 * delay. The record and signal methods append to the queues and call schedule. schedule launches
 * one delayed coroutine, which runs flush. flush drains errors first and then events, and re-arms
 * the timer when it ends. attach must run before anything can be sent, because schedule and flush
 * do nothing without an API client. A fatal error is written to SecureStore by recordCrash and
 * loaded back into the error queue by init on the next launch. The companion object reduces routes
 * to slugs and redacts identifiers with an ordered list of regex rules.
 */
package net.zalledor.shared.store

import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure

/**
 * Privacy-first crash & feature telemetry. This client only ever captures and transmits when
 * the user has opted in. Turning the toggle off wipes everything queued and stops the flush
 * timer, and [flush] checks consent before it sends anything.
 *
 * What is collected (and nothing else):
 *   - an anonymous, device-random `install_id`, generated locally and never tied to an account;
 *   - client-side exception type, the first line of its message and a scrubbed stack, with
 *     the current screen;
 *   - a small set of named feature-use events;
 *   - the screens viewed (routed through [template] and [screenSlug], which keep only a
 *     ≤40-char `[a-z0-9_]` slug — never the raw route or its id).
 *
 * Consent is seeded from the server by [syncConsent] (`GET /accounts/me/telemetry-consent`).
 *
 * Call [recordError] on every error; [recordCrash] stores a fatal error so the NEXT launch
 * reports it.
 */
public class Telemetry @JvmOverloads constructor(
    private val store: SecureStore,
    private val prefs: AppPrefs,
    /** The client platform — sent with every batch. */
    private val platform: String,
    private val appVersion: String?,
    private val build: String?,
    osVersion: String?,
    private val flushEvery: Duration = 600.seconds,
    private val scope: CoroutineScope = MainScope(),
) {
    /**
     * Scrubbed and capped at 60 chars once, at construction, so every error batch reuses the same
     * value.
     */
    private val os: String = scrubText(osVersion, 60)

    /** Anonymous, mint-once-then-persist, device-random id (16 random bytes, hex). */
    public val installId: String = run {
        // Read back from the store on later launches. On first run each random byte becomes two
        // hex digits, for example 10 becomes "0a", which gives a 32-char id.
        store.read(INSTALL) ?: List(16) { Random.nextInt(256).toString(16).padStart(2, '0') }
            .joinToString("")
            .also { store.write(INSTALL, it) }
    }

    /**
     * Both queues are FIFO. Appends go to the tail, trimming and sending take from the head, so
     * the oldest items are dropped or sent first.
     */
    private val errors = ArrayDeque<JsonObject>()
    private val events = ArrayDeque<String>()
    private var lastScreen: String? = null
    private var timer: Job? = null
    private var api: ApiClient? = null
    /**
     * Set for the whole of a flush, so a second flush started while the first is suspended in a
     * post returns at once.
     */
    private var flushing = false

    /** Current consent — always read live so the toggle takes effect without re-wiring. */
    public val isEnabled: Boolean get() = prefs.telemetryOn

    /** Number of errors waiting to be sent. */
    public val queuedErrors: Int get() = errors.size

    /** Number of events waiting to be sent. */
    public val queuedEvents: Int get() = events.size

    /**
     * This block must stay below the queue declarations, because property initializers and init
     * blocks run in source order and it fills errors.
     */
    init {
        // A fatal error from the previous session, captured before the process died.
        store.read(CRASH)?.let { raw ->
            runCatching {
                // Anything that fails to parse is swallowed by runCatching, and elements that are
                // not objects are skipped.
                val arr = wireJson.parseToJsonElement(raw)
                (arr as JsonArray).forEach { (it as? JsonObject)?.let(errors::addLast) }
            }
            // The record is deleted even when parsing failed, so a corrupt entry is dropped rather
            // than retried on every launch.
            store.delete(CRASH)
        }
    }

    /** Wire the API client once the session exists; lets queued errors start draining. */
    public fun attach(api: ApiClient) {
        this.api = api
        // Errors restored from the last crash can start their timer here, provided consent is on.
        schedule()
    }

    /**
     * Writes the persisted flag that isEnabled reads live.
     */
    public fun setEnabled(on: Boolean) {
        prefs.telemetryOn = on
        if (!on) {
            // Opted out: drop the queue and stop the timer so nothing more leaves the device.
            errors.clear()
            events.clear()
            timer?.cancel()
            timer = null
        } else {
            // Re-enabling arms the timer only if something is already queued and an API client is
            // attached.
            schedule()
        }
    }

    /** Reconcile the local flag with the server, which holds the synced per-account consent.
     *  The server only overrides the local flag when its value is not the default.
     *  Best-effort: a failed fetch leaves the local flag as it is. */
    public suspend fun syncConsent() {
        val api = api ?: return
        try {
            val res = api.get("/accounts/me/telemetry-consent") as? JsonObject ?: return
            // Only a literal "false" in "default" lets the server decide. The flag is then on only
            // when "enabled" reads exactly "true", and any other value turns it off.
            if ((res["default"] as? JsonPrimitive)?.contentOrNull == "false") {
                setEnabled((res["enabled"] as? JsonPrimitive)?.contentOrNull == "true")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the catch-all below does not swallow coroutine
            // cancellation.
            throw e
        } catch (_: Throwable) {
            // unreachable/offline → keep the local flag
        }
    }

    // ── Signals ───────────────────────────────────────────────────────────────

    /** A named feature-use event. Ignored if consent is off or the name isn't supported. */
    public fun feature(slug: String) {
        // Names outside FEATURES are dropped silently.
        if (slug in FEATURES) event(slug)
    }

    /** Record the current screen. [path] is reduced to its route template and then to a slug;
     *  a repeat of the last recorded screen is ignored. */
    public fun screen(path: String) {
        // For example "/swap/ab12/info?x=1" becomes "/swap/:id/info" and then
        // "screen_swap_id_info".
        val name = screenSlug(template(path))
        // The check compares slugs, so "/swap/1" followed by "/swap/2" both give "screen_swap_id",
        // and the second is ignored.
        if (name == lastScreen) return
        // Updated even when consent is off, because errorOf reads it as the error's route.
        lastScreen = name
        event(name)
    }

    /** Capture a handled error. Ignored if telemetry is off. MUST never throw into the
     *  caller, so the whole body is guarded. */
    public fun recordError(type: String, message: String, stack: String) {
        runCatching {
            // This return leaves recordError itself, since runCatching is inline.
            if (!isEnabled) return
            errors.addLast(errorOf(type, message, stack))
            // When a 51st error arrives, the oldest one is dropped.
            while (errors.size > MAX_ERRORS_QUEUED) errors.removeFirst()
            schedule()
        }
    }

    /** Persist an uncaught fatal so the next launch reports it. Best-effort —
     *  never throws into the dying handler. */
    public fun recordCrash(type: String, message: String, stack: String) {
        runCatching {
            if (!isEnabled) return
            errors.addLast(errorOf(type, message, stack))
            // Everything queued is persisted, including earlier handled errors, capped to the
            // newest 50, because the in-memory queue is lost when the process dies. No timer is
            // armed here.
            val kept = errors.toList().takeLast(MAX_ERRORS_QUEUED)
            store.write(CRASH, JsonArray(kept).toString())
        }
    }

    /** Convenience for caught exceptions. */
    public fun recordError(e: Throwable) {
        // Anonymous classes have no simpleName, and a null message falls back to toString.
        recordError(e::class.simpleName ?: "Throwable", e.message ?: e.toString(), e.stackTraceToString())
    }

    /** Drain both queues to the backend. */
    public suspend fun flush() {
        // Without an attached client the queues stay untouched.
        val api = api ?: return
        // Skip when opted out or when a flush is already running.
        if (!isEnabled || flushing) return
        flushing = true
        try {
            while (errors.isNotEmpty()) {
                // take copies the head without removing it. Items are removed only after the post
                // returns, so a failed post leaves that chunk at the head for the next try. For
                // example, 45 errors are sent as 20, 20 and 5.
                val chunk = errors.take(MAX_ERRORS_PER_BATCH)
                val body = buildJsonObject {
                    envelope(this)
                    put("build", build)
                    put("os_version", os)
                    put("errors", JsonArray(chunk))
                }
                // A throw here skips the removal below. Chunks already posted stay removed.
                api.post("/telemetry/errors", body)
                // Each sent item is removed by identity, since errors recorded during the post may
                // already have trimmed the head.
                chunk.forEach { sent ->
                    val i = errors.indexOfFirst { it === sent }
                    if (i >= 0) errors.removeAt(i)
                }
            }
            // Events are sent only once the error queue is empty.
            while (events.isNotEmpty()) {
                val chunk = events.take(MAX_EVENTS_PER_BATCH)
                val body = buildJsonObject {
                    envelope(this)
                    put("events", JsonArray(chunk.map { name -> buildJsonObject { put("name", name) } }))
                }
                api.post("/telemetry/events", body)
                repeat(chunk.size) { events.removeFirst() }
            }
        } catch (e: CancellationException) {
            // Cancellation is passed on unchanged.
            throw e
        } catch (_: Failure.Forbidden) {
            // The server refuses telemetry for this account: mirror the opt-out locally so the
            // flag and the server can't drift apart.
            setEnabled(false)
        } catch (_: Throwable) {
            // offline / server error — keep the queue for the next flush
        } finally {
            // The flag is cleared before schedule runs, so the re-armed timer's flush is not
            // blocked by it.
            flushing = false
            // After full success the queues are empty and schedule does nothing. After a failure
            // this re-arms the timer, so sending is retried every flushEvery.
            schedule()
        }
    }

    /**
     * Shared by both batch kinds. A null appVersion is written as JSON null.
     */
    private fun envelope(b: JsonObjectBuilder) {
        b.put("install_id", installId)
        b.put("platform", platform)
        b.put("app_version", appVersion)
    }

    /**
     * Every text field is scrubbed before it is stored in the queue, not at send time, so nothing
     * unscrubbed is ever held or persisted.
     */
    private fun errorOf(type: String, message: String, stack: String): JsonObject {
        return buildJsonObject {
            put("error_type", scrubText(type, 200))
            // Keep ONLY the first line of the message: a multi-line message can carry data
            // the scrubbing rules don't catch.
            put("message", scrubText(message.lineSequence().firstOrNull() ?: "", 300))
            // One frame per line, scrubbed, blank lines dropped, capped to keep it small.
            put(
                "stack",
                scrubText(
                    stack.lineSequence().filter { it.isNotBlank() }.take(30).joinToString("\n"),
                    8000,
                ),
            )
            // Holds the last screen slug, or null if no screen has been recorded yet.
            put("route", lastScreen)
        }
    }

    /**
     * The queue is capped at 500 by dropping the oldest names.
     */
    private fun event(name: String) {
        if (!isEnabled) return
        events.addLast(name)
        while (events.size > MAX_EVENTS_QUEUED) events.removeFirst()
        schedule()
    }

    /**
     * Arms at most one timer at a time, and only when a client is attached, consent is on and
     * something is queued.
     */
    private fun schedule() {
        if (api == null || !isEnabled) return
        if (timer?.isActive == true) return
        if (errors.isEmpty() && events.isEmpty()) return
        timer = scope.launch {
            delay(flushEvery)
            // The field is cleared before flush runs so that flush's final schedule call can
            // launch the next timer instead of seeing this one as still active.
            timer = null
            flush()
        }
    }

    /**
     * Shared helpers that need no instance, so callers can template and scrub without a tracker.
     */
    public companion object {
        /** The live tracker, set by the host once it exists. Null before then; callers must
         *  treat it as optional and never let telemetry break the app. */
        public var current: Telemetry? = null

        // Keys inside the app's own encrypted SecureStore.
        private const val INSTALL = "telemetry.install_id"
        /**
         * Holds a JSON array of error objects until the next launch's init reads and deletes it.
         */
        private const val CRASH = "telemetry.crash"

        /** The supported named feature events. */
        public val FEATURES: Set<String> = setOf(
            "message_sent",
            "leave_submitted",
            "swap_requested",
            "availability_saved",
            "announcement_sent",
            "data_export_requested",
        )

        /** Resource routes whose trailing segment is a database id that must never leave the
         *  device; an optional known sub-path may follow the id. */
        private val ID_ROUTES = Regex(
            "^/(admin/hospitals|admin/support|m/employee|m/schedule|messages|offer|" +
                "schedule/shift|support/tickets|swap/status|swap)" +
                "/([^/]+)(/manage|/versions|/info|/search)?$",
        )

        /** A module route reduced to its template: the query string is dropped and dynamic
         *  path ids collapse to ":id" so they never enter the stored screen name. */
        public fun template(path: String): String {
            // Only the path part is kept, for example "/messages/42?x=1" becomes "/messages/42".
            val p = path.substringBefore('?')
            // Checked before ID_ROUTES, which would otherwise turn "starred" into ":id".
            if (p == "/messages/starred") return p
            if (p.startsWith("/legal/")) {
                // "/legal/terms" becomes "/legal/:page". Deeper paths such as "/legal/a/b" are
                // returned as they are.
                return if (p.count { it == '/' } == 2) "/legal/:page" else p
            }
            // "/m/request/leave/42" becomes "/m/request/:kind/:id".
            if (Regex("^/m/request/[^/]+/[^/]+$").matches(p)) return "/m/request/:kind/:id"
            // The captured sub-path is kept, so "/support/tickets/9/info" becomes
            // "/support/tickets/:id/info". Routes that match no pattern come back unchanged.
            return ID_ROUTES.matchEntire(p)?.let { "/${it.groupValues[1]}/:id${it.groupValues[3]}" } ?: p
        }

        /** A route template as a `screen_` slug of at most 40 `[a-z0-9_]` chars. */
        public fun screenSlug(template: String): String {
            // Each run of characters other than letters and digits becomes one underscore, and
            // edge underscores are trimmed. "/" becomes "" and then "root".
            val slug = template
                .lowercase()
                .replace(Regex("[^a-z0-9]+"), "_")
                .trim('_')
                .ifEmpty { "root" }
            // The prefix is counted in the 40-char cap, which leaves 33 chars for the slug itself.
            return ("screen_$slug").take(40)
        }

        private val wireJson = Json { ignoreUnknownKeys = true }

        /** Scrub identifiers (tokens, emails, phone numbers, long ids) out of a free-text field
         *  BEFORE it leaves the device. The input is capped at 20000 chars and NULs are dropped;
         *  the result is TRUNCATED to [limit]. */
        public fun scrubText(text: String?, limit: Int): String {
            // A null text yields an empty string, which errorOf and the os field store as is.
            if (text == null) return ""
            // The input is capped before the regexes run, which bounds the work they do.
            var s = text.take(20000).replace("\u0000", "")
            // Rules run in list order, each on the output of the one before. Emails and phone
            // numbers are therefore replaced before the generic digit and token rules see them.
            for ((pattern, replacement) in RULES) {
                // The lambda's return value is used literally. Only the query-param rule puts its
                // captured prefix back, so "?token=abc&x=1" becomes "?token=[redacted]&x=1".
                s = pattern.replace(s) { m ->
                    if ("\$1" in replacement) m.groupValues[1] + REDACTED else replacement
                }
            }
            // The cut comes after redaction, so it can split a marker but cannot expose text the
            // rules removed.
            return s.take(limit)
        }

        // A replacement containing "$1" keeps the matched separator group in front of the
        // redaction marker; every other replacement is used literally.
        private val RULES: List<Pair<Regex, String>> = listOf(
            // 1. JWT / Bearer tokens
            Regex("eyJ[\\w-]{5,2000}\\.[\\w-]{5,2000}\\.[\\w-]{0,2000}") to REDACTED,
            Regex("\\bbearer\\s{1,8}[\\w.~+/=-]{8,2000}", RegexOption.IGNORE_CASE) to "Bearer $REDACTED",
            // 2. token-shaped query params
            Regex(
                "([?&](?:t|e|token|access_token|refresh_token|code|key|sig|signature)=)[^&\\s)\"']{1,2000}",
                RegexOption.IGNORE_CASE,
            ) to "\$1$REDACTED",
            // 3. email addresses
            Regex("[\\w.+-]{1,64}@[\\w-]{1,63}(?:\\.[\\w-]{1,63}){1,8}") to REDACTED,
            // 4. phone numbers
            Regex("(?<![\\w.])\\+?[\\d٠-٩۰-۹][\\d٠-٩۰-۹\\s().-]{6,40}[\\d٠-٩۰-۹](?!\\w)") to REDACTED,
            // 5. long numeric IDs — Western AND Arabic-Indic digits
            Regex("[\\d٠-٩۰-۹]{6,}") to REDACTED,
            // 6. long bare tokens
            Regex("[A-Za-z0-9_-]{32,}") to REDACTED,
        )

        /**
         * const, so it is inlined into RULES even though it is declared below them.
         */
        private const val REDACTED = "[redacted]"
        /**
         * Public batch sizes used by flush. One post carries at most 20 errors or 100 events.
         */
        public const val MAX_ERRORS_PER_BATCH: Int = 20
        public const val MAX_EVENTS_PER_BATCH: Int = 100
        // Keep the in-memory queues bounded.
        private const val MAX_ERRORS_QUEUED = 50
        /**
         * Beyond these caps the oldest entries are discarded without being sent.
         */
        private const val MAX_EVENTS_QUEUED = 500
    }
}
