/*
 * Turns chat activity, peer presence, shift headers and shift change-log JSON into localised
 * display strings, resolving every label through [s] by key or by a filled template. presenceLine
 * lets typing or recording win, and otherwise falls back to online and then to lastSeenText.
 * shiftHeaderView gathers the header fields and gets its status from shiftStatusText, which hands
 * off to shiftStatus. shiftChangeLines parses a JSON body into one line per known event and then
 * restates the header. No state is kept, and now and zone are parameters that callers can fix.
 */
package net.zalledor.shared.messaging

import kotlin.math.max
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/*
 * Pure transforms from presence / shift / change-log data to display strings.
 *
 * [s] is the localised [Strings] to resolve labels with. [Clock.System] is the default `now`
 * where one is taken.
 */

/**
 * The live presence line for the open chat, or `null` when nothing is shown.
 *
 * Typing or recording wins over online-ness. A 1:1 shows presence; a group only ever shows people.
 */
fun presenceLine(
    s: Strings,
    group: Boolean,
    activity: List<ActivityLine>,
    peer: PeerPresence,
    now: Instant = Clock.System.now(),
    zone: TimeZone = TimeZone.currentSystemDefault(),
): PresenceLine? {
    if (activity.isNotEmpty()) {
        // Recording applies only when everyone active is recording, so one typer and one recorder
        // show the typing wording.
        val recording = activity.all { it.recording }
        if (!group) {
            val key = if (recording) K.presenceRecording else K.presenceTyping
            return PresenceLine(s[key], live = true)
        }
        // Names appear for one or two people, and three or more use the many form with no names.
        val text = when (activity.size) {
            1 -> s.fill(
                if (recording) K.presenceRecordingOne else K.presenceTypingOne,
                "name" to activity[0].name,
                "gender" to activity[0].gender,
            )
            2 -> s.fill(
                if (recording) K.presenceRecordingTwo else K.presenceTypingTwo,
                "name1" to activity[0].name,
                "name2" to activity[1].name,
            )
            else -> s[if (recording) K.presenceRecordingMany else K.presenceTypingMany]
        }
        return PresenceLine(text, live = true)
    }
    if (group) return null // a group has no presence to show when nobody is typing
    return when {
        // The check compares with true, so an online of null or false falls through to last seen,
        // and with neither value nothing shows.
        peer.online == true -> PresenceLine(s[K.presenceOnline], dot = true)
        peer.lastSeenAt != null -> PresenceLine(lastSeenText(s, peer.lastSeenAt, now, zone))
        else -> null
    }
}

/** Last-seen text for today, yesterday or an earlier date — days compared in [zone]. */
fun lastSeenText(s: Strings, at: Instant, now: Instant, zone: TimeZone = TimeZone.currentSystemDefault()): String {
    val seen = at.toLocalDateTime(zone)
    // This is a calendar-day difference in zone, not elapsed hours: seen at 23:50 with now at
    // 00:10 the next day gives 1, which reads as yesterday.
    val days = now.toLocalDateTime(zone).date.toEpochDays() - seen.date.toEpochDays()
    // Wrap the clock in a left-to-right isolate so its digits keep their order inside any template.
    val clock = "\u2066" + Format.clockLabel("${seen.hour}:${Format.two(seen.minute)}", s) + "\u2069"
    return when {
        // A seen instant later than now gives a negative difference and still reads as today.
        days <= 0L -> s.fill(K.presenceLastSeenToday, "time" to clock)
        days == 1L -> s.fill(K.presenceLastSeenYesterday, "time" to clock)
        else -> s.fill(
            K.presenceLastSeenOn,
            "date" to Format.date(seen.date, s, false),
            "time" to clock,
        )
    }
}

/**
 * The status line ("ended" / "in progress" / "starts in …"), from the instants on the header.
 *
 * Null when either instant is missing.
 */
fun shiftStatusText(
    s: Strings,
    h: ShiftHeader,
    now: Instant = Clock.System.now(),
): String? = shiftStatus(s, h.startsAt, h.endsAt, now)

/** Instant-level form of [shiftStatusText], reusable where the header isn't to hand. */
fun shiftStatus(s: Strings, start: Instant?, end: Instant?, now: Instant): String? {
    if (start == null || end == null) return null
    return when {
        // Ended is checked before in progress, so any now at or after end reads as ended.
        now >= end -> s[K.shiftStatusEnded]
        now >= start -> s[K.shiftStatusInProgress]
        else -> {
            // Minutes are whole and truncated, so 90 minutes away gives 1 hour because 90 / 60
            // rounds down, and 30 seconds away gives 0, which is raised to 1 minute.
            val minutes = (start - now).inWholeMinutes
            val span = if (minutes >= 60) s.fill(K.opsHours, "count" to minutes / 60)
                else s.fill(K.opsMinutes, "count" to max(1L, minutes))
            s.fill(K.shiftStatusStartsIn, "time" to span)
        }
    }
}

/** The display fields of one shift header. */
fun shiftHeaderView(
    s: Strings,
    h: ShiftHeader,
    now: Instant = Clock.System.now(),
): ShiftHeaderView {
    val date = h.date?.let { Format.date(it, s) }
    return ShiftHeaderView(
        code = h.code,
        title = Format.dotLine(listOf(h.name(s), date)),
        hours = if (h.startTime != null && h.endTime != null) {
            Format.shiftTime(h.startTime, h.endTime, h.overnight, s)
        } else {
            null
        },
        status = shiftStatusText(s, h, now),
        lead = h.inCharge?.let { s.fill(K.shiftGroupLead, "name" to it.name(s)) },
        second = h.secondInCharge?.let { s.fill(K.shiftGroupSecond, "name" to it.name(s)) },
        staff = s.fill(
            K.shiftTeamStaff,
            "nurses" to s.fill(K.rosterNurses, "count" to h.count),
        ),
        readOnly = h.readOnly,
    )
}

/**
 * One system line per recognised change event, plus a restated header — or an empty list when
 * the body isn't a payload we understand or has no recognised events.
 */
fun shiftChangeLines(s: Strings, body: String): List<String> {
    // Malformed JSON, or a top level that isn't an object, yields an empty list rather than an
    // error.
    val p = runCatching { Json.parseToJsonElement(body) }.getOrNull() as? JsonObject ?: return emptyList()
    val lines = objects(p, "events").mapNotNull { e ->
        val name = str(e, "name").orEmpty()
        // Unknown or missing kinds are dropped, and a missing name becomes an empty string inside
        // the template.
        when (str(e, "kind")) {
            "joined" -> s.fill(K.shiftChangeJoined, "name" to name, "cause" to shiftChangeCause(s, str(e, "cause")))
            "left" -> s.fill(K.shiftChangeLeft, "name" to name, "cause" to shiftChangeCause(s, str(e, "cause")))
            "lead_on" -> s.fill(K.shiftChangeLeadOn, "name" to name)
            "lead_off" -> s.fill(K.shiftChangeLeadOff, "name" to name)
            else -> null
        }
    }
    // Header lines are never returned alone, so without a recognised event the result is empty
    // even when the payload names a lead.
    if (lines.isEmpty()) return emptyList()
    val head = listOfNotNull(
        str(p, "in_charge")?.let { s.fill(K.shiftGroupLead, "name" to it) },
        str(p, "second_in_charge")?.let { s.fill(K.shiftGroupSecond, "name" to it) },
        (p["count"] as? JsonPrimitive)?.intOrNull?.let {
            s.fill(K.shiftTeamStaff, "nurses" to s.fill(K.rosterNurses, "count" to it))
        },
    )
    // Event lines come first, followed by lead, second and staff in that order.
    return lines + head
}

/**
 * Maps a cause code to its label, and any code not listed, null included, reads as an edit.
 */
private fun shiftChangeCause(s: Strings, cause: String?): String =
    s[when (cause) {
        "coverage" -> K.shiftChangeCauseCoverage
        "swap" -> K.shiftChangeCauseSwap
        "leave" -> K.shiftChangeCauseLeave
        else -> K.shiftChangeCauseEdit
    }]
