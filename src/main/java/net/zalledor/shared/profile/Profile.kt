/*
 * Turns the signed-in employee's server record into display-ready profile data and runs the
 * language-save and account-closure calls. `credentialState` classifies each certification, and
 * `Profile.view` builds the hero, credential rows and skills from the JSON that `load` fetches,
 * taking every visible word from the `Strings` instance. `saveLocale`, `closureImpact` and `close`
 * call the session's API and turn any other error into failure text, `null` or a failed `Answer`
 * instead of throwing. `CancellationException` is always rethrown first, so coroutine cancellation
 * still propagates.
 */
package net.zalledor.shared.profile

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.config.ZalledorConfig
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.requests.Tone
import net.zalledor.shared.requests.bool
import net.zalledor.shared.requests.num
import net.zalledor.shared.requests.str

/**
 * The certification's state, derived from the server's status and days-until-expiry.
 * A negative day count counts as expired; 60 days or fewer counts as expiring.
 */
fun credentialState(status: String?, daysUntilExpiry: Int?): CredentialState = when {
    // Expiry is checked first, so it wins over every other status: for example, "PENDING" with -3
    // days gives Expired.
    status == "EXPIRED" || (daysUntilExpiry != null && daysUntilExpiry < 0) -> CredentialState.Expired
    status == "PENDING" -> CredentialState.Pending
    status == "REJECTED" -> CredentialState.Rejected
    // This is reached only for statuses other than the three above: 60 days gives Expiring and 61
    // gives Valid. A null day count always ends as Valid.
    daysUntilExpiry != null && daysUntilExpiry <= 60 -> CredentialState.Expiring
    else -> CredentialState.Valid
}

/**
 * The profile + account-closure domain, read from the signed-in [Session].
 *
 * It maps raw profile/closure echoes onto already-localized rows and words.
 * [close] signs out on success.
 */
class Profile(private val session: Session, private val s: Strings) {

    /** The profile hero + credentials + skills. */
    @Throws(Failure::class, CancellationException::class)
    suspend fun load(): ProfileView = view(session.api.get("/employees/me") as JsonObject)

    /**
     * This is a pure mapping with no network. Missing keys fall back to an empty string, `null` or
     * "—" instead of failing.
     */
    internal fun view(me: JsonObject): ProfileView {
        // Each localized field is read under its `_en`, `_ar` and bare key, and
        // `Format.localizedName` picks among them.
        fun named(key: String): String? =
            Format.localizedName(str(me, "${key}_en"), str(me, "${key}_ar"), str(me, key))
        val department = named("department")
        val role = named("role")
        // A missing or non-array value gives an empty list, and elements that aren't objects are
        // dropped silently.
        val certs = (me["certifications"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        val skills = (me["skills"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        // Role and department are joined with a middle dot, and the result is `null` instead of
        // empty when both are absent. For example, a role of "Nurse" alone gives "Nurse". An empty
        // `photo_url` is treated as absent.
        return ProfileView(
            named("display_name").orEmpty(),
            listOfNotNull(role, department).joinToString(" \u00b7 ").ifEmpty { null },
            str(me, "photo_url")?.takeIf { it.isNotEmpty() },
            str(me, "gender"),
            str(me, "employee_number").orEmpty(),
            department,
            when (str(me, "employment_status")) {
                "ACTIVE" -> s.get(K.employmentActive)
                "ON_LEAVE" -> s.get(K.employmentOnLeave)
                "SUSPENDED" -> s.get(K.employmentSuspended)
                "TERMINATED" -> s.get(K.employmentTerminated)
                else -> "—"
            },
            certs.map(::credential),
            skills.map { str(it, "name_en") ?: str(it, "name_ar") ?: str(it, "code").orEmpty() },
        )
    }

    private fun credential(c: JsonObject): CredentialRow {
        // The number is truncated by `toInt`. When the key is absent it stays `null`, so the state
        // then depends on the status alone.
        val daysUntil = num(c, "days_until_expiry")?.toInt()
        val expires = str(c, "expires_at")
        val state = credentialState(str(c, "status"), daysUntil)
        val (status, tone) = when (state) {
            CredentialState.Pending -> s.get(K.certPending) to Tone.Info
            CredentialState.Rejected -> s.get(K.certRejected) to Tone.Bad
            CredentialState.Expired -> s.get(K.certExpired) to Tone.Bad
            CredentialState.Expiring -> s.get(K.certExpiring) to Tone.Warn
            CredentialState.Valid -> s.get(K.certValid) to Tone.Good
        }
        // With no localized name, the title falls back to the upper-cased code and the second
        // argument flags that fallback.
        val localized = Format.localizedName(str(c, "name_en"), str(c, "name_ar"), str(c, "name"))
        return CredentialRow(
            localized ?: str(c, "code").orEmpty().uppercase(),
            localized == null,
            expires?.let {
                // An Expiring row shows the day count, for example "days" to "12". Other states
                // show the formatted date. Without `expires_at` the detail is `null` whatever the
                // state.
                if (state == CredentialState.Expiring) s.fill(K.certExpiresIn, "days" to "$daysUntil")
                else s.fill(K.certValidUntil, "date" to Format.dateIso(it, s))
            },
            status,
            tone,
        )
    }

    /** Saves the language pick to the server preferences. `null` = saved; otherwise the failure text. */
    suspend fun saveLocale(code: String): String? = try {
        // The picked code goes through `ZalledorConfig.serverLanguage` before it is sent.
        session.api.patch("/employees/me/preferences", buildJsonObject { put("locale", ZalledorConfig.serverLanguage(code)) })
        null
    } catch (e: CancellationException) { throw e } catch (e: Throwable) { net.zalledor.shared.auth.failureText(e, s) }

    /** The pre-close impact summary, or `null` when it can't be read. */
    suspend fun closureImpact(): ClosureImpact? = try {
        // A reply that isn't an object gives `null`, the same result as a thrown failure.
        val echo = session.api.get("/employees/me/closure") as? JsonObject ?: return null
        // Missing counts count as 0, and 0 suppresses the matching line.
        val shifts = num(echo, "future_shifts")?.toInt() ?: 0
        val requests = num(echo, "open_requests")?.toInt() ?: 0
        ClosureImpact(
            if (shifts > 0) s.fill(K.closeAccountShifts, "count" to shifts) else null,
            if (requests > 0) s.fill(K.closeAccountRequests, "count" to "$requests") else null,
            if (bool(echo, "sole_approver") == true) s.get(K.closeAccountSoleApprover) else null,
        )
    } catch (e: CancellationException) { throw e } catch (e: Throwable) { null }

    /**
     * Does [typed] satisfy the close gate? The localized close word, `close` and `delete` give `CLOSE`;
     * the Arabic words give `إغلاق`. Comparison is normalized Arabic-safely (trim + case-fold + أإآ→ا).
     */
    fun acceptedWord(typed: String): String? {
        // Trimming, turning the hamza-carrying alef forms into a bare alef and lower-casing make
        // differently typed spellings compare equal.
        fun normalize(text: String) = text.trim().replace(Regex("[أإآ]"), "ا").lowercase()
        val native = normalize(s.get(K.closeAccountWord))
        val t = normalize(typed)
        return when {
            // The `isNotEmpty` check keeps empty input from matching when the localized word
            // normalizes to empty.
            t.isNotEmpty() && t == native -> "CLOSE"
            t == "close" || t == "delete" -> "CLOSE"
            // Input is compared after `normalize`, hence the bare-alef spellings here, while the
            // returned word keeps its original form.
            t == "اغلاق" || t == "حذف" -> "إغلاق"
            else -> null
        }
    }

    /**
     * Close the account. On success signs out and answers with the closed toast;
     * otherwise answers with the failure text (stays signed in).
     */
    suspend fun close(word: String): Answer = try {
        // `signOut` runs only after the post returns without throwing. If `signOut` itself throws,
        // the catch also yields a failed `Answer`.
        session.api.post("/employees/me/closure", buildJsonObject { put("confirm", word) })
        session.signOut()
        Answer(true, s.get(K.accountClosedToast))
    } catch (e: CancellationException) { throw e } catch (e: Throwable) { Answer(false, null, refusal = net.zalledor.shared.auth.failureText(e, s)) }

    /** The version line. `—` when absent; otherwise the version wrapped in left-to-right isolates. */
    fun versionLine(version: String?): String {
        // A `null` version gives a bare dash with no isolate marks around it.
        val value = version?.let { "\u2066$it\u2069" } ?: "—"
        return s.fill(K.versionLine, "version" to value)
    }
}
