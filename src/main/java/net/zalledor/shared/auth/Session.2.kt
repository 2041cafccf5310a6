/*
 * Holds the signed-in session. Sign-in calls post credentials, storeTokens keeps the returned
 * tokens in memory and in the SecureStore, and loadPrincipal reads /auth/me to choose the
 * Destination published on the state flow. The ApiClient built here reads the in-memory access
 * token on each request and calls back into refresh and forgetLocally, so token rotation and
 * revoked-token logout run through this class. boot should run first on start, since only it loads
 * a stored access token into memory.
 */
package net.zalledor.shared.auth

import io.ktor.client.engine.HttpClientEngine
import java.util.concurrent.CancellationException
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.config.ZalledorConfig
import net.zalledor.shared.store.SecureStore

/**
 * The session lifecycle: obtain tokens from the server, keep them in the [SecureStore],
 * load the principal and decide where the app goes next (onboarding, home, no access,
 * login). The API layer calls [refresh] and [forgetLocally] through its callbacks, so a
 * revoked token logs the app out itself.
 */
class Session(
    private val store: SecureStore,
    baseUrl: String = "https://api.app.example",
    clientHeaders: Map<String, String> = emptyMap(),
    engine: HttpClientEngine? = null,
) {
    private val _state = MutableStateFlow(SessionState())

    /** Observable session state. */
    val state: StateFlow<SessionState> = _state.asStateFlow()
    val current: SessionState get() = _state.value
    /**
     * Reflects only the in-memory token, which stays null until boot or a sign-in sets it, even
     * when the store still holds one.
     */
    val hasToken: Boolean get() = accessToken != null

    /** Platform name sent with the push token registration. */
    var pushPlatform: String = "android"

    /**
     * Called from [forgetLocally] — the path every local sign-out passes through,
     * including the API layer's revoked-token path — so embedders can drop their
     * push state.
     */
    var onForgetPush: (() -> Unit)? = null

    /**
     * The token lambda reads accessToken at call time, so a token saved by storeTokens applies to
     * the next request without rebuilding the client.
     */
    val api: ApiClient = ApiClient(
        baseUrl = baseUrl,
        tokenProvider = { accessToken },
        onRefresh = ::refresh,
        onUnauthenticated = ::forgetLocally,
        engine = engine,
    )

    private var accessToken: String? = null
    /**
     * Kept so signOut can name the device token to drop; it is set even when no session exists.
     */
    private var pushToken: String? = null

    /** The locale API responses are localized to. */
    fun setLanguage(lang: String) {
        api.locale = ZalledorConfig.serverLanguage(lang)
    }

    /**
     * The id is created once and written back, so later instances on the same store reuse it.
     * Adding the pair last overrides any caller-supplied X-Device-Id.
     */
    init {
        // Stable per-install id, sent on every call.
        val deviceId = store.read(INSTALL_ID)
            ?: Uuid.random().toString().also { store.write(INSTALL_ID, it) }
        api.clientHeaders = clientHeaders + ("X-Device-Id" to deviceId)
    }

    suspend fun boot() {
        // copy keeps the current principal and destination, so a retry after a failed boot does
        // not blank the screen.
        _state.value = _state.value.copy(busy = true, failed = false)
        accessToken = store.read(ACCESS)
        if (accessToken == null) {
            _state.value = SessionState(destination = Destination.Login, busy = false)
            return
        }
        try {
            loadPrincipal()
        } catch (c: CancellationException) {
            throw c
        } catch (gone: Failure.Unauthenticated) {
            // The server no longer accepts the session, so it is ended remotely where possible and
            // always locally.
            signOut()
        } catch (_: Throwable) {
            // Offline at boot: keep the session, let the screen retry.
            _state.value = _state.value.copy(busy = false, failed = true)
        }
    }

    /** Passwordless sign-in: ask for a code, then trade it for the session. */
    suspend fun requestOtp(email: String): Boolean {
        val out = api.post("/auth/login/email", buildJsonObject { put("email", email) }) as? JsonObject
        // Any other code_delivery value, or a reply that is not an object, yields false.
        return out?.text("code_delivery") == "issued"
    }

    /** [challenge] is the MFA challenge from [signInWithPassword], when the password
     *  step demanded a second factor. */
    suspend fun verifyOtp(email: String, code: String, challenge: String? = null) {
        storeTokens(api.post("/auth/login/verify", buildJsonObject {
            put("email", email)
            put("code", code)
            // The challenge is sent only when finishing a password sign-in that asked for a second
            // factor.
            if (challenge != null) put("mfa_challenge", challenge)
        }))
        loadPrincipal()
    }

    /** Federated sign-in: a provider id token obtained by the native flow, exchanged
     *  for the session. */
    suspend fun signInWithProvider(provider: String, idToken: String) {
        // The provider string goes into the path unchanged, so it must match a server route.
        storeTokens(api.post("/auth/login/$provider", buildJsonObject {
            put("id_token", idToken)
        }))
        loadPrincipal()
    }

    /** Sign in with email + password. Returns the MFA challenge when a second factor
     *  is owed (finish with verifyOtp(email, code, challenge)), null when signed in. */
    suspend fun signInWithPassword(email: String, password: String): String? {
        val raw = api.post("/auth/login/password", buildJsonObject {
            put("email", email)
            put("password", password)
            put("accepts_challenge", true)
        }) as JsonObject
        // A challenge returns early with no tokens stored; the caller finishes through verifyOtp.
        raw.text("mfa_challenge")?.let { return it }
        storeTokens(raw)
        loadPrincipal()
        return null
    }

    /**
     * Rotate the refresh token. True iff a fresh access token is now stored — false
     * means there is no refresh token or the server rejected it, and the user must
     * sign in again. Network, throttling, unexpected and paused failures throw instead.
     */
    suspend fun refresh(): Boolean {
        // With no stored refresh token there is nothing to rotate, so it returns false without a
        // request.
        val token = store.read(REFRESH) ?: return false
        return try {
            storeTokens(api.post("/auth/refresh", buildJsonObject {
                put("refresh_token", token)
            }))
            true
        } catch (e: Failure) {
            // Transient failures propagate so callers can retry instead of logging out; any other
            // Failure, such as a rejected token, becomes false.
            when (e) {
                is Failure.Network, is Failure.RateLimited,
                is Failure.Unexpected, is Failure.Paused -> throw e
                else -> false
            }
        }
    }

    /**
     * Register this device's push token with the server. The token is remembered for
     * sign-out; without a session nothing is sent.
     */
    suspend fun registerPush(token: String) {
        pushToken = token
        // When signed out it returns before any request, but the token is still kept for a later
        // signOut.
        if (accessToken == null) return
        try {
            api.post("/device-tokens", buildJsonObject {
                put("token", token)
                put("platform", pushPlatform)
            })
        } catch (c: CancellationException) {
            throw c
        } catch (_: Throwable) {
            // Push is best-effort; a missed registration never blocks the session.
        }
    }

    /**
     * Sign out on the server (best-effort), then forget the session locally.
     */
    suspend fun signOut(allDevices: Boolean = false) {
        // Read before forgetLocally deletes it, so the server can revoke this exact refresh token.
        val refresh = store.read(REFRESH)
        try {
            api.post("/auth/sign-out", buildJsonObject {
                // Without a refresh token this session cannot be named, so all-device sign-out is
                // requested whatever allDevices says.
                if (refresh == null) {
                    put("all_devices", true)
                } else {
                    put("refresh_token", refresh)
                    put("all_devices", allDevices)
                }
                pushToken?.let { put("device_token", it) }
            })
        } catch (c: CancellationException) {
            throw c
        } catch (_: Throwable) {
            // Ignored: tokens are removed locally anyway.
        }
        // Reached whatever the server call did, so the session always ends locally unless the
        // coroutine is cancelled.
        forgetLocally()
    }

    /** Reads /auth/me again, so a changed onboarding block or grant lands in [state]. */
    suspend fun reload() = loadPrincipal()

    /**
     * Keep collecting [state] on the main scope and hand every value to [onChange];
     * the returned handle stops the collection.
     */
    fun watch(onChange: (SessionState) -> Unit): WatchHandle {
        // Runs on MainScope, and because a StateFlow replays its value, onChange first gets the
        // current state.
        val job = mainScope.launch { state.collect { onChange(it) } }
        return WatchHandle { job.cancel() }
    }

    /**
     * Created on the first watch call; a Session that is never watched creates no scope.
     */
    private val mainScope: CoroutineScope by lazy { MainScope() }

    /**
     * Local only: nothing is sent to the server, and the install id survives. Login is published
     * last, after tokens and push state are gone.
     */
    suspend fun forgetLocally() {
        accessToken = null
        pushToken = null
        onForgetPush?.invoke()
        store.delete(ACCESS)
        store.delete(REFRESH)
        _state.value = SessionState(destination = Destination.Login, busy = false)
    }

    // Internals.

    private fun storeTokens(raw: JsonElement) {
        val obj = raw as JsonObject
        // A reply without access_token throws before anything is written, so the previous tokens
        // remain; inside refresh this Unexpected is rethrown.
        val access = obj.text("access_token") ?: throw Failure.Unexpected(null, null, false, null)
        accessToken = access
        store.write(ACCESS, access)
        // Written only when present, so a reply without a refresh token keeps the previous one.
        obj.text("refresh_token")?.let { store.write(REFRESH, it) }
    }

    /**
     * renewed limits the guard below to one retry: the second call always goes on to pick a
     * destination.
     */
    private suspend fun loadPrincipal(renewed: Boolean = false) {
        val me = api.get("/auth/me") as JsonObject
        val principal = Principal.fromMe(me)

        // Stale-grant guard: a principal with an assignment but no employee id and no
        // verification review ability is loaded again once, after a token refresh.
        if (!renewed && principal.hasAssignment &&
            principal.employeeId == null && !principal.can("verification.review")
        ) {
            // Any Failure from refresh, transient ones included, counts as not renewed, so a
            // sign-in caller gets a failed state instead of an exception.
            if (try { refresh() } catch (_: Failure) { false }) {
                loadPrincipal(renewed = true)
            } else {
                // The fetched principal is not published; state keeps its earlier destination with
                // failed set.
                _state.value = _state.value.copy(busy = false, failed = true)
            }
            return
        }

        val onboarding = me["onboarding"] as? JsonObject
        // Order matters: with onboarding present and hasAssignment false the result is Onboarding,
        // not NoAccess.
        val destination = when {
            onboarding != null -> Destination.Onboarding
            !principal.hasAssignment -> Destination.NoAccess
            else -> Destination.Home
        }
        _state.value = SessionState(principal, onboarding, destination, busy = false)
    }

    /**
     * Store keys; renaming them orphans values already written under the old names.
     */
    companion object {
        const val ACCESS = "zalledor.access"
        const val REFRESH = "zalledor.refresh"
        const val INSTALL_ID = "install.id"
    }
}
