/*
 * Runs a manager's edit of one nurse's profile. open fetches the profile into a DetailsOriginal,
 * draft seeds a DetailsDraft from it, and the input filters and withResidency reshape that draft.
 * changes compares the draft with the original to build a JSON body; check uses it to decide
 * whether the sheet may be saved, and save sends it as a PATCH with the reason added. The original
 * must stay the loaded snapshot, because every comparison is made against it.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Account
import net.zalledor.shared.requests.Answer

/**
 * Manager edit of a nurse's profile details: loads the current fields, keeps an edit draft, and
 * [save] sends only what changed plus a mandatory `reason`.
 */
class Details(
    private val session: Session,
    private val s: Strings,
) {
    /**
     * This is a getter, so each call reads the session's current api.
     */
    private val api get() = session.api

    /** The account of this session. */
    fun account() = Account(session, s)

    /**
     * open and save both use this URL, so a load and its save reach the same profile.
     */
    private fun url(ward: String, id: String) =
        "/departments/$ward/nurses/$id/profile"

    /** Loads the nurse's current fields. */
    suspend fun open(ward: String, id: String): DetailsOriginal {
        // If the response is not a JSON object, the cast throws.
        val r = api.get(url(ward, id)) as JsonObject
        // The five text fields default to blank, while the coded fields stay null when they are
        // absent.
        return DetailsOriginal(
            first = r.textOrEmpty("first_name"),
            middle = r.textOrEmpty("middle_name"),
            last = r.textOrEmpty("last_name"),
            civil = r.textOrEmpty("civil_number"),
            employee = r.textOrEmpty("employee_number"),
            gender = r.t("gender"),
            residency = r.t("residency"),
            nationality = r.o("nationality")?.t("code"),
            phoneCountry = r.t("phone_country"),
            phone = r.t("phone_e164"),
        )
    }

    /** Absent fields come back as null — an edit draft must show them as blank, not "null". */
    private fun JsonObject.textOrEmpty(key: String) = t(key).orEmpty()

    /** A fresh draft for the body, seeded with the original [o]. */
    fun draft(o: DetailsOriginal) = DetailsDraft(
        first = o.first, middle = o.middle, last = o.last,
        civil = o.civil, employee = o.employee,
        gender = o.gender, residency = o.residency,
        nationality = o.nationality, phoneCountry = o.phoneCountry,
        // The phone and the reason start blank: only a typed phone number is sent.
        phone = "", reason = "",
    )

    /**
     * The residency toggle: `OMANI` forces the Omani nationality, and choosing `RESIDENT` drops an
     * Omani nationality; otherwise the nationality is kept.
     */
    fun withResidency(d: DetailsDraft, residency: String): DetailsDraft = d.copy(
        residency = residency,
        nationality = when {
            // This forces "OM" whatever nationality was picked before.
            residency == "OMANI" -> "OM"
            // A non-Omani nationality survives the switch to RESIDENT; only "OM" is cleared.
            residency == "RESIDENT" && d.nationality == "OM" -> null
            else -> d.nationality
        },
    )

    /** Name fields keep ASCII letters, spaces and `.'-`. */
    fun nameInput(v: String) = v.filter { it in 'A'..'Z' || it in 'a'..'z' || it in " .'-" }

    /** The civil number is the fixed 10-digit field: digits only, hard-capped. */
    fun civilInput(v: String) = v.filter { it.isDigit() }.take(10)

    /** The employee number keeps ASCII letters and digits plus ` /._-`. */
    fun employeeInput(v: String) = v.filter { it.isLetterOrDigit() && it.code < 128 || it in " /._-" }

    /** The draft with one text field typed, through that field's input filter. */
    fun withFirst(d: DetailsDraft, v: String) = d.copy(first = nameInput(v))
    fun withMiddle(d: DetailsDraft, v: String) = d.copy(middle = nameInput(v))
    fun withLast(d: DetailsDraft, v: String) = d.copy(last = nameInput(v))
    fun withCivil(d: DetailsDraft, v: String) = d.copy(civil = civilInput(v))
    fun withEmployee(d: DetailsDraft, v: String) = d.copy(employee = employeeInput(v))

    /** The PATCH body: only the fields that differ from the loaded values. */
    internal fun changes(o: DetailsOriginal, d: DetailsDraft): JsonObject = buildJsonObject {
        // Compares trimmed values, so " Amal " against "Amal" counts as unchanged.
        fun text(key: String, value: String, was: String) {
            val v = value.trim()
            // A blank value is never put, so this body cannot clear a text field.
            if (v.isNotEmpty() && v != was) put(key, v)
        }
        text("first_name", d.first, o.first)
        text("middle_name", d.middle, o.middle)
        text("last_name", d.last, o.last)
        text("civil_number", d.civil, o.civil)
        text("employee_number", d.employee, o.employee)
        // A null choice is skipped rather than sent as a removal.
        d.gender?.let { if (it != o.gender) put("gender", it) }
        d.residency?.let { if (it != o.residency) put("residency", it) }
        // nationality_code only rides along with a RESIDENT residency.
        if (d.residency == "RESIDENT") d.nationality?.let {
            // Under OMANI the forced "OM" is never sent, because this branch runs only for
            // RESIDENT.
            if (it != o.nationality) put("nationality_code", it)
        }
        // A typed phone number is sent only together with its dial code.
        d.phoneCountry?.let {
            // The phone is not compared with the original; any typed number is sent as a change.
            val nat = d.phone.trim()
            if (nat.isNotEmpty()) {
                put("phone_country", it)
                put("phone_national", nat)
            }
        }
    }

    /** Legibility of the edit sheet: which requirement is missing, with the inline reason hint. */
    fun check(o: DetailsOriginal, d: DetailsDraft): DetailsCheck {
        // check builds the same body that save will send, so "ready" matches what would actually
        // be sent.
        val changed = changes(o, d)
        val first = d.first.isBlank()
        val last = d.last.isBlank()
        // All four conditions must hold: something changed, the reason is valid, and first and
        // last names are not blank.
        val ready = changed.isNotEmpty() && reasonValid(d.reason) && !first && !last
        return DetailsCheck(
            ready,
            if (ready) null else s[if (changed.isEmpty()) K.adminEditNothing else K.adminReasonHint],
            first,
            last,
        )
    }

    /** The phone row's label: "Phone · current number on file". */
    fun phoneLabel(o: DetailsOriginal): String =
        o.phone?.let { "${s[K.adminPhone]} · ${s.fill(K.adminEditCurrentPhone, "phone" to it)}" }
            ?: s[K.adminPhone]

    /**
     * PATCHes the changed fields with the trimmed reason. Domain failures are worded by
     * [adminFailureText]; a Forbidden failure is flagged on the answer.
     */
    suspend fun save(ward: String, id: String, o: DetailsOriginal, d: DetailsDraft): Answer {
        return try {
            // The reason is always added to the body, even though changes never produces a
            // "reason" key itself.
            api.patch(url(ward, id), JsonObject(changes(o, d) + ("reason" to JsonPrimitive(d.reason.trim()))))
            Answer(true, s[K.adminEditedToast], true)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of turning into a failed
            // Answer.
            throw cause
        } catch (cause: Throwable) {
            // Domain failures get their own wording; every other failure goes through
            // failureMessage with the forbidden text as its fallback.
            val domain = cause is Failure.Domain
            Answer(
                false,
                if (domain) adminFailureText(s, cause as Failure.Domain)
                else failureMessage(cause, s, s[K.actionForbidden]),
                forbidden = cause is Failure.Forbidden,
            )
        }
    }
}
