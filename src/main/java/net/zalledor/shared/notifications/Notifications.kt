/*
 * Turns a stored notification, held as a JSON object, into text in the reader's language: a family
 * label, an event-type label, and a title and body. The two label functions look up a string key
 * and fall back to the raw input string when there is no match. notificationText starts from the
 * stored title and body and keeps them unless a non-empty params object is present. In that case
 * it works out the decision reason and shift name once, then branches on event_type. Each branch
 * fills a body template with values read through local helpers, and returns the stored text for
 * any value or type it has no phrasing for. TYPE_NAMES is read-only and only notificationTypeName
 * reads it.
 */
package net.zalledor.shared.notifications

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/** The primitive content under [key], or null when absent or not a primitive. */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** The family a notification belongs to, in the reader's language. */
fun notificationFamilyName(family: String, s: Strings): String =
    when (family) {
        "leave" -> s[K.notifFamilyLeave]
        "swaps" -> s[K.notifFamilySwaps]
        "roster" -> s[K.notifFamilyRoster]
        "coverage" -> s[K.notifFamilyCoverage]
        "announcements" -> s[K.notifFamilyAnnouncements]
        "reminders" -> s[K.notifFamilyReminders]
        "account" -> s[K.notifFamilyAccount]
        "messages" -> s[K.notifFamilyMessages]
        else -> family
    }

/**
 * Maps an event type to the key of its display name. For the leave, swap, roster, coverage,
 * schedule and reminder types, the key is the same title key that notificationText uses, so the
 * type label matches the phrased title. Types without an entry come back from notificationTypeName
 * as the raw type string. SwapExpired and SwapDecisionDue are two such types, even though
 * notificationText phrases them.
 */
private val TYPE_NAMES: Map<String, K> = mapOf(
    "LeaveRequested" to K.notifLeaveRequestedTitle,
    "LeaveRequestedUrgent" to K.notifLeaveRequestedUrgentTitle,
    "LeaveApproved" to K.notifLeaveApprovedTitle,
    "LeaveRejected" to K.notifLeaveRejectedTitle,
    "LeaveReturned" to K.notifLeaveReturnedTitle,
    "LeaveCancelled" to K.notifLeaveCancelledTitle,
    "RosterRequestFiled" to K.notifRosterRequestFiledTitle,
    "RosterRequestDecided" to K.notifRosterRequestDecidedTitle,
    "RosterChangeRequested" to K.notifRosterChangeRequestedTitle,
    "RosterChangeDecided" to K.notifRosterChangeDecidedTitle,
    "SwapRequested" to K.notifSwapRequestedTitle,
    "SwapAccepted" to K.notifSwapAcceptedTitle,
    "SwapAwaitingDecision" to K.notifSwapAwaitingDecisionTitle,
    "SwapDeclined" to K.notifSwapDeclinedTitle,
    "SwapApproved" to K.notifSwapApprovedTitle,
    "SwapRejected" to K.notifSwapRejectedTitle,
    "SwapInvalidated" to K.notifSwapInvalidatedTitle,
    "SchedulePublished" to K.notifSchedulePublishedTitle,
    "ScheduleChanged" to K.notifScheduleChangedTitle,
    "RosterUpdated" to K.notifRosterUpdatedTitle,
    "RosterLeadWarning" to K.notifRosterLeadWarningTitle,
    "ScheduleReturned" to K.notifScheduleReturnedTitle,
    "ShiftReminder" to K.notifShiftReminderTitle,
    "CertificationExpiringSoon" to K.notifCertificationExpiringTitle,
    "CoverageOffered" to K.notifCoverageOfferedTitle,
    "CoverageOfferAccepted" to K.notifCoverageOfferAcceptedTitle,
    "CoverageAwaitingDecision" to K.notifCoverageAwaitingDecisionTitle,
    "CoverageConfirmed" to K.notifCoverageConfirmedTitle,
    "CoverageRejected" to K.notifCoverageRejectedTitle,
    "CoverageNoSubstitute" to K.notifCoverageNoSubstituteTitle,
    "CoverageGapDetected" to K.notifCoverageGapDetectedTitle,
    "CoverageAbsenceRecorded" to K.notifCoverageAbsenceRecordedTitle,
    "Announcement" to K.notifTypeAnnouncement,
    // Account lifecycle
    "AccountMoved" to K.notifTypeAccountMoved,
    "AccountRoleChanged" to K.notifTypeAccountRoleChanged,
    "AccountProfileEdited" to K.notifTypeAccountProfileEdited,
    // Verification
    "VerificationSubmitted" to K.notifTypeVerificationSubmitted,
    "VerificationApproved" to K.notifTypeVerificationApproved,
    "VerificationRejected" to K.notifTypeVerificationRejected,
    "AccountUnverified" to K.notifTypeAccountUnverified,
    // Data export
    "DataExportReady" to K.notifTypeDataExportReady,
    // Reports
    "ReportFiled" to K.notifTypeReportFiled,
    "ReportReviewed" to K.notifTypeReportReviewed,
    // Messages
    "DirectMessageReceived" to K.notifTypeDirectMessage,
    "GroupMessageReceived" to K.notifTypeGroupMessage,
    "MessageReminder" to K.notifTypeMessageReminder,
)

/** The name of an event type in the reader's language, else the raw type. */
fun notificationTypeName(eventType: String, s: Strings): String =
    TYPE_NAMES[eventType]?.let { s[it] } ?: eventType

/**
 * The notification's text — `[title, body]` — for whoever reads it.
 *
 * Falls back to the stored title and body when the params are missing or
 * empty, or when the event type is not phrased here.
 */
fun notificationText(n: JsonObject, s: Strings): Pair<String, String> {
    // A missing or non-primitive title or body becomes an empty string, so this fallback pair
    // never holds null. Several branches below also reuse its second element as the body when the
    // reader's own line is absent.
    val staticPair = (n.str("title") ?: "") to (n.str("body") ?: "")
    // The safe cast gives null when params is missing, JSON null, an array or a primitive.
    // isNullOrEmpty then treats null and an empty object the same way.
    val params = n["params"] as? JsonObject
    // This return happens before any event_type check. So even MessageReminder, whose branch needs
    // no params, shows the stored title and body when params is empty or absent.
    if (params.isNullOrEmpty()) return staticPair

    /** a name from its `_en`, `_ar` and plain variants, localized */
    fun JsonObject.textName(key: String): String =
        Format.localizedName(str("${key}_en"), str("${key}_ar"), str(key)) ?: ""
    /** a date param in the reader's words */
    fun JsonObject.textAt(key: String): String = Format.readerDates(str(key) ?: "", s)
    /** a line in the reader's own language; null when absent or empty */
    fun JsonObject.textSaid(key: String): String? =
        (if (s.isArabic) str("${key}_ar") else str("${key}_en"))?.takeIf { it.isNotEmpty() }
    /** the title from one key, the body filled in from another */
    fun textWith(
        fallback: K,
        full: K,
        vararg parts: Pair<String, Any>,
    ): Pair<String, String> = s[fallback] to s.fill(full, *parts)

    // The English reason for non-Arabic readers, else the verbatim reason,
    // else the "no reason" line.
    val englishReason = if (s.isArabic) "" else params.str("decision_reason_en") ?: ""
    // Arabic readers always get the empty englishReason, so they see decision_reason as stored. An
    // empty decision_reason_en also falls through here. For example, a non-English-reason value of
    // "" with decision_reason "Short-staffed" gives anyReason "Short-staffed".
    val anyReason = englishReason.ifEmpty { params.str("decision_reason") ?: "" }
    // When both reason fields are absent or empty, the localized "no reason" line is used. This
    // value is worked out for every event type, including ones whose template has no reason slot.
    val reason = if (anyReason.isEmpty()) s[K.notifNoReason] else anyReason
    // Computed once and shared by the coverage and reminder branches. It is an empty string when
    // none of the shift_name variants yields a name. CoverageOffered relies on that empty value to
    // choose the stored body.
    val shift = params.textName("shift_name")

    // The type comes from the notification itself, not from params. A missing event_type, or one
    // with no branch here (for example Announcement, account or verification events), falls to the
    // stored text. Counts, day totals and the added, removed and dates values also go through
    // textAt, so they are passed to Format.readerDates in the same way as dates.
    return when (n.str("event_type")) {
        // ── Leave ──
        "LeaveRequested" -> textWith(
            K.notifLeaveRequestedTitle,
            K.notifLeaveRequestedBody,
            "name" to params.textName("employee_name"),
            "from" to params.textAt("date_from"), "to" to params.textAt("date_to"),
        )
        "LeaveRequestedUrgent" -> textWith(
            K.notifLeaveRequestedUrgentTitle,
            K.notifLeaveRequestedUrgentBody,
            "name" to params.textName("employee_name"),
            "from" to params.textAt("date_from"), "to" to params.textAt("date_to"),
        )
        "LeaveApproved" -> textWith(
            K.notifLeaveApprovedTitle, K.notifLeaveApprovedBody,
            "from" to params.textAt("date_from"), "to" to params.textAt("date_to"),
        )
        "LeaveRejected" -> textWith(
            K.notifLeaveRejectedTitle, K.notifLeaveRejectedBody,
            "from" to params.textAt("date_from"), "to" to params.textAt("date_to"),
            "reason" to reason,
        )
        "LeaveReturned" -> textWith(
            K.notifLeaveReturnedTitle, K.notifLeaveReturnedBody,
            "from" to params.textAt("date_from"), "to" to params.textAt("date_to"),
            "reason" to reason,
        )
        "LeaveCancelled" -> textWith(
            K.notifLeaveCancelledTitle, K.notifLeaveCancelledBody,
            "from" to params.textAt("date_from"), "to" to params.textAt("date_to"),
            "reason" to reason,
        )

        // ── Shift swap ──
        "SwapRequested" -> textWith(
            K.notifSwapRequestedTitle, K.notifSwapRequestedBody,
            "name" to params.textName("requester_name"),
            "date" to params.textAt("shift_date"),
        )
        "SwapAccepted" -> textWith(
            K.notifSwapAcceptedTitle, K.notifSwapAcceptedBody,
            "date" to params.textAt("shift_date"),
        )
        "SwapAwaitingDecision" -> textWith(
            K.notifSwapAwaitingDecisionTitle, K.notifSwapAwaitingDecisionBody,
            "requester" to params.textName("requester_name"),
            "counterpart" to params.textName("counterpart_name"),
            "date" to params.textAt("shift_date"),
        )
        "SwapDeclined" -> textWith(
            K.notifSwapDeclinedTitle, K.notifSwapDeclinedBody,
            "date" to params.textAt("shift_date"), "reason" to reason,
        )
        "SwapApproved" -> textWith(
            K.notifSwapApprovedTitle, K.notifSwapApprovedBody,
            "date" to params.textAt("shift_date"),
        )
        "SwapRejected" -> textWith(
            K.notifSwapRejectedTitle, K.notifSwapRejectedBody,
            "date" to params.textAt("shift_date"), "reason" to reason,
        )
        "SwapInvalidated" -> textWith(
            K.notifSwapInvalidatedTitle, K.notifSwapInvalidatedBody,
            "date" to params.textAt("shift_date"), "reason" to reason,
        )
        "SwapExpired" -> textWith(
            K.notifSwapExpiredTitle, K.notifSwapExpiredBody,
            "date" to params.textAt("shift_date"),
        )
        "SwapDecisionDue" -> textWith(
            K.notifSwapDecisionDueTitle, K.notifSwapDecisionDueBody,
            "date" to params.textAt("shift_date"),
            "decideBy" to params.textAt("decide_by"),
        )

        // ── Roster ──
        "RosterChangeRequested" -> textWith(
            K.notifRosterChangeRequestedTitle,
            K.notifRosterChangeRequestedBody,
            "name" to params.textName("employee_name"),
            "request" to (params.textSaid("request") ?: staticPair.second),
        )
        "RosterChangeDecided" -> s[K.notifRosterChangeDecidedTitle] to
            (params.textSaid("outcome") ?: staticPair.second)
        "RosterRequestFiled" -> textWith(
            K.notifRosterRequestFiledTitle, K.notifRosterRequestFiledBody,
            "name" to params.textName("employee_name"),
            "request" to (params.textSaid("request") ?: staticPair.second),
        )
        "RosterRequestDecided" -> s[K.notifRosterRequestDecidedTitle] to
            (params.textSaid("outcome") ?: staticPair.second)
        "RosterUpdated" -> s[K.notifRosterUpdatedTitle] to
            (params.textSaid("changes") ?: staticPair.second)
        "RosterLeadWarning" -> s[K.notifRosterLeadWarningTitle] to
            (params.textSaid("shifts") ?: staticPair.second)

        // ── Coverage ──
        "CoverageOffered" -> {
            // The localized title is used whether or not a shift name is present. Only the body
            // depends on the shift name.
            val offered = s[K.notifCoverageOfferedTitle]
            // Without a shift name, the stored body is used whole and the optional trailing line
            // is dropped. With one, the filled sentence gets a space and the reader's "then" line
            // appended. When that line is absent the result would be "sentence " with a trailing
            // space, and trim removes it, leaving just the sentence.
            val bodyText = if (shift.isEmpty()) staticPair.second else {
                // The optional trailing line is appended after the filled sentence.
                val base = s.fill(
                    K.notifCoverageOfferedBody,
                    "date" to params.textAt("shift_date"), "shift" to shift,
                )
                (base + " " + (params.textSaid("then") ?: "")).trim()
            }
            // The result keeps the same title-then-body order as every other branch.
            offered to bodyText
        }
        "CoverageOfferAccepted" -> textWith(
            K.notifCoverageOfferAcceptedTitle,
            K.notifCoverageOfferAcceptedBody,
            "date" to params.textAt("shift_date"),
            "name" to params.textName("employee_name"),
        )
        "CoverageAwaitingDecision" -> textWith(
            K.notifCoverageAwaitingDecisionTitle,
            K.notifCoverageAwaitingDecisionBody,
            "name" to params.textName("employee_name"), "shift" to shift,
            "date" to params.textAt("shift_date"),
        )
        "CoverageConfirmed" -> textWith(
            K.notifCoverageConfirmedTitle, K.notifCoverageConfirmedBody,
            "shift" to shift, "date" to params.textAt("shift_date"),
        )
        "CoverageRejected" -> textWith(
            K.notifCoverageRejectedTitle, K.notifCoverageRejectedBody,
            "shift" to shift, "date" to params.textAt("shift_date"), "reason" to reason,
        )
        "CoverageNoSubstitute" -> textWith(
            K.notifCoverageNoSubstituteTitle, K.notifCoverageNoSubstituteBody,
            "shift" to shift, "date" to params.textAt("shift_date"),
            "closest" to (params.textSaid("closest") ?: ""),
        )
        "CoverageGapDetected" -> textWith(
            K.notifCoverageGapDetectedTitle, K.notifCoverageGapDetectedBody,
            "count" to params.textAt("count"), "dates" to params.textAt("dates"),
        )
        "CoverageAbsenceRecorded" -> textWith(
            K.notifCoverageAbsenceRecordedTitle,
            K.notifCoverageAbsenceRecordedBody,
            "name" to params.textName("employee_name"),
            "date" to params.textAt("shift_date"),
        )

        // ── Schedule ──
        "SchedulePublished" -> s[K.notifSchedulePublishedTitle] to
            (params.textSaid("summary") ?: s.fill(
                K.notifSchedulePublishedBody,
                "from" to params.textAt("period_start"),
                "to" to params.textAt("period_end"),
            ))
        "ScheduleChanged" -> textWith(
            K.notifScheduleChangedTitle, K.notifScheduleChangedBody,
            "added" to params.textAt("added"), "removed" to params.textAt("removed"),
            "dates" to params.textAt("dates"),
        )
        "ScheduleReturned" -> textWith(
            K.notifScheduleReturnedTitle, K.notifScheduleReturnedBody,
            "from" to params.textAt("period_start"), "to" to params.textAt("period_end"),
            "reason" to reason,
        )

        // ── Reminders ──
        "ShiftReminder" -> textWith(
            K.notifShiftReminderTitle, K.notifShiftReminderBody,
            "shift" to shift, "date" to params.textAt("shift_date"),
            "time" to params.textAt("start_time"),
        )
        "CertificationExpiringSoon" -> textWith(
            K.notifCertificationExpiringTitle, K.notifCertificationExpiringBody,
            "name" to params.textName("certification_name"),
            "date" to params.textAt("expires_at"), "days" to params.textAt("days_left"),
        )

        // ── Messages ──
        "MessageReminder" -> s[K.notifTypeMessageReminder] to
            s[K.notifMessageReminderBody]

        else -> staticPair
    }
}
