/*
 * Fixed retry limits and delays. failureOf reads RETRYABLE_STATUSES, so a 502, 503 or 504 that
 * falls through its other cases is flagged transient.
 */
package net.zalledor.shared.api

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Retry constants. */
object RetryPolicy {
    const val MAX_ATTEMPTS = 3
    val BASE_DELAY = 500.toDuration(DurationUnit.MILLISECONDS)
    val MAX_DELAY = 8.toDuration(DurationUnit.SECONDS)
    val MAX_RETRY_AFTER = 30.toDuration(DurationUnit.SECONDS)

    /** Transient statuses worth retrying; everything else surfaces. */
    val RETRYABLE_STATUSES = setOf(429, 502, 503, 504)

    const val RETRY_BUDGET = 10
    const val ANSWERS_PER_RETRY = 10
}
