/*
 * Wraps the account endpoints behind suspend calls that return display-ready results. Settings,
 * countries and sessions are read from JSON replies into value types, and each write turns its
 * outcome into an answer object carrying localized text from Strings. Every write catches in the
 * same order: CancellationException is rethrown so coroutine cancellation still propagates,
 * Failure.Domain is mapped by its code, and any other Throwable goes through failureText. The read
 * calls catch nothing, so their failures, including a reply of the wrong JSON type, reach the
 * caller. Country sorting and country search both use fold, so they compare names the same way.
 */
package net.zalledor.shared.profile

import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.requests.bool
import net.zalledor.shared.requests.str

/**
 * Logic for managing the account: the phone number, the photo, the linked
 * identities, the sessions open on devices and the e-mail change. The server
 * signals a rejection as a failure, so every call catches it and turns it into
 * an answer; only cancellation is rethrown.
 */
class Account(private val session: Session, private val s: Strings) {

    /**
     * The account as it stands on the server.
     */
    suspend fun settings(): AccountSettings =
        settingsOf(session.api.get("/accounts/me/settings") as JsonObject)

    /**
     * Reads the reply of `/accounts/me/settings`: the profile fields, the
     * linked identity providers and the pending e-mail change.
     */
    internal fun settingsOf(d: JsonObject): AccountSettings {
        // A missing or non-array identities field yields an empty list, and entries without a
        // provider string are dropped, so both linked flags are then false.
        val identities = (d["identities"] as? JsonArray).orEmpty()
            .filterIsInstance<JsonObject>()
            .mapNotNull { it.str("provider") }
        // A pending_email that is absent or not an object gives a null pendingEmail.
        val pending = d["pending_email"] as? JsonObject
        // Absent text fields become empty strings or null, and an empty photo_url counts as no
        // photo. Only an explicit true sets hasProfile. The provider names are matched
        // case-sensitively against the upper-case values.
        return AccountSettings(
            email = d.str("email") ?: "",
            gender = d.str("gender"),
            hasProfile = d.bool("has_profile") == true,
            phoneCountry = d.str("phone_country"),
            phoneNational = d.str("phone_national") ?: "",
            photoUrl = d.str("photo_url")?.takeIf(String::isNotEmpty),
            google = "GOOGLE" in identities,
            apple = "APPLE" in identities,
            pendingEmail = pending?.str("new_email"),
        )
    }

    /**
     * The countries of the registry with their flags, sorted by their folded
     * localized name.
     */
    suspend fun countries(): List<Country> {
        // The cast throws if the reply is not an array; nothing here catches it.
        val raw = session.api.get("/registry/countries") as JsonArray
        return raw
            .filterIsInstance<JsonObject>()
            .map { obj ->
                val code = obj.str("code") ?: ""
                // A country without a code gets an empty code and an empty flag, and its name
                // falls back to the code when neither localized name is present.
                Country(
                    code = code,
                    name = Format.localizedName(obj.str("name_en"), obj.str("name_ar")) ?: code,
                    dial = obj.str("dial_code") ?: "",
                    flag = flagOf(code),
                    nameAr = obj.str("name_ar") ?: "",
                    nameEn = obj.str("name_en") ?: "",
                    hasDirectory = obj.bool("has_directory") == true,
                )
            }
            .sortedBy { fold(it.name) }
    }

    /**
     * The countries matching the search by name, code or dial prefix.
     */
    fun matchCountries(all: List<Country>, query: String): List<Country> =
        pickCountries(all, query, dial = true, directoryOnly = false)

    /**
     * The countries matching the search by Arabic or English name or by code,
     * and by dial prefix when [dial] is set and the search is a number. With
     * [directoryOnly] the countries with a directory come first, the previous
     * order being kept inside each group. An empty search returns them all.
     */
    fun pickCountries(
        all: List<Country>,
        query: String,
        dial: Boolean,
        directoryOnly: Boolean,
    ): List<Country> {
        // The query is trimmed before folding, so a search of only spaces counts as empty.
        val q = fold(query.trim())
        // sortedBy is stable, so directory countries move to the front while each group keeps the
        // order of all.
        val source = if (directoryOnly) all.sortedBy { if (it.hasDirectory) 0 else 1 } else all
        if (q.isEmpty()) return source
        // The dial test runs on the folded query, and a single leading plus is allowed. For
        // example, "+96" gives digits "96", which matches a dial code of "+966" because its plus
        // is stripped before startsWith.
        val digits = if (dial && Regex("^\\+?[0-9]+$").matches(q)) q.removePrefix("+") else null
        // A country matches if either folded name contains the query, if its code equals the query
        // exactly (the code is lower-cased, the query already is), or if its dial code starts with
        // the digits.
        return source.filter { c ->
            fold(c.nameAr).contains(q) ||
                fold(c.nameEn).contains(q) ||
                c.code.lowercase() == q ||
                (digits != null && c.dial.removePrefix("+").startsWith(digits))
        }
    }

    /**
     * Whether saving these two fields would change the stored phone number.
     */
    fun phoneChanged(settings: AccountSettings, country: String?, number: String): Boolean =
        (country ?: "") != (settings.phoneCountry ?: "") ||
            number.trim() != settings.phoneNational

    /**
     * Saves the phone number. A null country or an empty number is sent as
     * `null`. Nothing is sent when nothing changed.
     */
    suspend fun savePhone(settings: AccountSettings, country: String?, number: String): PhoneAnswer {
        // A null country compares equal to a stored null, and the number is compared trimmed. For
        // example, stored "SA" and "5012" against input "SA" and " 5012 " count as unchanged, so
        // nothing is sent and the answer is a failure carrying the nothing-changed text.
        if (!phoneChanged(settings, country, number)) {
            return PhoneAnswer(ok = false, toast = s.get(K.editProfileNothingChanged))
        }
        return try {
            // Both keys are always present; clearing a field is sent as an explicit JSON null
            // rather than by leaving the key out.
            val body = buildJsonObject {
                if (country != null) put("country", country) else put("country", JsonNull)
                val trimmed = number.trim()
                if (trimmed.isEmpty()) put("number", JsonNull)
                else put("number", trimmed)
            }
            session.api.put("/accounts/me/phone", body)
            PhoneAnswer(ok = true, toast = s.get(K.accountSavedToast))
        } catch (e: CancellationException) {
            // This catch must stay before the Throwable catch, or cancellation would be turned
            // into a failed answer.
            throw e
        } catch (e: Failure.Domain) {
            // Phone problems go to phoneError, preferring the field's own message over the server
            // message, so they can be shown next to the number; any other domain error becomes a
            // general error.
            if (e.fieldErrors.containsKey("phone_national") || e.code == "PHONE_INVALID") {
                PhoneAnswer(ok = false, toast = null, phoneError = e.fieldErrors["phone_national"] ?: e.serverMessage)
            } else {
                PhoneAnswer(ok = false, toast = null, error = e.serverMessage)
            }
        } catch (e: Throwable) {
            PhoneAnswer(ok = false, toast = null, error = failureText(e, s))
        }
    }

    /**
     * Uploads a new profile photo; an empty file name is sent as `photo.jpg`.
     */
    suspend fun uploadPhoto(bytes: ByteArray, filename: String): Answer = photoCall {
        // The server's reply is not read; reaching the next step without a throw is what counts as
        // success.
        session.api.uploadWith(
            method = "PUT",
            path = "/accounts/me/photo",
            bytes = bytes,
            filename = filename.ifEmpty { "photo.jpg" },
        )
    }

    /**
     * Uses the picture of the linked Google account as the profile photo.
     */
    suspend fun googlePhoto(): Answer = photoCall {
        session.api.post("/accounts/me/photo/google")
    }

    /**
     * Removes the profile photo from the server.
     */
    suspend fun removePhoto(): Answer = photoCall(done = K.photoRemovedToast) {
        session.api.delete("/accounts/me/photo")
    }

    /**
     * done defaults to the saved text; removePhoto passes the removed text instead. Only the
     * NO_GOOGLE_PICTURE code gets its own localized text; other domain errors show the server's
     * message.
     */
    private suspend fun photoCall(done: K = K.photoSavedToast, call: suspend () -> Unit): Answer =
        try {
            call()
            Answer(true, s.get(done))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Failure.Domain) {
            Answer(false, if (e.code == "NO_GOOGLE_PICTURE") s.get(K.photoGoogleNone) else e.serverMessage)
        } catch (e: Throwable) {
            Answer(false, failureText(e, s))
        }

    /**
     * Links an identity with the token from the provider's sign-in. Apple sends
     * an `identity_token`, the others an `id_token`.
     */
    suspend fun link(provider: String, token: String): Answer {
        // Only the exact lower-case "apple" selects the identity_token key; any other value,
        // including "Apple", sends id_token.
        val apple = provider == "apple"
        return try {
            // The provider is placed in the path exactly as given.
            session.api.post(
                "/accounts/me/identities/$provider",
                buildJsonObject {
                    if (apple) put("identity_token", token)
                    else put("id_token", token)
                },
            )
            Answer(true, s.fill(K.connectedLinkedToast, "provider" to providerName(provider)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Failure.Domain) {
            // The two known codes get localized texts naming the provider; any other code shows
            // the server's message.
            val msg = when (e.code) {
                "IDENTITY_IN_USE" -> s.fill(K.connectedInUse, "provider" to providerName(provider))
                "PROVIDER_ALREADY_LINKED" -> s.fill(K.connectedOtherLinked, "provider" to providerName(provider))
                else -> e.serverMessage
            }
            Answer(false, msg)
        } catch (e: Throwable) {
            Answer(false, failureText(e, s))
        }
    }

    /**
     * Unlinks an identity.
     */
    suspend fun unlink(provider: String): Answer =
        try {
            // Unlike link, domain errors are not singled out here, so every failure goes through
            // failureText.
            session.api.delete("/accounts/me/identities/$provider")
            Answer(true, s.fill(K.connectedUnlinkedToast, "provider" to providerName(provider)))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Answer(false, failureText(e, s))
        }

    /**
     * "Apple" for `apple`, "Google" for anything else.
     */
    fun providerName(provider: String): String = if (provider == "apple") "Apple" else "Google"

    /**
     * Title of the unlink confirmation.
     */
    fun unlinkTitle(provider: String): String =
        s.fill(K.connectedUnlinkTitle, "provider" to providerName(provider))

    /**
     * Requests a change to a new e-mail address after checking its shape.
     */
    suspend fun sendEmailChange(email: String): EmailAnswer {
        if (!SHAPE.matches(email.trim())) {
            return EmailAnswer(ok = false, fieldError = s.get(K.loginEmailInvalid))
        }
        return try {
            session.api.post("/accounts/me/email-change", buildJsonObject { put("new_email", email.trim()) })
            EmailAnswer(ok = true)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Failure.Domain) {
            // In-use and same-address errors go to fieldError, the field-level slot, while other
            // domain errors go to error.
            when (e.code) {
                "EMAIL_IN_USE" -> EmailAnswer(ok = false, fieldError = s.get(K.securityInUse))
                "SAME_EMAIL" -> EmailAnswer(ok = false, fieldError = s.get(K.securitySame))
                else -> EmailAnswer(ok = false, error = e.serverMessage)
            }
        } catch (e: Throwable) {
            EmailAnswer(ok = false, error = failureText(e, s))
        }
    }

    /**
     * Confirms the e-mail change with the code sent to the new address.
     */
    suspend fun verifyEmailChange(code: String): Answer {
        // Only the length is checked, without trimming; codes of six or more characters are sent
        // as typed.
        if (code.length < 6) return Answer(false, null, refusal = s.get(K.otpTooShort))
        return try {
            session.api.post("/accounts/me/email-change/verify", buildJsonObject { put("code", code) })
            Answer(true, s.get(K.securityChangedToast))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Failure.Domain) {
            Answer(false, null, refusal = e.serverMessage)
        } catch (e: Failure.Unauthenticated) {
            // The server message may be null here, unlike in the domain case, so the wrong-code
            // text stands in.
            Answer(false, null, refusal = e.serverMessage ?: s.get(K.otpWrong))
        } catch (e: Throwable) {
            Answer(false, null, refusal = failureText(e, s))
        }
    }

    /**
     * Cancels the pending e-mail change.
     */
    suspend fun cancelEmailChange(): Answer =
        try {
            session.api.delete("/accounts/me/email-change")
            Answer(true, s.get(K.securityCancelledToast))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Answer(false, failureText(e, s))
        }

    /**
     * The sentence describing the pending address, isolated for bidirectional text.
     */
    fun pendingBody(email: String): String =
        s.fill(K.securityPendingBody, "email" to "\u2066${email}\u2069")

    /**
     * The sessions open on devices, with their app version and last activity.
     */
    suspend fun sessions(): List<DeviceSession> {
        val raw = session.api.get("/accounts/me/sessions") as JsonArray
        // Entries that are not objects are skipped. A missing id becomes an empty string, which
        // endSession would still place in its path.
        return raw.filterIsInstance<JsonObject>().map { obj ->
            DeviceSession(
                id = obj.str("id") ?: "",
                title = Format.dotLine(
                    listOf(obj.str("device_label") ?: "", obj.str("device_os") ?: ""),
                ).takeIf { it.isNotEmpty() },
                build = obj.str("app_version")?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?.let { s.fill(K.sessionsAppVersion, "version" to "\u2066$it\u2069") },
                // An unparsable timestamp is left out
                seen = obj.str("last_seen_at")?.let { runCatching { Instant.parse(it) }.getOrNull() }
                    ?.let { s.fill(K.sessionsLastSeen, "when" to Format.stamp(it, s)) },
                current = obj.bool("current") == true,
            )
        }
    }

    /**
     * Ends one session.
     */
    suspend fun endSession(id: String): Answer =
        sessionCall(done = K.sessionsEndedToast) {
            // The id is placed into the path as given.
            session.api.post("/accounts/me/sessions/$id/revoke")
        }

    /**
     * Ends every session other than the current one.
     */
    suspend fun endOthers(): Answer =
        sessionCall(done = K.sessionsEndedOthersToast) {
            session.api.post("/accounts/me/sessions/revoke-others")
        }

    /**
     * Runs a session call and turns its outcome into an answer instead of throwing.
     */
    private suspend fun sessionCall(done: K, call: suspend () -> Unit): Answer =
        try {
            call()
            Answer(true, s.get(done))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Answer(false, failureText(e, s))
        }

    /**
     * These helpers need no instance, so they can be called without a Session or Strings.
     */
    companion object {
        /** Shape of an e-mail address. */
        private val SHAPE = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")

        /** Flag emoji from the ISO 3166 alpha-2 code: each letter A-Z maps to its
         *  regional indicator symbol. */
        fun flagOf(iso2: String): String = buildString {
            // Upper-casing lets lower-case codes work. Characters outside A-Z are skipped, so a
            // code with other characters yields a shorter flag or an empty string.
            for (ch in iso2.uppercase()) {
                val intCh = ch.code
                if (intCh in 65..90) {
                    // For example, 'S' (83) gives 0x1F1E6 + 18 = 0x1F1F8, and 'A' gives 0x1F1E6;
                    // the two symbols together form one flag.
                    appendCodePoint(0x1F1E6 + (intCh - 65))
                }
            }
        }

        /**
         * Appends a supplementary code point as a UTF-16 surrogate pair.
         */
        private fun StringBuilder.appendCodePoint(cp: Int) {
            // Correct only for code points from 0x10000 to 0x10FFFF, which holds for every value
            // flagOf passes. For example, 0x1F1F8 gives offset 0xF1F8, a lead of 0xD800 + 0x3C =
            // 0xD83C and a trail of 0xDC00 + 0x1F8 = 0xDDF8.
            val offset = cp - 0x10000
            append(Char(0xD800 + (offset shr 10))) // lead surrogate
            append(Char(0xDC00 + (offset and 0x3FF))) // trail surrogate
        }

        /**
         * Folds a name for searching: lower case, Arabic diacritics removed and
         * letter variants unified.
         */
        fun fold(t: String): String {
            // Lower-casing first makes Latin names and codes match regardless of case; the Arabic
            // steps after it do not depend on case.
            var s = t.lowercase()
            s = s.replace(Regex("[\u064B-\u065F\u0670\u0640]"), "") // diacritics and tatweel
            s = s.replace(Regex("[\u0623\u0625\u0622\u0671]"), "\u0627") // أ إ آ ٱ → ا
            s = s.replace('\u0649', '\u064A') // ى → ي
            s = s.replace('\u0629', '\u0647') // ة → ه
            return s
        }
    }
}
