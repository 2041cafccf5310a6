/*
 * Reads and writes account preferences through session.api and turns the JSON replies into view
 * models with localized labels and toasts. Reads go straight through notifPrefs, privacyOf or
 * exportsOf and let errors escape to the caller. Writes catch errors and return either the fresh
 * state with a success text or null with failureText, as a Pair or an Answer.
 * CancellationException is always rethrown first, so coroutine cancellation is never turned into a
 * toast. The export rate limit and retry times are measured against the injected clock.
 */
package net.zalledor.shared.profile

import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.notifications.notificationFamilyName
import net.zalledor.shared.notifications.notificationTypeName
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.requests.Tone
import net.zalledor.shared.requests.bool
import net.zalledor.shared.requests.str
import net.zalledor.shared.store.Telemetry

/**
 * Profile preferences: the notification family×type grid, quiet hours and the push master
 * switch, privacy visibility toggles, the telemetry opt-in, and data export with its rate
 * limit. Time-dependent export math uses the injectable [clock].
 */
class Preferences(
    private val session: Session,
    private val s: Strings,
    private val clock: () -> Instant,
) {
    /**
     * Uses the system clock, while the primary constructor lets callers supply a fixed time for
     * the export limit math.
     */
    constructor(session: Session, s: Strings) : this(session, s, { Clock.System.now() })

    // ---- notification preferences ----

    suspend fun notifications(): NotifPrefs = notifPrefs(session.api.get(NOTIF) as JsonObject)

    /**
     * Missing booleans count as on, since only an explicit false disables push, a type or its
     * silenceability. Quiet times keep their first five characters, so "22:00:00" becomes "22:00".
     * Array entries that are not objects are dropped, and a missing family or event key becomes an
     * empty string.
     */
    internal fun notifPrefs(d: JsonObject): NotifPrefs {
        val qh = d["quiet_hours"] as? JsonObject
        return NotifPrefs(
            pushEnabled = bool(d, "push_enabled") != false,
            quietStart = qh?.let { str(it, "start") }?.take(5),
            quietEnd = qh?.let { str(it, "end") }?.take(5),
            families = (d["families"] as? JsonArray).orEmpty().mapNotNull { f ->
                val family = f as? JsonObject ?: return@mapNotNull null
                val key = str(family, "family") ?: ""
                NotifFamily(
                    key, notificationFamilyName(key, s),
                    (family["types"] as? JsonArray).orEmpty().mapNotNull { t ->
                        val type = t as? JsonObject ?: return@mapNotNull null
                        val ev = str(type, "event_type") ?: ""
                        NotifType(ev, notificationTypeName(ev, s),
                            bool(type, "silenceable") != false, bool(type, "enabled") != false)
                    },
                )
            },
        )
    }

    /** Master push toggle. */
    suspend fun setPushEnabled(on: Boolean): Pair<NotifPrefs?, String> =
        notifWrite(buildJsonObject { put("push_enabled", on) })

    /** Sets the quiet-hours window; a window whose start equals its end is refused. */
    suspend fun setQuietHours(start: String, end: String): Pair<NotifPrefs?, String> {
        // The check runs before any request, so an equal pair such as "22:00" and "22:00" returns
        // null prefs without calling the server.
        if (start == end) return null to s.get(K.notifQuietSame)
        return notifWrite(buildJsonObject { putJsonObject("quiet_hours") { put("start", start); put("end", end) } })
    }

    /**
     * An explicit JSON null, rather than an omitted key, is what this write sends to clear the
     * window.
     */
    suspend fun clearQuietHours(): Pair<NotifPrefs?, String> =
        notifWrite(buildJsonObject { put("quiet_hours", JsonNull) })

    /** Toggles one notification type. */
    suspend fun setType(eventType: String, on: Boolean): Pair<NotifPrefs?, String> =
        notifWrite(buildJsonObject { putJsonObject("types") { put(eventType, on) } })

    /**
     * All notification writes share this path: the PUT reply is parsed as the full preference set,
     * so callers get the server's state back. A reply that is not a JsonObject fails the cast and
     * is reported through failureText like any other error.
     */
    private suspend fun notifWrite(body: JsonElement): Pair<NotifPrefs?, String> =
        try {
            notifPrefs(session.api.put(NOTIF, body) as JsonObject) to s.get(K.notifSettingsSaved)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null to failureText(e, s)
        }

    /**
     * This one-argument function is a separate overload; a zero-argument clock() call elsewhere
     * resolves to the injected time property.
     */
    fun clock(hhmm: String): String = Format.clockLabel(hhmm, s)

    // ---- privacy ----

    suspend fun privacy(): PrivacyView = privacyOf(session.api.get("/accounts/me/privacy") as JsonObject)

    private fun privacyOf(d: JsonObject) = PrivacyView(
        showOnline = bool(d, "show_online") != false,
        showLastSeen = bool(d, "show_last_seen") != false,
    )

    /** Sends only the given fields; the toast describes the online change if any, else the last-seen one. */
    suspend fun setPrivacy(online: Boolean?, lastSeen: Boolean?): Pair<PrivacyView?, String> =
        try {
            // Only non-null arguments become fields, so setPrivacy(null, true) sends just
            // show_last_seen, and two nulls send an empty object.
            val body = buildJsonObject {
                online?.let { put("show_online", it) }
                lastSeen?.let { put("show_last_seen", it) }
            }
            val d = session.api.put("/accounts/me/privacy", body) as JsonObject
            // The online change decides the toast whenever it is given, and last-seen is used only
            // when online is null. With both null, the else branch picks the last-seen-hidden
            // text.
            privacyOf(d) to s.get(
                when {
                    online == true -> K.privacyOnlineShownToast
                    online == false -> K.privacyOnlineHiddenToast
                    lastSeen == true -> K.privacyLastSeenShownToast
                    else -> K.privacyLastSeenHiddenToast
                },
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null to failureText(e, s)
        }

    // ---- telemetry consent ----

    /** `null` while the server still reports the default (undecided) state. */
    suspend fun telemetryConsent(): Boolean? {
        val d = session.api.get("/accounts/me/telemetry-consent") as JsonObject
        // An explicit default of false means the user has decided, and only enabled == true then
        // counts as consent. A true or missing default yields null.
        return if (bool(d, "default") == false) bool(d, "enabled") == true else null
    }

    suspend fun setTelemetry(on: Boolean): Answer = try {
        // The reply body is ignored, so success is judged only by the call not throwing.
        session.api.put("/accounts/me/telemetry-consent", buildJsonObject { put("enabled", on) })
        Answer(true, s.get(if (on) K.telemetryOnToast else K.telemetryOffToast))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Answer(false, failureText(e, s))
    }

    // ---- data export ----

    suspend fun exports(): ExportsView = exportsOf((session.api.get("/accounts/me/exports") as JsonArray).mapNotNull { it as? JsonObject })

    /** Rate limit: once three non-failed requests fall within 24 h, requests reopen 24 h after the third most recent. */
    internal fun exportsOf(items: List<JsonObject>): ExportsView {
        // Either pending state blocks a new request, whatever the rate limit says.
        val building = items.any { str(it, "state") == "QUEUED" || str(it, "state") == "BUILDING" }
        val now = clock()
        val requested = items
            .filter { str(it, "state") != "FAILED" } // a failed build doesn't count against the limit
            .mapNotNull { r -> str(r, "requested_at")?.let { runCatching { Instant.parse(it) }.getOrNull() } }
            .filter { it > now.minus(24.hours) }
            .sorted()
        // Timestamps that fail to parse are dropped before counting. Example: non-failed requests
        // at now-20h, now-10h and now-2h sort to index 0 = now-20h, so limitedUntil = now+4h. With
        // four in the window, index size-3 still picks the third most recent.
        val limitedUntil = if (requested.size >= DAILY_LIMIT) requested[requested.size - DAILY_LIMIT].plus(24.hours) else null
        val rows = items.map { r ->
            val state = str(r, "state")
            // A missing or unrecognised state is shown as queued.
            val (status, tone) = when (state) {
                "BUILDING" -> s.get(K.exportStateBuilding) to Tone.Info
                "EXPIRED" -> s.get(K.exportStateExpired) to Tone.Neutral
                "READY" -> s.get(K.exportStateReady) to Tone.Good
                "FAILED" -> s.get(K.exportStateFailed) to Tone.Bad
                else -> s.get(K.exportStateQueued) to Tone.Info
            }
            // The expiry label is built only for downloadable rows, so an expires_at on any other
            // row is not shown.
            val downloadable = bool(r, "downloadable") == true
            ExportRow(
                id = str(r, "id") ?: "",
                state = status,
                tone = tone,
                requested = str(r, "requested_at")?.let { runCatching { Instant.parse(it) }.getOrNull() }
                    ?.let { s.fill(K.exportRequestedOn, "when" to Format.stamp(it, s)) },
                until = if (!downloadable) null
                else str(r, "expires_at")?.let { s.fill(K.exportReadyUntil, "when" to Format.dateIso(it, s)) },
                downloadable = downloadable,
            )
        }
        // The limit notice wins over the building notice. Otherwise an export in progress reuses
        // the requested toast as a standing notice.
        val limitNotice = limitedUntil?.let { s.fill(K.exportLimitReached, "when" to Format.stamp(it, s)) }
            ?: if (building) s.get(K.exportRequestedToast) else null
        return ExportsView(rows, canAsk = !building && limitedUntil == null, building, limitNotice)
    }

    suspend fun requestExport(): Answer = try {
        session.api.post("/accounts/me/exports")
        Telemetry.current?.feature("data_export_requested")
        Answer(true, s.get(K.exportRequestedToast))
    } catch (e: CancellationException) {
        throw e
    } catch (e: Failure.RateLimited) {
        // The server's retryAfter sets the reopening time when present. Otherwise it is 24 hours
        // from the injected clock.
        val recovers = clock().plus(e.retryAfter ?: 24.hours)
        Answer(false, s.fill(K.exportLimitReached, "when" to Format.stamp(recovers, s)))
    } catch (e: Throwable) {
        Answer(false, failureText(e, s))
    }

    /** Fetches the export's download URL, then its bytes through the API client. */
    suspend fun download(id: String): ByteArray {
        // The first "/api/v1" in the returned URL is removed before the bytes are fetched through
        // the same client. A missing url becomes an empty string and goes to getBytes unchanged.
        val d = session.api.get("/accounts/me/exports/$id/download-url") as JsonObject
        val url = str(d, "url") ?: ""
        return session.api.getBytes(url.replaceFirst("/api/v1", ""))
    }

    /**
     * Failure.NotFound is checked before the general Failure branch, so it gets the generic
     * save-failed text instead of failureText. Errors that are not Failures get that same text.
     */
    fun downloadFailed(e: Throwable): String = when (e) {
        is Failure.NotFound -> s.get(K.exportSaveFailed)
        is Failure -> failureText(e, s)
        else -> s.get(K.exportSaveFailed)
    }

    companion object {
        /**
         * The same path serves the preference read and every notification write.
         */
        private const val NOTIF = "/accounts/me/notification-preferences"
        const val QUIET_START = "22:00"
        const val QUIET_END = "06:00"
        const val EXPORT_FILE = "zalledor-my-data.zip"
        const val DAILY_LIMIT = 3
    }
}
