/*
 * Gates the in-app review prompt: appOpened counts distinct local calendar days and, once enough
 * are stored, calls ask, which applies the local time checks before posting to the server.
 * Persisted state lives in the SecureStore as decimal epoch-millisecond strings plus a
 * comma-joined day list. The error time is a companion field shared by every instance. Only an
 * explicit server approval writes the last-asked time, so the cooldown counts from an approved
 * prompt.
 */
package net.zalledor.shared.store

import java.util.concurrent.CancellationException

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import kotlin.time.Clock
import kotlin.time.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import net.zalledor.shared.auth.Session

/**
 * Decides when to show the in-app review prompt. Local preconditions run
 * first (a three-day warm-up, a 120-day cooldown since the last ask, and a
 * ten-minute backoff after the last recorded error); then the server's
 * eligibility answer decides. Any failure returns false.
 *
 * - [ask] — called by the product surface at a positive moment.
 * - [appOpened] — call once per activation; from the 7th distinct active day
 *   on it hands over to [ask].
 */
class ReviewPrompt @JvmOverloads constructor(
    private val session: Session,
    private val store: SecureStore,
    private val platform: String,
    private val version: String?,
    private val clock: () -> Instant = { Clock.System.now() },
) {
    companion object {
        private const val FIRST = "review_prompt.first_seen"
        private const val LAST = "review_prompt.last_asked"
        private const val DAYS = "review_prompt.days"

        private const val ACTIVE_DAYS = 7
        /**
         * Cap on stored days: the oldest entries drop off, so the list never exceeds 30, and every
         * new day after the seventh still calls ask.
         */
        private const val DAYS_KEPT = 30

        /** Process-wide time of the last eligibility error; [ask] backs off
         * for ten minutes after it. */
        var lastErrorAt: Instant? = null
    }

    /**
     * Record one 'app became active' (once per activation) and begin the
     * activity window on first launch. Returns false if today was already
     * recorded or fewer than 7 distinct days are stored; otherwise returns
     * the result of [ask].
     */
    suspend fun appOpened(): Boolean {
        val now = clock()
        if (store.read(FIRST) == null) store.write(FIRST, now.toEpochMilliseconds().toString())
        // The calendar day in the device's time zone.
        val today = now.toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
        val stored = store.read(DAYS)
        // An absent value gives an empty list, and empty pieces from a blank value are dropped.
        val days = if (stored == null) listOf() else stored.split(",").filter(String::isNotEmpty)
        // A second activation on the same day returns before writing, so each day appears in the
        // list once.
        if (days.contains(today)) return false
        // Example: six stored days plus a new today gives seven entries, which reaches
        // ACTIVE_DAYS; with 30 already stored, the oldest is dropped to keep 30.
        val updated = (days + today).takeLast(DAYS_KEPT)
        store.write(DAYS, updated.joinToString(","))
        if (updated.size >= ACTIVE_DAYS) return ask("active_days")
        return false
    }

    /** Called from product surfaces at positive moments; returns true only
     * when locally eligible and the server agrees. */
    suspend fun ask(trigger: String): Boolean {
        val now = clock()
        val firstSeen = store.read(FIRST)?.toLongOrNull()
        // A missing or unparsable first-seen value restarts the warm-up instead of failing.
        if (firstSeen == null) {
            store.write(FIRST, now.toEpochMilliseconds().toString()) // warm-up starts
            return false
        }
        // Example: first seen two days ago is under three days, so the call returns false.
        if (now - Instant.fromEpochMilliseconds(firstSeen) < 3.toDuration(DurationUnit.DAYS)) return false // warm-up
        store.read(LAST)?.toLongOrNull()?.let {
            if (now - Instant.fromEpochMilliseconds(it) < 120.toDuration(DurationUnit.DAYS)) return false
        } // cooldown
        lastErrorAt?.let {
            val since = now - it
            // A lastErrorAt later than now gives a negative gap, which skips the backoff instead
            // of blocking.
            if (!since.isNegative() && since < 10.toDuration(DurationUnit.MINUTES)) return false
        } // error backoff
        val allowed = try {
            val result = session.api.post(
                "/review-prompts",
                buildJsonObject {
                    put("trigger", trigger)
                    put("platform", platform)
                    version?.let { put("app_version", it) }
                },
            )
            // Anything but an explicit `allowed: true` counts as no.
            (result as? JsonObject)?.get("allowed")
                ?.let { it as? JsonPrimitive }?.booleanOrNull == true
        } catch (ce: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still cancels instead of reading
            // it as a refusal; every other failure, including network and parse errors, becomes
            // false.
            throw ce
        } catch (t: Throwable) {
            lastErrorAt = now
            false
        }
        if (!allowed) return false
        // Written only after approval; this time drives the 120-day cooldown check above.
        store.write(LAST, now.toEpochMilliseconds().toString())
        return true
    }
}
