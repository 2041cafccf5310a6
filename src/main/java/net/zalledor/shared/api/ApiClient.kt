/*
 * Wraps a Ktor client so every request to the `/api/v1` prefix of [baseUrl] carries the language,
 * bearer token and extra headers, and turns each reply into either an unwrapped JSON envelope or a
 * thrown Failure. The JSON verbs funnel through send, which runs call (a retry loop over once) and
 * refreshes the session at most once on a 401. The byte, upload and raw-body paths make a single
 * attempt, plus one retry after a refresh. The token is read through tokenProvider on every
 * attempt, and refreshOnce serializes refreshes on a mutex shared by all paths. retryCredit is
 * state shared across all calls on this instance: GET retries spend it and ordinary answers refill
 * it.
 */
package net.zalledor.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.onUpload
import io.ktor.client.plugins.timeout
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.content.ByteArrayContent
import io.ktor.http.content.TextContent

import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException

import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Duration

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement

/**
 * Sends requests and unwraps the response envelope into `JsonElement`. Headers are read
 * fresh per attempt so a mid-call refresh applies to the retry.
 */
class ApiClient(
    var baseUrl: String,
    private val tokenProvider: () -> String?,
    private val onRefresh: suspend () -> Boolean,
    private val onUnauthenticated: suspend () -> Unit,
    engine: HttpClientEngine? = null,
    private val random: Random = Random.Default,
) {
    /** Sent as `Accept-Language` on every request. */
    var locale: String = "ar"

    /** Extra headers merged into every request on top of the standard ones. */
    var clientHeaders: Map<String, String> = emptyMap()

    /**
     * Built once per instance, and both branches share the same config; when engine is null, Ktor
     * chooses its default engine.
     */
    private val http = run {
        val clientConfig: HttpClientConfig<*>.() -> Unit = {
            expectSuccess = false // non-2xx is data here, not an exception
            install(HttpTimeout) {
                // These limits apply to every request, and only postWaiting overrides the socket
                // limit, per request, inside once. No overall request timeout is set, so a
                // response that keeps streaming data is never cut off by this config.
                connectTimeoutMillis = 12_000
                socketTimeoutMillis = 45_000
            }
        }
        if (engine != null) HttpClient(engine, clientConfig) else HttpClient(clientConfig)
    }

    /** Retry credit: each retry spends some, each non-retryable answer refills one. */
    private val fullCredit = 100
    /**
     * GET retries spend 10 each and every non-retryable answer restores 1, capped at fullCredit.
     * Starting from 100, ten retries drain it to 0, and ten ordinary answers are then needed
     * before another retry is allowed.
     */
    private var retryCredit = 100

    /** At most one refresh per expired session: every concurrent 401 awaits the same result. */
    private val refreshLock = Mutex()

    /**
     * Each query entry becomes a URL parameter; no body and no per-call headers are sent.
     */
    suspend fun get(path: String, query: Map<String, String> = emptyMap()): JsonElement = send(HttpMethod.Get, path, query, null, emptyMap())

    /**
     * Per-call headers are added after clientHeaders in once, and Ktor's header() appends, so a
     * name present in both is sent with both values.
     */
    suspend fun post(path: String, body: JsonElement? = null, headers: Map<String, String> = emptyMap()): JsonElement =
        send(HttpMethod.Post, path, emptyMap(), body, headers)

    /** POST with a caller-chosen socket timeout. */
    suspend fun postWaiting(path: String, body: JsonElement, socketTimeoutMillis: Long): JsonElement =
        send(HttpMethod.Post, path, emptyMap(), body, emptyMap(), socketTimeout = socketTimeoutMillis)

    /**
     * Like the other non-GET verbs, this is never retried on a retryable status, only re-sent once
     * after a successful refresh.
     */
    suspend fun put(path: String, body: JsonElement? = null): JsonElement = send(HttpMethod.Put, path, emptyMap(), body, emptyMap())

    suspend fun patch(path: String, body: JsonElement? = null): JsonElement = send(HttpMethod.Patch, path, emptyMap(), body, emptyMap())

    suspend fun delete(path: String): JsonElement = send(HttpMethod.Delete, path, emptyMap(), null, emptyMap())

    /**
     * GET returning raw bytes, without the envelope unwrap of [get]. One refresh on 401,
     * `onUnauthenticated` when credentials are rejected for real; no other retries.
     */
    suspend fun getBytes(path: String): ByteArray {
        // The token is captured before the first attempt so that refreshOnce can tell whether
        // another caller has already replaced it.
        val sent = tokenProvider()
        var answer = bytesOnce(path)
        // A 401 on a request sent without a token is treated as a plain credential failure, so no
        // refresh is tried.
        if (answer.first.status == 401 && sent != null) {
            // When the refresh fails, the first 401 answer is kept and goes on to failureOf.
            if (refreshOnce(sent)) answer = bytesOnce(path)
        }
        val (response, bytes) = answer
        if (response.status in 200..299) return bytes
        // The failure body is decoded as UTF-8 text so failureOf can read it like any other error
        // body.
        val err = failureOf(response.status, bytes.decodeToString(), response.retryAfter)
        // Sign out only while a session is still held.
        if (err is Failure.Unauthenticated && tokenProvider() != null) onUnauthenticated()
        throw err
    }

    /**
     * Sends no Accept header and leaves the Answer body empty, because the raw bytes travel beside
     * it. Cancellation is rethrown so coroutine cancellation still propagates; every other
     * throwable, timeouts included, becomes Failure.Network.
     */
    private suspend fun bytesOnce(path: String): Pair<Answer, ByteArray> {
        val response: HttpResponse = try {
            http.prepareGet("$baseUrl/api/v1$path") {
                header(HttpHeaders.AcceptLanguage, locale)
                tokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                clientHeaders.forEach { (k, v) -> header(k, v) }
            }.execute()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            throw Failure.Network()
        }
        val answer = Answer(response.status.value, "", response.headers["Retry-After"])
        // Reads the whole response body into memory.
        return answer to response.call.body<ByteArray>()
    }

    /**
     * Multipart upload: a `file` part named [filename] plus extra text [fields]. One refresh
     * retry on 401 and no other retries.
     */
    @JvmOverloads
    suspend fun upload(
        path: String,
        bytes: ByteArray,
        filename: String,
        fields: Map<String, String>,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): JsonElement {
        val sent = tokenProvider()
        var answer = uploadOnce(path, bytes, filename, fields, onProgress)
        // This follows the same rule as getBytes: only a request that carried a token may trigger
        // a refresh, and at most one re-send follows.
        if (answer.status == 401 && sent != null) {
            if (refreshOnce(sent)) answer = uploadOnce(path, bytes, filename, fields, onProgress)
        }
        // Only a 2xx answer is unwrapped as an envelope. Any other status, including a second 401,
        // is turned into a thrown Failure.
        if (answer.status in 200..299) return unwrapEnvelope(answer.body)
        val err = failureOf(answer.status, answer.body, answer.retryAfter)
        if (err is Failure.Unauthenticated && tokenProvider() != null) onUnauthenticated()
        throw err
    }

    /** Multipart upload of a single `file` part with a caller-chosen HTTP method. */
    suspend fun uploadWith(
        method: String,
        path: String,
        bytes: ByteArray,
        filename: String,
    ): JsonElement {
        // This has the same one-refresh handling as upload, but sends no extra fields and reports
        // no progress.
        val sent = tokenProvider()
        var answer = uploadOnce(path, bytes, filename, emptyMap(), null, method)
        if (answer.status == 401 && sent != null) {
            if (refreshOnce(sent)) answer = uploadOnce(path, bytes, filename, emptyMap(), null, method)
        }
        if (answer.status in 200..299) return unwrapEnvelope(answer.body)
        val err = failureOf(answer.status, answer.body, answer.retryAfter)
        if (err is Failure.Unauthenticated && tokenProvider() != null) onUnauthenticated()
        throw err
    }

    /**
     * Sends [bytes] as one raw request body of [contentType]. Same one-refresh auth handling
     * as [upload]; a non-2xx is never re-sent here.
     */
    suspend fun sendBytes(
        method: String,
        path: String,
        bytes: ByteArray,
        contentType: String,
        onProgress: ((Long, Long) -> Unit)?,
    ): JsonElement {
        val sent = tokenProvider()
        var answer = sendBytesOnce(path, method, bytes, contentType, onProgress)
        // Because `&&` short-circuits, refreshOnce runs only for a 401 on a request that carried a
        // token.
        if (answer.status == 401 && sent != null && refreshOnce(sent)) {
            answer = sendBytesOnce(path, method, bytes, contentType, onProgress)
        }
        if (answer.status in 200..299) return unwrapEnvelope(answer.body)
        val err = failureOf(answer.status, answer.body, answer.retryAfter)
        if (err is Failure.Unauthenticated && tokenProvider() != null) onUnauthenticated()
        throw err
    }

    /**
     * A single attempt with no retry. Any failure to build or send the request, other than
     * cancellation, surfaces as Failure.Network.
     */
    private suspend fun sendBytesOnce(
        path: String,
        method: String,
        bytes: ByteArray,
        contentType: String,
        onProgress: ((Long, Long) -> Unit)?,
    ): Answer {
        val response: HttpResponse = try {
            http.prepareRequest("$baseUrl/api/v1$path") {
                this.method = HttpMethod.parse(method)
                header(HttpHeaders.Accept, "application/json")
                header(HttpHeaders.AcceptLanguage, locale)
                tokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                clientHeaders.forEach { (k, v) -> header(k, v) }
                setBody(ByteArrayContent(bytes, ContentType.parse(contentType)))
                // Ktor passes a null total when the length is unknown, and the byte count stands
                // in for it. For example, a 2048-byte body reports (sentSoFar, 2048).
                if (onProgress != null) onUpload { sentSoFar, total -> onProgress(sentSoFar, total ?: bytes.size.toLong()) }
            }.execute()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            throw Failure.Network()
        }
        // The body is read as text even on failure, so that failureOf and unwrapEnvelope both get
        // it.
        return Answer(response.status.value, response.bodyAsText(), response.headers["Retry-After"])
    }

    /**
     * The part's MIME type comes only from the text after the last dot, lowercased. "Scan.PDF"
     * gives application/pdf. A name with no dot is compared whole, so "README" falls to
     * application/octet-stream.
     */
    private suspend fun uploadOnce(
        path: String,
        bytes: ByteArray,
        filename: String,
        fields: Map<String, String>,
        onProgress: ((Long, Long) -> Unit)? = null,
        method: String = "POST",
    ): Answer {
        // Report the MIME type the file extension declares.
        val mime = when (filename.substringAfterLast('.').lowercase()) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            "heic" -> "image/heic"
            "gif" -> "image/gif"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            "m4a" -> "audio/mp4"
            "aac" -> "audio/aac"
            "pdf" -> "application/pdf"
            "txt" -> "text/plain"
            "doc" -> "application/msword"
            "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> "application/vnd.ms-excel"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            else -> "application/octet-stream"
        }
        val response: HttpResponse = try {
            http.prepareRequest("$baseUrl/api/v1$path") {
                // The method is set to POST here and then replaced at the later line by the parsed
                // [method]. The request therefore always goes out with [method], which defaults to
                // "POST".
                this.method = HttpMethod.Post
                setBody(
                    MultiPartFormDataContent(
                        formData {
                            fields.forEach { (name, value) -> append(name, value) }
                            // Text fields are appended first and the file part last, so the part
                            // order stays the same across attempts.
                            append("file", bytes, Headers.build {
                                append(HttpHeaders.ContentType, mime)
                                // Double quotes are removed so that the name cannot end the quoted
                                // value early; for example, a"b.png is sent as ab.png.
                                append(HttpHeaders.ContentDisposition, "filename=\"${filename.replace("\"", "")}\"")
                            })
                        },
                    ),
                )
                this.method = HttpMethod.parse(method)
                header(HttpHeaders.Accept, "application/json")
                header(HttpHeaders.AcceptLanguage, locale)
                tokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                clientHeaders.forEach { (k, v) -> header(k, v) }
                if (onProgress != null) onUpload { sentSoFar, total -> onProgress(sentSoFar, total ?: bytes.size.toLong()) }
            }.execute()
        } catch (ce: CancellationException) {
            throw ce
        } catch (_: Throwable) {
            throw Failure.Network()
        }
        return Answer(response.status.value, response.bodyAsText(), response.headers["Retry-After"])
    }

    /** Refreshes the session unless another caller already replaced [staleToken]. */
    private suspend fun refreshOnce(staleToken: String): Boolean = refreshLock.withLock {
        val current = tokenProvider()
        if (current != staleToken) return@withLock current != null
        onRefresh()
    }

    /**
     * mayRefresh is true only on the first pass, which limits each logical call to one refresh and
     * one re-send.
     */
    private suspend fun send(
        method: HttpMethod,
        path: String,
        query: Map<String, String>,
        body: JsonElement?,
        headers: Map<String, String>,
        mayRefresh: Boolean = true,
        socketTimeout: Long? = null,
    ): JsonElement {
        val sentToken = tokenProvider()
        val answer = call(method, path, query, body, headers, socketTimeout)
        // A 401 from the refresh endpoint itself never triggers another refresh, which avoids a
        // refresh that recurses into itself.
        if (answer.status == 401 && mayRefresh && sentToken != null && path != "/auth/refresh") {
            if (refreshOnce(sentToken)) {
                // The re-send goes through call again, so a GET keeps its own retries there, and
                // once reads the new token from tokenProvider.
                return send(method, path, query, body, headers, mayRefresh = false, socketTimeout = socketTimeout)
            }
        }
        if (answer.status in 200..299) return unwrapEnvelope(answer.body)
        val err = failureOf(answer.status, answer.body, answer.retryAfter)
        // Sign out only while a session is still held: a rejection of a session-less
        // request is a credential failure, not a dead session.
        if (err is Failure.Unauthenticated && tokenProvider() != null) onUnauthenticated()
        // The error is always thrown, including after onUnauthenticated has run.
        throw err
    }

    /**
     * One logical call: a GET is retried on retryable statuses and on non-timeout transport
     * errors, up to three attempts in all, while the retry credit lasts. Other methods are
     * never retried here: a lone POST may already have mutated the server.
     */
    private suspend fun call(
        method: HttpMethod,
        path: String,
        query: Map<String, String>,
        body: JsonElement?,
        headers: Map<String, String>,
        socketTimeout: Long?,
    ): Answer {
        // attempt counts sends within this call, from 1 to 3.
        var attempt = 1
        while (true) {
            val answer = try {
                once(method, path, query, body, headers, socketTimeout)
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Throwable) {
                // A timeout fails the call at once; other transport errors leave no answer.
                val timedOut = e is ConnectTimeoutException ||
                    e is SocketTimeoutException ||
                    e is HttpRequestTimeoutException
                // A timeout is never retried, even for a GET, so one slow endpoint cannot multiply
                // the wait.
                if (timedOut) throw Failure.Network()
                // A null answer means a transport error other than a timeout, which is a candidate
                // for retry.
                null
            }
            // Any status outside the retryable set, including 2xx and 401, ends the loop here and
            // refills one credit.
            if (answer != null && answer.status !in RetryPolicy.RETRYABLE_STATUSES) {
                synchronized(this) { retryCredit = minOf(fullCredit, retryCredit + 1) } // a non-retryable answer refills one credit
                return answer
            }
            // The pause is computed for every method, but it is only acted on in the GET test
            // below.
            val pause = backoff(answer, attempt)
            // All four conditions must hold for a retry. A null pause, meaning the server asked to
            // wait too long, ends the loop just as running out of credit or reaching the third
            // attempt does.
            if (method == HttpMethod.Get && attempt < RetryPolicy.MAX_ATTEMPTS && pause != null && trySpendCredit()) {
                delay(pause)
                attempt++
                continue
            }
            // A retryable answer that is not retried goes back to send, which turns it into a
            // Failure. A transport error that leaves no answer becomes Failure.Network.
            return answer ?: throw Failure.Network()
        }
    }

    /** Takes 10 credit when at least that much is left; false when it is not. */
    private fun trySpendCredit(): Boolean = synchronized(this) {
        if (retryCredit < 10) return@synchronized false
        retryCredit -= 10
        true
    }

    /**
     * Exceptions are not caught here, so call decides whether a transport error is retried or
     * fails the call.
     */
    private suspend fun once(
        method: HttpMethod,
        path: String,
        query: Map<String, String>,
        body: JsonElement?,
        headers: Map<String, String>,
        socketTimeout: Long?,
    ): Answer {
        val response = http.prepareRequest("$baseUrl/api/v1$path") {
            this.method = method
            // This per-request setting overrides the 45 s client-wide socket timeout for this
            // request only.
            socketTimeout?.let {
                timeout {
                    socketTimeoutMillis = it
                }
            }
            query.forEach { (k, v) -> parameter(k, v) }
            header(HttpHeaders.Accept, "application/json")
            header(HttpHeaders.AcceptLanguage, locale)
            tokenProvider()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
            clientHeaders.forEach { (k, v) -> header(k, v) }
            headers.forEach { (k, v) -> header(k, v) }
            body?.let { setBody(TextContent(it.toString(), ContentType.Application.Json)) }
        }.execute()
        // The Retry-After header is kept raw, and backoff parses it against the current time.
        return Answer(response.status.value, response.bodyAsText(), response.headers["Retry-After"])
    }

    /**
     * Wait before the next attempt, or null when the server asks for longer than
     * [RetryPolicy.MAX_RETRY_AFTER]. Without a server hint: full jitter below an
     * exponential ceiling.
     */
    private fun backoff(answer: Answer?, attempt: Int): Duration? {
        // A server hint is looked for only when there is an answer; a transport error goes
        // straight to the jittered delay.
        val serverHint = answer?.let { parseRetryAfter(it.status, it.retryAfter, Clock.System.now()) }
        if (serverHint != null) {
            if (serverHint > RetryPolicy.MAX_RETRY_AFTER) return null
            return serverHint
        }
        // The ceiling doubles with each attempt: attempt 1 gives BASE_DELAY, attempt 2 gives twice
        // that, and the result is never more than MAX_DELAY.
        val ceiling = minOf(RetryPolicy.MAX_DELAY, RetryPolicy.BASE_DELAY * (1 shl (attempt - 1)))
        // nextDouble is in [0, 1), so the wait can be anything from zero up to just under the
        // ceiling.
        return ceiling * random.nextDouble() // full jitter, uniform [0, ceiling)
    }
}
