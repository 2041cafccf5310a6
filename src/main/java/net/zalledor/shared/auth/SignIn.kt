/*
 * The sign-in steps the sign-in screens call (SignIn: email code, password with a second factor,
 * Google and Apple), each answering with a StepResult that carries the text to show. Also turns
 * request failures into user-facing text and an optional reference line, and stamps the error
 * time that the review prompt uses.
 */
package net.zalledor.shared.auth

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import net.zalledor.shared.api.Failure
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.onboarding.Onboarding
import net.zalledor.shared.store.ReviewPrompt

/** The visible reference of a failed request, wrapped in bidi isolates; none for NotFound. */
fun failureReference(e: Throwable, s: Strings): String? {
    val id = (e as? Failure)?.requestId ?: return null
    // NotFound gets no reference even when it carries a request id.
    if (e is Failure.NotFound) return null
    // U+2066 and U+2069 isolate the id so it does not reorder the surrounding text.
    return s.fillOne(K.errorRequestId, "id", "\u2066$id\u2069")
}

/** Shared failure-text decision; also records the error time. */
fun failureText(e: Throwable, s: Strings): String {
    // Every call records the time first, whatever the failure type.
    noteError()
    return when (e) {
        is Failure.Network -> s.get(K.errorNetwork)
        is Failure.Domain -> e.serverMessage
        is Failure.Forbidden -> s.get(K.forbiddenTitle)
        is Failure.NotFound -> s.get(K.errorNotFound)
        is Failure.RateLimited -> s.get(K.loginRateLimited)
        else -> s.get(K.errorGeneric)
    }
}

@JvmName("failureTextOf") fun Throwable.failureText(s: Strings): String = failureText(this, s)

/** Records the time of the latest error for the review prompt. */
fun noteError() {
    ReviewPrompt.lastErrorAt = Clock.System.now()
}

/**
 * The sign-in steps behind the sign-in screens. Each step runs one [Session] call and answers
 * with a [StepResult]: ok, or the text to show. A successful sign-in lands in [Session.state].
 */
class SignIn(
    private val session: Session,
    private val s: Strings,
    /** The web client id that Google issues ID tokens for. */
    val googleServerClientId: String,
) {
    val genericError: String get() = s[K.errorGeneric]
    val or: String get() = s[K.loginOr]
    val continueWithApple: String get() = s[K.gateContinueWithApple]
    val continueWithGoogle: String get() = s[K.gateContinueWithGoogle]

    /** Asks for a one-time code for [email]; an empty or malformed address is refused here. */
    suspend fun sendCode(email: String): StepResult {
        val address = email.trim()
        if (!EMAIL.matches(address)) return StepResult(false, s[K.loginEmailInvalid])
        return step { StepResult(true, issued = session.requestOtp(address)) }
    }

    /** Asks for a new code for [email]. */
    suspend fun resend(email: String): StepResult = step { StepResult(true, issued = session.requestOtp(email.trim())) }

    /** Trades the code for the session; [challenge] finishes a password sign-in's second factor. */
    suspend fun verifyWith(email: String, code: String, challenge: String?): StepResult {
        val clean = cleanCode(code)
        if (clean.length < CODE_LENGTH) return StepResult(false, s[K.otpTooShort])
        return step {
            session.verifyOtp(email.trim(), clean, challenge)
            StepResult(true)
        }
    }

    /** Email and password; an account with a second factor answers with its challenge. */
    suspend fun password(email: String, password: String): StepResult {
        if (email.isBlank() || password.isEmpty()) return StepResult(false, s[K.loginPasswordIncomplete])
        return step { StepResult(true, challenge = session.signInWithPassword(email.trim(), password)) }
    }

    /** Trades a provider's ID token ("google", "apple") for the session. */
    suspend fun federated(provider: String, idToken: String): StepResult = step {
        session.signInWithProvider(provider, idToken)
        StepResult(true)
    }

    /** The typed code with Arabic-Indic digits made Latin and everything but digits dropped. */
    fun cleanCode(text: String): String = Onboarding.asciiDigits(text).filter { it in '0'..'9' }.take(CODE_LENGTH)

    /** Seconds left before a resend, as m:ss. */
    fun countdown(seconds: Int): String = "${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}"

    /**
     * Apple's web sign-in page; Apple posts its answer to the back end, which sends the app's
     * callback link (AppleCallbackActivity) with the same [state].
     */
    fun appleWebUrl(state: String): String = APPLE_AUTHORIZE + listOf(
        "client_id" to APPLE_SERVICE_ID,
        "redirect_uri" to "${session.api.baseUrl}/api/v1/auth/login/apple/callback",
        "response_type" to "code id_token",
        "response_mode" to "form_post",
        "scope" to "email",
        "state" to state,
    ).joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, Charsets.UTF_8)}" }

    /** True when the person closed Apple's page without signing in. */
    fun appleWebCancelled(query: String): Boolean = params(query)["error"] == "user_cancelled_authorize"

    /** The ID token of a callback answering [state]; null for any other answer. */
    fun appleWebToken(query: String, state: String): String? {
        val p = params(query)
        return if (p["state"] == state) p["id_token"]?.ifEmpty { null } else null
    }

    /** Runs one step; a failure becomes its text, and the flags the code screen reads. */
    private suspend fun step(call: suspend () -> StepResult): StepResult = try {
        call()
    } catch (c: CancellationException) {
        throw c
    } catch (e: Throwable) {
        val code = (e as? Failure.Domain)?.code
        StepResult(
            ok = false,
            error = when {
                e is Failure.RateLimited -> s[K.otpRateLimited]
                e is Failure.Network -> s[K.loginOffline]
                code == "OTP_INVALID" || code == "OTP_EXPIRED" -> s[K.otpWrong]
                code == "MFA_REQUIRED" -> s[K.loginSecondFactorRequired]
                e is Failure.Unauthenticated && e.code == "INVALID_CREDENTIALS" -> s[K.loginPasswordRefused]
                e is Failure.Unauthenticated -> e.serverMessage ?: s[K.errorGeneric]
                else -> failureText(e, s)
            },
            exhausted = code == "OTP_EXHAUSTED",
            needsPassword = code == "PASSWORD_REQUIRED",
        )
    }

    private fun params(query: String): Map<String, String> = query.split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
    }

    private companion object {
        const val CODE_LENGTH = 6
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        const val APPLE_AUTHORIZE = "https://appleid.apple.com/auth/authorize?"
        const val APPLE_SERVICE_ID = "net.zalledor.signin"
    }
}
