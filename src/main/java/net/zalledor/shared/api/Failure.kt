/*
 * The single exception hierarchy that failureOf builds from non-2xx responses, with one subclass
 * per status family. Every case carries the optional request_id. Only the pause, rate-limit and
 * unexpected cases carry a parsed Retry-After wait. isTransient sorts the cases into retryable and
 * non-retryable.
 */
package net.zalledor.shared.api

import kotlin.time.Duration
import kotlinx.serialization.json.JsonObject

/**
 * One thrown type carrying the API's `request_id` and — for Retry-After-bearing
 * failures — the parsed wait.
 */
sealed class Failure(
    val requestId: String? = null,
    val retryAfter: Duration? = null,
) : Exception() {

    /** 401 — the session is missing or no longer valid. */
    class Unauthenticated(
        val code: String?,
        val serverMessage: String?,
        requestId: String?,
    ) : Failure(requestId)

    /**
     * 403. Only the request id is kept; any error code or message in the body is dropped.
     */
    class Forbidden(requestId: String?) : Failure(requestId)

    /** 404 — resource missing. */
    class NotFound(requestId: String?) : Failure(requestId)

    /**
     * 400/409/410/422, and 502 with a `STORE_*` code — the typed per-endpoint
     * error codes.
     */
    class Domain(
        val code: String,
        val serverMessage: String,
        val fieldErrors: Map<String, String>,
        val details: JsonObject,
        requestId: String?,
    ) : Failure(requestId)

    /** 503 with an error code — a paused upstream. */
    class Paused(
        val code: String,
        requestId: String?,
        retryAfter: Duration?,
    ) : Failure(requestId, retryAfter)

    /**
     * 429. retryAfter is the parsed header wait, or null when the header was absent or unreadable.
     * This case is always transient.
     */
    class RateLimited(
        requestId: String?,
        retryAfter: Duration?,
    ) : Failure(requestId, retryAfter)

    /** A transport failure. */
    class Network : Failure()

    /**
     * Any status with no case above. [fromEdge] marks a status in
     * [RetryPolicy.RETRYABLE_STATUSES]; [isTransient] reads it. [status] is null when a 2xx
     * reply could not be read.
     */
    class Unexpected(
        requestId: String?,
        retryAfter: Duration?,
        val fromEdge: Boolean,
        val status: Int? = null,
    ) : Failure(requestId, retryAfter)
}
