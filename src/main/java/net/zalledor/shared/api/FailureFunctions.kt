/*
 * Turns raw response bodies into results. unwrapEnvelope extracts a successful payload, and
 * failureOf reads the error object, status and Retry-After header of a non-2xx response to pick a
 * Failure case. parseRetryAfter supplies the wait, and RetryPolicy.RETRYABLE_STATUSES decides
 * whether an unmatched status is transient.
 */
@file:kotlin.jvm.JvmName("FailureKt")

package net.zalledor.shared.api

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** `true` for network, rate-limit and retryable edge failures. */
val Failure.isTransient: Boolean
    get() = when (this) {
        is Failure.Network, is Failure.RateLimited -> true
        is Failure.Unexpected -> fromEdge
        else -> false
    }

/**
 * Unwraps the `{"data":…}` envelope unless the body is paginated; blank bodies
 * are JSON null.
 */
fun unwrapEnvelope(body: String): JsonElement {
    if (body.isBlank()) return JsonNull
    val root = wireJson.parseToJsonElement(body)
    // The !! cannot fail because "data" was just checked. {"data":[1]} yields [1], while
    // {"data":[1],"pagination":{}} comes back whole.
    return if (root is JsonObject && "data" in root && "pagination" !in root) root["data"]!! else root
}

/**
 * Classifies a non-2xx response. [now] is injectable for deterministic
 * HTTP-date tests.
 */
fun failureOf(
    status: Int,
    body: String,
    retryAfterHeader: String?,
    now: Instant = Clock.System.now(),
): Failure {
    // A body that is not JSON, or has no "error" object, yields an empty object, so every field
    // below reads as null instead of throwing.
    val error = runCatching { (wireJson.parseToJsonElement(body) as? JsonObject)?.get("error") as? JsonObject }
        .getOrNull() ?: JsonObject(emptyMap())
    fun str(key: String) = (error[key] as? JsonPrimitive)?.contentOrNull
    val requestId = str("request_id")
    val code = str("code")
    // Kept non-null for Domain; the 401 branch turns an empty message back into null.
    val serverMessage = str("message").orEmpty()
    val retryAfter = parseRetryAfter(status, retryAfterHeader, now)
    return when (status) {
        401 -> Failure.Unauthenticated(code, serverMessage.ifEmpty { null }, requestId)
        403 -> Failure.Forbidden(requestId)
        404 -> Failure.NotFound(requestId)
        429 -> Failure.RateLimited(requestId, retryAfter)
        // A 503 with a code is Paused, and a 503 without one falls through to Unexpected with
        // fromEdge true. A 502 is Domain only with a STORE_ code. A 400 without a code gets the
        // code UNKNOWN.
        503 if code != null -> Failure.Paused(code, requestId, retryAfter)
        else if status in setOf(400, 409, 410, 422) || (status == 502 && code?.startsWith("STORE_") == true) ->
            Failure.Domain(code ?: "UNKNOWN", serverMessage, (error["field_errors"] as? JsonObject)?.mapValues { (_, v) ->
                (v as? JsonPrimitive)?.contentOrNull ?: v.toString()
            } ?: emptyMap<String, String>(), error["details"] as? JsonObject ?: JsonObject(emptyMap()), requestId)
        else -> Failure.Unexpected(requestId, retryAfter, status in RetryPolicy.RETRYABLE_STATUSES, status)
    }
}

val wireJson = Json {
    ignoreUnknownKeys = true
}

/**
 * Retry-After as delta-seconds or an IMF-fixdate
 * (`Sun, 06 Nov 1994 08:49:37 GMT`), parsed by hand; only read for 429 and
 * 503, anything else is dropped to null.
 */
fun parseRetryAfter(status: Int, raw: String?, now: Instant): Duration? {
    if (status != 429 && status != 503) return null
    val trimmed = raw?.trim() ?: return null
    // Delta-seconds: "120" gives 120 seconds and "-5" gives null.
    trimmed.toLongOrNull()?.let { seconds ->
        return if (seconds < 0) null else seconds.toDuration(DurationUnit.SECONDS)
    }
    val match = IMF_FIXDATE.matchEntire(trimmed) ?: return null
    val (day, monthName, year, hour, minute, second) = match.destructured
    // Month names must match exactly, including case, even though the regex accepts any three
    // letters. The index is zero-based, hence month + 1.
    val month = MONTHS.indexOf(monthName).takeIf { it >= 0 } ?: return null
    val at = runCatching {
        // Impossible dates such as 31 Feb throw here and end as null. The weekday is never
        // checked.
        LocalDateTime(year.toInt(), month + 1, day.toInt(), hour.toInt(), minute.toInt(), second.toInt())
            .toInstant(TimeZone.UTC)
    }.getOrNull() ?: return null
    // A date 30 seconds after now gives 30 seconds; a past date is clamped to zero.
    val delta = at - now
    return if (delta.isNegative()) Duration.ZERO else delta
}

private val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")

private val IMF_FIXDATE =
    Regex("^[A-Za-z]{3}, (\\d{2}) ([A-Za-z]{3}) (\\d{4}) (\\d{2}):(\\d{2}):(\\d{2}) GMT$")
