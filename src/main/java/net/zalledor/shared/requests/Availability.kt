/*
 * Turns the server's availability payload into a ready-to-show view and sends edited wishes back.
 * Every wish state is kept as an index into one fixed list of four names. load fetches the payload
 * and hands it to view, which builds the notes, the range line and each day's state index. The
 * screen cycles a day's index with next and names it with stateLabel. It then passes the changed
 * indices, keyed by ISO date, to save, which maps them back to names and turns the server's counts
 * into a toast.
 */
package net.zalledor.shared.requests

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.store.Telemetry

/**
 * Loads and saves the employee's availability wishes and builds the screen's view:
 * the disclaimer, the wishes-vs-request notice, the date range line and the days.
 */
class Availability(private val session: Session, private val s: Strings) {
    /** Four-state wish order. */
    val states: List<String> = STATES

    /**
     * Any index outside the list falls to the Available label, the same as index 0.
     */
    fun stateLabel(index: Int): String = when (STATES.getOrNull(index)) {
        "PREFERRED" -> s.get(K.availPreferred)
        "UNAVAILABLE" -> s.get(K.availUnavailable)
        "AVOID" -> s.get(K.availAvoid)
        else -> s.get(K.availAvailable)
    }

    /**
     * The index wraps from 3 back to 0, so repeated taps cycle AVAILABLE, PREFERRED, AVOID,
     * UNAVAILABLE and around again.
     */
    fun next(index: Int): Int = (index + 1) % STATES.size

    @Throws(Failure::class, CancellationException::class)
    suspend fun load(): AvailabilityView = view(session.api.get("/employees/me/availability") as JsonObject)

    internal fun view(d: JsonObject): AvailabilityView {
        val daysRaw = (d["days"] as? JsonArray ?: emptyList()).filterIsInstance<JsonObject>()
        val window = d["window"] as? JsonObject
        // The first and last entries are taken as the range ends; with no days both are null, and
        // dotLine gets null for the date part.
        val start = Format.parseDay(daysRaw.firstOrNull()?.str("date"))
        val end = Format.parseDay(daysRaw.lastOrNull()?.str("date"))
        val disclaimer = d.str(if (s.isArabic) "disclaimer_ar" else "disclaimer_en")
        // A missing or empty localized disclaimer falls back to the bundled text.
        val wish = disclaimer?.takeIf { it.isNotEmpty() } ?: s.get(K.availabilityDisclaimer)
        val notice = s.get(K.wishesVsRequest)
        val range = Format.dotLine(listOf(
            if (start != null && end != null) Format.dateRange(start, end, s) else null,
            if (window?.bool("opens_after_published") == true) s.get(K.availNextRoster)
                else s.get(K.availDaysAhead),
        ))
        val days = daysRaw.map { day ->
            val iso = day.str("date") ?: ""
            // A missing or unknown state name gives -1 from indexOf, which becomes 0 (AVAILABLE).
            val state = day.str("state")?.let { STATES.indexOf(it) }?.takeIf { it >= 0 } ?: 0
            // A locked day without a reason gets an empty string rather than null, so it still
            // counts as locked.
            AvailDay(iso, Format.dateIso(iso, s), state,
                if (day.bool("locked") == true) day.str(if (s.isArabic) "reason_ar" else "reason_en").orEmpty() else null)
        }
        return AvailabilityView(wish, notice, range, days)
    }

    /** Sends the changed days; the toast reports any days the server kept locked. */
    suspend fun save(changes: Map<String, Int>): Answer = try {
        val result = session.api.put("/employees/me/availability", buildJsonObject {
            putJsonArray("days") {
                changes.forEach { (iso, state) ->
                    addJsonObject {
                        put("date", iso)
                        // The state must be 0..3; any other index throws, and the catch below
                        // turns that into a failed Answer.
                        put("state", STATES[state])
                    }
                }
            }
        }) as? JsonObject
        Telemetry.current?.feature("availability_saved")
        val saved = result?.num("saved")?.toInt() ?: 0
        val locked = (result?.get("locked") as? JsonArray)?.size ?: 0
        // With saved 2 and locked 1 the toast is the saved-with-locked text with count "1"; with
        // saved 0 and locked 3 it is the locked-only text.
        val toast = when {
            locked == 0 -> s.get(K.availabilitySaved)
            saved > 0 -> s.fill(K.availabilitySavedWithLocked, "count" to locked.toString())
            else -> s.fill(K.availabilityLocked, "count" to locked.toString())
        }
        Answer(true, toast)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing a failure toast.
        throw e
    } catch (e: Throwable) {
        Answer(false, failureText(e, s))
    }

    companion object {
        private val STATES = listOf("AVAILABLE", "PREFERRED", "AVOID", "UNAVAILABLE")
    }
}
