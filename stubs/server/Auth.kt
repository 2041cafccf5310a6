/*
 * Sign-in for the server stand-in: one-time email codes (printed to stdout as
 * `[mail] sign-in code for EMAIL: CODE`, the stand-in for mail), password sign-in with a second
 * factor (`mfa_challenge`, finished by a code through /auth/login/verify), provider sign-in (always
 * refused: no provider token can be checked here), access and refresh tokens with rotation,
 * sign-out of one device or all, `/auth/me` with the account's permissions, and push device
 * tokens. Also the helpers every area uses: `account()` (the signed-in account from the bearer
 * token, else 401) and `need()` (a permission within a scope, else 403).
 *
 * Rules: a code is 6 digits, lasts 10 minutes and allows 5 wrong tries; a new code for the same
 * email is refused for 30 seconds (429 with Retry-After). An email with no account signs up: the
 * first verified code makes a new account that starts onboarding. The access token lasts
 * `-Dzalledor.server.accessTokenSeconds` (default 900); the refresh token 30 days, and each
 * refresh replaces it. Error codes: OTP_INVALID (details.attempts_left), OTP_EXHAUSTED,
 * OTP_EXPIRED, PASSWORD_REQUIRED, MFA_REQUIRED, MFA_CHALLENGE_INVALID, OTP_RATE_LIMITED (429),
 * INVALID_CREDENTIALS (401), PROVIDER_TOKEN_INVALID (401), REFRESH_TOKEN_INVALID (401),
 * AUTH_REQUIRED / TOKEN_INVALID / TOKEN_EXPIRED (401).
 */
package net.zalledor.stubs.server

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.JsonObject

/** An issued code; [challenge] is set when it finishes a password sign-in. */
class OneTimeCode(val code: String, val challenge: String?, val sentAt: Instant, val expiresAt: Instant, var triesLeft: Int)

/** One signed-in device: its current refresh token is the key of `AuthState.refresh`. */
class SignInSession(val id: String, val accountId: String, val deviceId: String?, var refreshExpires: Instant)

class AccessToken(val sessionId: String, val expiresAt: Instant)

class AuthState {
    /** The one live code per email. */
    val codes = mutableMapOf<String, OneTimeCode>()
    val sessions = mutableMapOf<String, SignInSession>()
    val access = mutableMapOf<String, AccessToken>()
    /** Refresh token → session id. */
    val refresh = mutableMapOf<String, String>()
}

private val random = SecureRandom()
private val CODE_LIFE: Duration = Duration.ofMinutes(10)
private val RESEND_AFTER: Duration = Duration.ofSeconds(30)
private const val TRIES = 5
private val REFRESH_LIFE: Duration = Duration.ofDays(30)
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

private fun accessLife(): Duration = Duration.ofSeconds(System.getProperty("zalledor.server.accessTokenSeconds")?.toLongOrNull() ?: 900)

private fun token(prefix: String): String {
    val bytes = ByteArray(24).also(random::nextBytes)
    return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

fun Router.auth() {
    post("/auth/login/email") {
        val email = email()
        issueCode(email, null)
        ok(obj("code_delivery" to "issued", "expires_in" to CODE_LIFE.seconds, "resend_after" to RESEND_AFTER.seconds))
    }

    post("/auth/login/verify") {
        val email = email()
        val code = required("code")
        val challenge = body.str("mfa_challenge")
        val auth = db.auth
        val live = auth.codes[email]
        if (live == null || db.now() >= live.expiresAt) {
            auth.codes.remove(email)
            fail(400, "OTP_EXPIRED", say("This code has expired. Ask for a new one.", "انتهت صلاحية هذا الرمز. اطلب رمزًا جديدًا."))
        }
        if (challenge != live.challenge) {
            if (challenge == null) fail(400, "PASSWORD_REQUIRED", say("Sign in with your password first.", "سجّل الدخول بكلمة المرور أولًا."))
            fail(400, "MFA_CHALLENGE_INVALID", say("This sign-in has expired. Start again.", "انتهت صلاحية تسجيل الدخول هذا. ابدأ من جديد."))
        }
        if (code != live.code) {
            live.triesLeft--
            if (live.triesLeft <= 0) {
                auth.codes.remove(email)
                fail(400, "OTP_EXHAUSTED", say("Too many wrong tries. Ask for a new code.", "محاولات خاطئة كثيرة. اطلب رمزًا جديدًا."), details = obj("attempts_left" to 0))
            }
            fail(400, "OTP_INVALID", say("That code is not right.", "هذا الرمز غير صحيح."), details = obj("attempts_left" to live.triesLeft))
        }
        auth.codes.remove(email)
        val account = accountByEmail(email) ?: signUp(email)
        // A code alone does not open an account that has a second factor: its password comes first.
        if (account.bool("mfa") == true && challenge == null) {
            fail(400, "PASSWORD_REQUIRED", say("Sign in with your password first.", "سجّل الدخول بكلمة المرور أولًا."))
        }
        ok(openSession(account))
    }

    post("/auth/login/password") {
        val email = email()
        val password = required("password")
        val account = accountByEmail(email)
        if (account == null || account.str("password") == null || account.str("password") != password) {
            fail(401, "INVALID_CREDENTIALS", say("The email or password is not right.", "البريد الإلكتروني أو كلمة المرور غير صحيحة."))
        }
        if (account.bool("mfa") != true) return@post ok(openSession(account))
        if (body.bool("accepts_challenge") != true) {
            fail(400, "MFA_REQUIRED", say("This account needs a second sign-in step.", "هذا الحساب يحتاج إلى خطوة تحقق ثانية."))
        }
        val challenge = token("mfa_")
        issueCode(email, challenge)
        ok(obj("mfa_challenge" to challenge, "code_delivery" to "issued", "expires_in" to CODE_LIFE.seconds))
    }

    // No provider token can be verified here (there is no Google or Apple), so every one is
    // refused the way the back end refuses a token whose signature it cannot check.
    post("/auth/login/{provider}") {
        val provider = param("provider")
        if (provider !in setOf("google", "apple")) fail(404, "NOT_FOUND", "Unknown sign-in provider $provider")
        required("id_token")
        val name = provider.replaceFirstChar { it.uppercase() }
        fail(401, "PROVIDER_TOKEN_INVALID", say("The $name sign-in could not be verified.", "تعذّر التحقق من تسجيل الدخول عبر $name."))
    }

    post("/auth/refresh") {
        val old = required("refresh_token")
        val auth = db.auth
        val session = auth.refresh[old]?.let { auth.sessions[it] }
        if (session == null || db.now() >= session.refreshExpires) {
            auth.refresh.remove(old)
            fail(401, "REFRESH_TOKEN_INVALID", say("Your session has ended. Sign in again.", "انتهت جلستك. سجّل الدخول مرة أخرى."))
        }
        // Rotation: the token just used stops working.
        auth.refresh.remove(old)
        ok(tokensFor(session))
    }

    post("/auth/sign-out") {
        val auth = db.auth
        // The refresh token names this device's session; without a live one, the bearer token does.
        val session = body.str("refresh_token")?.let { auth.refresh[it] }?.let { auth.sessions[it] } ?: signedIn()
        val ending = if (body.bool("all_devices") == true) auth.sessions.values.filter { it.accountId == session.accountId } else listOf(session)
        ending.toList().forEach { endSession(it.id) }
        body.str("device_token")?.let { t -> db.rows("device_tokens").removeAll { it.str("token") == t } }
        noContent()
    }

    get("/auth/me") { ok(me(account())) }

    post("/device-tokens") {
        val account = account()
        val token = required("token")
        db.rows("device_tokens").removeAll { it.str("token") == token }
        val row = db.insert("device_tokens", obj(
            "token" to token,
            "platform" to (body.str("platform") ?: "android"),
            "account_id" to account.str("id"),
            "device_id" to headers["x-device-id"],
            "registered_at" to db.now().toString(),
        ))
        ok(row.pick("token", "platform", "registered_at"), 201)
    }
}

/** The body's email, trimmed and lowercased; 422 when it is not an email. */
private fun Call.email(): String {
    val email = required("email").lowercase()
    if (!EMAIL.matches(email)) {
        fail(422, "INVALID_EMAIL", say("Enter a valid email address.", "أدخل بريدًا إلكترونيًا صحيحًا."), mapOf("email" to "invalid"))
    }
    return email
}

private fun Call.accountByEmail(email: String): JsonObject? = db.rows("accounts").firstOrNull { it.str("email").equals(email, true) }

/** A new account for an email that had none: no permissions yet, onboarding from its first step. */
private fun Call.signUp(email: String): JsonObject =
    db.insert("accounts", obj("id" to db.newId("acc"), "email" to email, "onboarded" to false, "grants" to emptyList<Any>()))

/** Makes and "mails" a new code, unless one went out less than 30 seconds ago. */
private fun Call.issueCode(email: String, challenge: String?) {
    val now = db.now()
    val last = db.auth.codes[email]
    // The password step sends the second factor on every right password; only the email step is paced.
    if (challenge == null && last != null && last.challenge == null && now < last.sentAt + RESEND_AFTER) {
        val wait = Duration.between(now, last.sentAt + RESEND_AFTER).seconds.coerceAtLeast(1)
        fail(429, "OTP_RATE_LIMITED", say("Wait $wait seconds before asking for a new code.", "انتظر $wait ثانية قبل طلب رمز جديد."),
            details = obj("retry_after" to wait), headers = mapOf("Retry-After" to wait.toString()))
    }
    val code = (random.nextInt(900_000) + 100_000).toString()
    db.auth.codes[email] = OneTimeCode(code, challenge, now, now + CODE_LIFE, TRIES)
    println("[mail] sign-in code for $email: $code")
}

private fun Call.openSession(account: JsonObject): JsonObject {
    val session = SignInSession(db.newId("ses"), account.str("id")!!, headers["x-device-id"], db.now())
    db.auth.sessions[session.id] = session
    return tokensFor(session)
}

/** A new access token and a new refresh token for the session. */
private fun Call.tokensFor(session: SignInSession): JsonObject {
    val now = db.now()
    val access = token("at_")
    val refresh = token("rt_")
    // To the millisecond: a token issued late in a second lasts its whole life.
    db.auth.access[access] = AccessToken(session.id, Instant.now() + accessLife())
    db.auth.refresh[refresh] = session.id
    session.refreshExpires = now + REFRESH_LIFE
    return obj("access_token" to access, "refresh_token" to refresh, "token_type" to "Bearer", "expires_in" to accessLife().seconds)
}

/** Ends one signed-in session: its access and refresh tokens stop working. */
fun Call.endSession(id: String) {
    val auth = db.auth
    auth.sessions.remove(id)
    auth.access.values.removeIf { it.sessionId == id }
    auth.refresh.values.removeIf { it == id }
}

/** The session of the bearer token: 401 when it is missing, unknown or expired. */
fun Call.signedIn(): SignInSession {
    val bearer = headers["authorization"]?.takeIf { it.startsWith("Bearer ", true) }?.substring(7)?.trim()
        ?: fail(401, "AUTH_REQUIRED", say("Sign in first.", "سجّل الدخول أولًا."))
    val token = db.auth.access[bearer]
    val session = token?.let { db.auth.sessions[it.sessionId] }
        ?: fail(401, "TOKEN_INVALID", say("Your session has ended. Sign in again.", "انتهت جلستك. سجّل الدخول مرة أخرى."))
    if (Instant.now() >= token.expiresAt) fail(401, "TOKEN_EXPIRED", say("Your session has expired.", "انتهت صلاحية جلستك."))
    return session
}

/** The signed-in account from the bearer token (401 as [signedIn]). */
fun Call.account(): JsonObject =
    db.find("accounts", signedIn().accountId) ?: fail(401, "TOKEN_INVALID", say("Your session has ended. Sign in again.", "انتهت جلستك. سجّل الدخول مرة أخرى."))

/**
 * The account's permissions as `/auth/me` lists them: one row per permission of each granted role, and
 * the ward head's for the ward of each of her deputy windows that runs today.
 */
fun Db.permissions(account: JsonObject): List<JsonObject> = (account.list("grants") + rows("deputies").filter {
    it.str("employee_id") == account.str("employee_id") && it.str("state") == "ACTIVE" && today().toString() in it.str("date_from")!!..it.str("date_to")!!
}.map { obj("role" to "head_nurse", "scope_id" to it.str("department_id")) }).flatMap { g ->
    val role = seed.obj("roles")?.obj(g.str("role").orEmpty()) ?: return@flatMap emptyList()
    role.texts("permissions").map { obj("permission" to it, "scope_type" to role.str("scope_type"), "scope_id" to g.str("scope_id")) }
}

/**
 * The signed-in account, when it holds [permission] within a scope that covers [departmentId]
 * (a platform scope covers all, a hospital scope its departments, a department scope itself;
 * no department: any scope will do); else 403.
 */
fun Call.need(permission: String, departmentId: String? = null): JsonObject {
    val account = account()
    val hospital = departmentId?.let { db.find("departments", it)?.str("hospital_id") }
    val held = db.permissions(account).filter { it.str("permission") == permission }.any {
        departmentId == null || when (it.str("scope_type")) {
            "platform" -> true
            "hospital" -> it.str("scope_id") == hospital
            else -> it.str("scope_id") == departmentId
        }
    }
    if (!held) fail(403, "FORBIDDEN", say("You do not have access to this.", "ليس لديك صلاحية لهذا."))
    return account
}

/** `/auth/me`: who is signed in, what they may do, and, until they finish it, their onboarding. */
fun Call.me(account: JsonObject): JsonObject {
    val employee = db.find("employees", account.str("employee_id"))
    val hospital = db.find("hospitals", db.find("departments", employee?.str("department_id"))?.str("hospital_id"))
    return obj(
        "id" to account.str("id"),
        "email" to account.str("email"),
        "name_en" to (employee?.str("name_en") ?: account.str("name_en")),
        "name_ar" to (employee?.str("name_ar") ?: account.str("name_ar")),
        "employee_id" to employee?.str("id"),
        "organization_id" to hospital?.str("organization_id"),
        "has_password" to (account.str("password") != null),
        "mfa_enabled" to (account.bool("mfa") == true),
        "permissions" to db.permissions(account),
        "onboarding" to if (account.bool("onboarded") == true) null else onboardingBlock(account),
    )
}
