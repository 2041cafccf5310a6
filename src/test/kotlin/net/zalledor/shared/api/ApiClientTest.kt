/*
 * Exercises ApiClient against ktor's MockEngine, with lambdas standing in for the token source,
 * the refresh and the sign-out. One test counts the requests that reach the engine to trace the
 * retry budget. Another runs five overlapping calls so that they meet one refresh. The last checks
 * when a 401 leads to sign-out. fails() catches the Failure each call is expected to throw.
 */
package net.zalledor.shared.api

import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.http.headersOf
import kotlin.random.Random
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Retries, the shared refresh and sign-out, against ktor's mock engine. */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    /** Jitter of zero, so a retry waits no time. */
    private val noJitter = object : Random() {
        // Random builds its other draws from nextBits, so returning 0 makes every jitter draw
        // zero.
        override fun nextBits(bitCount: Int) = 0
    }

    private val json = headersOf(HttpHeaders.ContentType, "application/json")

    /**
     * Returns the Failure the block throws; if the block returns normally, JUnit's fail throws
     * instead.
     */
    private suspend fun fails(block: suspend () -> Unit): Failure {
        try {
            block()
        } catch (f: Failure) {
            return f
        }
        fail("no failure")
        // Unreachable, since fail throws; it exists only because fail is declared to return Unit
        // and the function must return a Failure.
        throw AssertionError()
    }

    @Test
    fun getRetriesSpendCreditAndOrdinaryAnswersEarnItBack() = runBlocking {
        var sent = 0
        // Paths ending in "/ok" answer 200 with a data envelope; every other path answers 503,
        // which counts as transient.
        val engine = MockEngine { request ->
            sent++
            if (request.url.encodedPath.endsWith("/ok")) respond("""{"data":1}""", HttpStatusCode.OK, json)
            else respond("", HttpStatusCode.ServiceUnavailable)
        }
        // The arguments are the base URL, the token ("t"), a refresh that always fails, a no-op
        // sign-out, the engine and the zero jitter.
        val api = ApiClient("http://test", { "t" }, { false }, {}, engine, noJitter)
        // Five failing GETs try three times each: ten retries use up the whole credit.
        repeat(5) { assertTrue(fails { api.get("/down") }.isTransient) }
        // Each GET makes one try and two retries: 5 × 3 = 15 sends, and the 5 × 2 = 10 retries use
        // up the credit.
        assertEquals(15, sent)
        fails { api.get("/down") }
        // With no credit left, the sixteenth send is a single try with no retry.
        assertEquals(16, sent)
        // Ten ordinary answers give back one retry.
        repeat(10) { api.get("/ok") }
        fails { api.get("/down") }
        // Ten successes (16 + 10 = 26) earn one retry, so the failing GET sends twice: 28.
        assertEquals(28, sent)
        // A POST is never retried: the server may already have acted on it.
        repeat(10) { api.get("/ok") }
        fails { api.post("/down") }
        // 28 + 10 = 38, and the POST sends once, to 39, even with a retry earned back.
        assertEquals(39, sent)
    }

    @Test
    fun concurrentCallsShareOneRefresh() = runBlocking {
        var token = "old"
        var refreshes = 0
        var signedOut = false
        val engine = MockEngine { request ->
            delay(20)
            // Only the refreshed token is accepted, so each call's first try with "old" gets a
            // 401.
            if (request.headers[HttpHeaders.Authorization] == "Bearer new") respond("""{"data":"ok"}""", HttpStatusCode.OK, json)
            else respond("", HttpStatusCode.Unauthorized)
        }
        val api = ApiClient("http://test", { token }, {
            refreshes++
            delay(20)
            token = "new"
            true
        }, { signedOut = true }, engine, noJitter)
        // The 20 ms delays in both the engine and the refresh make all five calls fail with "old"
        // before the refresh ends. refreshes == 1 shows they waited on one shared refresh and then
        // retried with "Bearer new".
        val answers = (1..5).map { async { api.get("/me").toString() } }.awaitAll()
        assertEquals(List(5) { "\"ok\"" }, answers)
        assertEquals(1, refreshes)
        assertEquals(false, signedOut)
    }

    @Test
    fun aRealUnauthenticatedSignsOutOnlyAHeldSession() = runBlocking {
        var token: String? = "old"
        var refreshes = 0
        var signOuts = 0
        // Every answer is a 401 TOKEN_REVOKED, so a refresh cannot help.
        val engine = MockEngine { respond("""{"error":{"code":"TOKEN_REVOKED"}}""", HttpStatusCode.Unauthorized, json) }
        val api = ApiClient("http://test", { token }, { refreshes++; false }, { signOuts++; token = null }, engine, noJitter)
        // With a token held, ApiClient tries one refresh; it returns false, so sign-out runs and
        // clears the token.
        assertTrue(fails { api.get("/me") } is Failure.Unauthenticated)
        assertEquals(1, refreshes)
        assertEquals(1, signOuts)
        // Without a session a 401 is a refused credential: no refresh, no sign-out.
        assertTrue(fails { api.post("/auth/login/password") } is Failure.Unauthenticated)
        assertEquals(1, refreshes)
        assertEquals(1, signOuts)
    }
}
