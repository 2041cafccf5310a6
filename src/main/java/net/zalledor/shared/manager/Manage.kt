/*
 * Turns a fetched employee record into a ManageView and sends a manager's changes for that
 * employee through the session's ApiClient. Reads such as record, roles, targets and catalogue
 * fetch JSON and pass it to pure builders like viewOf and targetsOf. Every write except define
 * goes through act, which turns success or any failure into an Answer carrying a localized
 * message. The ManageView keeps the raw record, so fields, changes and targets later compare
 * against it without fetching again. define returns the new id or a failure message as a pair
 * instead of an Answer.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException

import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/**
 * Employee management for a manager — suspend / offboard /
 * reactivate / re-assign a posting / edit HR fields and competencies.
 */
class Manage(
    private val session: Session,
    private val s: Strings,
) {
    /**
     * A getter rather than a stored field, so each call reads session.api afresh instead of
     * keeping one captured at construction.
     */
    private val api: ApiClient get() = session.api

    /** The employee record + this subject's postings, ready to render. */
    suspend fun record(id: String): ManageView = viewOf(id, api.get("/employees/$id") as JsonObject)

    /**
     * Pure assembly of the view from a record the caller has already fetched —
     * the same call [record] makes.
     */
    internal fun viewOf(id: String, e: JsonObject): ManageView {
        val status = t(e, "employment_status")
        val name = name(e, "display_name") ?: ""
        val code = t(e, "employee_number")
        // A new Workforce is built here only to turn the status code into its label. The label is
        // joined with the possibly null employee number.
        val summary = Format.dotLine(listOf(code, Workforce(session, s).employmentLabel(status)))
        // With no principal the left side is null, and id is non-null, so the comparison is false
        // and the record is not treated as self.
        val isSelf = session.current.principal?.employeeId == id
        // A note explains why the manager cannot act: the record is their own,
        // or the employment has ended.
        val note = when {
            // The self check comes first, so a manager viewing their own terminated record gets
            // the self note, not the ended one.
            isSelf -> s.get(K.manageSelf)
            status == "TERMINATED" -> s.get(K.manageEnded)
            else -> null
        }
        val suspended = status == "SUSPENDED"
        // Missing string fields in an assignment become empty strings, but department_id stays
        // null; targets drops those nulls when collecting held wards.
        val posts = objects(e["assignments"]).map {
            Posting(
                t(it, "id") ?: "",
                t(it, "department_id"),
                name(it, "department_name") ?: "",
                t(it, "role_id") ?: "",
                name(it, "role_name") ?: "",
                on(it, "is_charge_capable"),
            )
        }
        // The untouched record goes in as raw so that fields and changes can compare edits against
        // what the server sent.
        return ManageView(name, summary, note, suspended, posts, e)
    }

    /** The suspension prompt line, naming who is being suspended. */
    fun suspendBody(v: ManageView) = s.fill(K.manageSuspendBody, "name" to v.name)

    /** The offboarding prompt line, naming who is being offboarded. */
    fun offboardBody(v: ManageView) = s.fill(K.manageOffboardBody, "name" to v.name)

    // Each mutation runs through act. Reactivate takes no reason and posts an
    // empty body.
    suspend fun suspend(id: String, reason: String) =
        act { api.post("/employees/$id/suspend", buildJsonObject { put("reason", reason) }) }

    suspend fun offboard(id: String, reason: String) =
        act { api.post("/employees/$id/offboard", buildJsonObject { put("reason", reason) }) }

    /**
     * Reactivation sends an empty JSON object rather than no body.
     */
    suspend fun reactivate(id: String) = act { api.post("/employees/$id/reactivate", buildJsonObject { }) }

    /**
     * setCharge and setRole both PATCH the same assignment path with a single field, so each call
     * changes only that one attribute.
     */
    suspend fun setCharge(id: String, p: Posting, on: Boolean) = act {
        api.patch("/employees/$id/assignments/${p.id}", buildJsonObject { put("is_charge_capable", on) })
    }

    suspend fun setRole(id: String, p: Posting, role: String) = act {
        api.patch("/employees/$id/assignments/${p.id}", buildJsonObject { put("role_id", role) })
    }

    /**
     * Moving to another ward is a POST to the assignment's transfer path, not a PATCH of
     * department_id.
     */
    suspend fun transfer(id: String, p: Posting, ward: String) = act {
        api.post("/employees/$id/assignments/${p.id}/transfer", buildJsonObject { put("department_id", ward) })
    }

    /**
     * Cancellation is rethrown so that coroutine cancellation propagates instead of being reported
     * as a failed save. Any other throwable becomes a false Answer whose message falls back to the
     * forbidden text, and forbidden is set only for Failure.Forbidden.
     */
    private suspend fun act(block: suspend () -> Unit): Answer {
        return try {
            block()
            Answer(true, s.get(K.manageSaved))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Answer(
                false,
                failureMessage(e, s, s.get(K.actionForbidden)),
                forbidden = e is Failure.Forbidden,
            )
        }
    }

    /** The roles picker — the roles a posting can be given, for one ward. */
    suspend fun roles(ward: String): List<RoleOption> {
        // Roles are requested for one department with purpose=manage, and each row is reduced to
        // id, code and name, with empty strings for missing values.
        val rows = listRows(
            api.get("/roles", mapOf("department_id" to ward, "purpose" to "manage")),
        )
        return rows.map {
            RoleOption(t(it, "id") ?: "", t(it, "code") ?: "", name(it) ?: "")
        }
    }

    /**
     * The other wards this person could transfer into — for the target picker.
     *
     * Only active wards of the same facility, excluding the ward itself and
     * wards the person is already posted into.
     */
    suspend fun targets(v: ManageView, p: Posting): List<Ward> {
        // Only one page of up to 50 departments is requested, so candidates come from those rows
        // alone.
        val all = listRows(api.get("/departments", mapOf("page_size" to "50")))
        val current = p.ward
        // Wards of every posting the person holds, with null ward ids dropped; the ward being left
        // is in here too.
        val posted = v.postings.mapNotNull { it.ward }.toSet()
        return targetsOf(all, current, posted)
    }

    /**
     * Pure: the candidate list, given the wards, the ward being left, and the
     * wards already held.
     */
    internal fun targetsOf(all: List<JsonObject>, current: String?, posted: Set<String>): List<Ward> {
        // The facility is taken from the ward being left.
        val facility =
            all.firstOrNull { t(it, "id") == current }?.let { t(it, "facility_id") }
                ?: return emptyList()
        // If current is null or not among the rows, the function has already returned an empty
        // list. Example: rows A(f1, ACTIVE), B(f1, ACTIVE), C(f2, ACTIVE) and D(f1, INACTIVE),
        // current A and posted {A}, give [B].
        return all
            .filter {
                t(it, "facility_id") == facility &&
                    t(it, "id") != current &&
                    t(it, "id") !in posted &&
                    t(it, "status") == "ACTIVE"
            }
            .map { Ward(t(it, "id") ?: "", name(it) ?: "") }
    }

    /** The editable HR fields, seeded from the record for the edit sheet. */
    fun fields(v: ManageView): HrFields {
        // The English name defaults to an empty string, while employment type and joining date
        // stay null when the record lacks them.
        val e = v.raw
        return HrFields(
            t(e, "display_name_en") ?: "",
            t(e, "employment_type"),
            t(e, "joining_date"),
        )
    }

    /** Employment type, labelled. */
    val types: List<Labeled>
        get() =
            listOf(
                Labeled("FULL_TIME", s.get(K.employmentFullTime)),
                Labeled("PART_TIME", s.get(K.employmentPartTime)),
                Labeled("CONTRACT", s.get(K.employmentContract)),
                Labeled("LOCUM", s.get(K.employmentLocum)),
            )

    /** The joining date for display, or a dash. */
    fun joinedLabel(iso: String?): String = iso?.let { Format.dateIso(it, s) } ?: "—"

    /**
     * The edited fields as a PATCH body, sending only what changed and never a
     * blank name.
     */
    fun changes(v: ManageView, f: HrFields): JsonObject {
        val e = v.raw
        return buildJsonObject {
            // Trimming means that adding only surrounding spaces to an unchanged name produces no
            // change.
            val name = f.nameEn.trim()
            // A blank name is never sent, so clearing the field cannot erase the name; likewise a
            // null type or date means the field is left as it is.
            if (name.isNotEmpty() && name != t(e, "display_name_en")) put("display_name_en", name)
            if (f.type != null && f.type != t(e, "employment_type")) put("employment_type", f.type)
            if (f.joined != null && f.joined != t(e, "joining_date")) put("joining_date", f.joined)
        }
    }

    /** Save a changed-fields body. */
    suspend fun saveFields(id: String, changes: JsonObject) = act { api.patch("/employees/$id", changes) }

    /** True when an edit differs from the record, so an empty save is disabled. */
    fun changed(v: ManageView, f: HrFields): Boolean = changes(v, f).isNotEmpty()

    /** Save edited HR fields. */
    suspend fun saveHr(id: String, v: ManageView, f: HrFields) = saveFields(id, changes(v, f))

    // Competency management.

    suspend fun catalogue(certification: Boolean): List<CatalogueItem> {
        // One catalogue response holds both lists, and the flag picks which key to read.
        val obj = api.get("/competencies/catalogue") as JsonObject
        val rows = rows(obj, if (certification) "certifications" else "skills")
        // The display name falls back to the code, then to an empty string.
        return rows.map { CatalogueItem(t(it, "id") ?: "", name(it) ?: (t(it, "code") ?: "")) }
    }

    /**
     * An issue date is always required. With noExpiry set, the expiry is ignored; otherwise it
     * must exist and fall on or after the issue day, and the same day passes. LocalDate.parse
     * throws on strings that are not ISO dates.
     */
    fun datesValid(issued: String?, expires: String?, noExpiry: Boolean): Boolean {
        if (issued == null) return false
        if (noExpiry) return true
        return expires != null && LocalDate.parse(expires) >= LocalDate.parse(issued)
    }

    fun dayLabel(iso: String): String {
        return Format.dateIso(iso, s)
    }

    /**
     * Checked after trimming, so "  ab  " fails and "abc" passes.
     */
    fun reasonOk(text: String): Boolean = text.trim().length >= 3

    fun codeOk(text: String): Boolean {
        // After trimming, the text must be one or more letters, digits, underscores or hyphens;
        // "ICU-1" passes, "a b" and "" fail.
        return text.trim().matches(Regex("^[a-zA-Z0-9_\\-]+$"))
    }

    suspend fun verify(
        employeeId: String,
        certification: Boolean,
        itemId: String,
        reason: String,
        level: Int,
        issued: String?,
        expires: String?,
        noExpiry: Boolean,
    ) = act {
        // The same certification/skill switch as in catalogue and define picks the path segment.
        val kind = if (certification) "certifications" else "skills"
        api.put(
            "/employees/$employeeId/$kind/$itemId",
            JsonObject(
                buildMap<String, JsonElement> {
                    put("reason", JsonPrimitive(reason.trim()))
                    // Skills carry only a level; certifications carry dates instead, and level is
                    // not sent for them.
                    if (!certification) {
                        put("level", JsonPrimitive(level))
                    } else {
                        put("issued_at", JsonPrimitive(issued ?: ""))
                        // No expiry is sent as an explicit JSON null rather than by leaving the
                        // key out.
                        put("expires_at", if (noExpiry) JsonNull else JsonPrimitive(expires ?: ""))
                    }
                },
            ),
        )
    }

    /** [verify] for the competency form: a refusal is thrown with its message. */
    suspend fun recordCompetency(unit: String, certificate: Boolean, typeId: String, issued: LocalDate?,
                                 expires: LocalDate?, levelOf5: Int?, reason: String) =
        verify(unit, certificate, typeId, reason, levelOf5 ?: 0, issued?.toString(), expires?.toString(), expires == null)
            .also { check(it.ok) { it.toast.orEmpty() } }

    /**
     * Define a new competency, returning its id so it can be verified onto the
     * worker immediately, or the failure message.
     */
    suspend fun define(certification: Boolean, code: String, ar: String, en: String, reason: String):
        Pair<String?, String?> {
        // Not routed through act because the caller needs the new id. Cancellation is still
        // rethrown, and if the response has no id, both halves of the pair are null.
        return try {
            val j = api.post(
                "/competencies/${if (certification) "certifications" else "skills"}",
                buildJsonObject {
                    put("code", code.trim())
                    put("name_ar", ar.trim())
                    put("name_en", en.trim())
                    put("reason", reason.trim())
                },
            ) as JsonObject
            t(j, "id") to null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null to failureMessage(e, s, s.get(K.actionForbidden))
        }
    }
}
