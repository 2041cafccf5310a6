/*
 * Checks three pure helpers of the API layer. failureOf maps a status, a body and a Retry-After
 * value to a Failure case. parseRetryAfter turns the header into a wait. unwrapEnvelope takes the
 * data out of a response body.
 */
package net.zalledor.shared.api

import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.jsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** How a non-2xx answer becomes a Failure, and how the envelope is unwrapped. */
@RunWith(RobolectricTestRunner::class)
class FailureTest {
    /**
     * The fixed "now" for the Retry-After date cases.
     */
    private val now = Instant.parse("1994-11-06T08:49:07Z")

    @Test
    fun statusesAndCodesPickTheCase() {
        val body = """{"error":{"code":"LEAVE_OVERLAP","message":"Overlaps","request_id":"r1","field_errors":{"start":"bad"}}}"""
        val domain = failureOf(422, body, null) as Failure.Domain
        assertEquals("LEAVE_OVERLAP", domain.code)
        assertEquals(mapOf("start" to "bad"), domain.fieldErrors)
        // A body that is not JSON still yields a Domain failure, with the fallback code "UNKNOWN".
        assertEquals("UNKNOWN", (failureOf(400, "not json", null) as Failure.Domain).code)
        assertTrue(failureOf(401, "", null) is Failure.Unauthenticated)
        // A 503 with the MAINTENANCE code and a Retry-After of "60" is a pause, not an ordinary
        // error.
        assertTrue(failureOf(503, """{"error":{"code":"MAINTENANCE"}}""", "60") is Failure.Paused)
        // a 503 without a code comes from the edge and is worth retrying
        assertTrue(failureOf(503, "", null).isTransient)
        // A 502 that carries a server code is a domain answer, not an edge failure.
        assertTrue(failureOf(502, """{"error":{"code":"STORE_DOWN"}}""", null) is Failure.Domain)
        // A bare 500 is not treated as transient, unlike the bare 503 above.
        assertFalse(failureOf(500, "", null).isTransient)
    }

    @Test
    fun retryAfterReadsSecondsAndDates() {
        assertEquals(120.seconds, parseRetryAfter(429, "120", now))
        // A negative number of seconds gives no wait.
        assertNull(parseRetryAfter(429, "-5", now))
        // The header is ignored for a 500; in these cases only 429 and 503 read it.
        assertNull(parseRetryAfter(500, "120", now))
        // The HTTP date 08:49:37 against now 08:49:07 gives 30 s.
        assertEquals(30.seconds, parseRetryAfter(503, "Sun, 06 Nov 1994 08:49:37 GMT", now))
        // February 31 is not a real date, so the header gives no wait.
        assertNull(parseRetryAfter(503, "Sun, 31 Feb 1994 08:49:37 GMT", now))
        // A date already past gives zero, never a negative wait.
        assertEquals(0.seconds, parseRetryAfter(503, "Sun, 06 Nov 1994 08:00:00 GMT", now))
    }

    @Test
    fun envelopeUnwrapsUnlessPaginated() {
        // A body that holds only "data" returns the data itself, here the array [1].
        assertEquals("1", unwrapEnvelope("""{"data":[1]}""").jsonArray[0].jsonPrimitive.content)
        // When "pagination" is present, the whole object is returned so the paging info is kept.
        assertTrue("pagination" in unwrapEnvelope("""{"data":[1],"pagination":{}}""").toString())
        // A blank body gives JsonNull rather than a parse error.
        assertEquals(JsonNull, unwrapEnvelope(" "))
    }
}
