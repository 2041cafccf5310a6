/*
 * Approvals turns the server's registration records into display models and sends the approve or
 * reject decision for each one. queue() loads the pending registrations and the departments at the
 * same time, and registration() maps each row while keeping the raw JSON. That raw JSON lets
 * facility(), applicantWard(), placements() and grant() read further fields later. A typical flow
 * is queue(), then placements() for a registration, then roles() for the chosen department fed
 * into grant(), and finally approve() or reject(). Both of those go through decide(), which turns
 * the outcome into an Answer.
 */
package net.zalledor.shared.manager

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonObject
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
 * The registration approval queue.
 *
 * - queue(): PENDING registrations plus the department catalogue
 *   (GET /departments), fetched together.
 * - approve(role_id, department_id, facility_id) and reject(reason) post
 *   the decision and report it as an [Answer].
 */
class Approvals(
    private val session: Session,
    private val s: Strings,
) {
    /**
     * The client is read from the session on every access rather than stored, so calls always use
     * whatever client the session currently holds.
     */
    private val api: ApiClient get() = session.api

    /**
     * Both reads start at once inside coroutineScope, so a failure in the pending read cancels the
     * department read and propagates out of queue().
     */
    suspend fun queue(): ApprovalQueue = coroutineScope {
        val pending = async {
            listRows(api.get("/registrations", mapOf("state" to "PENDING", "page_size" to "100")))
        }
        // A failed catalogue read degrades to an empty list so the pending
        // rows still show.
        val depts = async {
            try {
                listRows(api.get("/departments", mapOf("page_size" to "100")))
            } catch (e: CancellationException) {
                throw e
            } catch (_: Failure) {
                emptyList()
            }
        }
        ApprovalQueue(pending.await().map { registration(it) }, depts.await())
    }

    /**
     * A missing text field becomes an empty string. The exception is a missing claimed role name,
     * which shows as a dash inside the filled roleClaimed text.
     */
    internal fun registration(r: JsonObject): Registration = Registration(
        id = t(r, "id") ?: "",
        name = name(r, "display_name") ?: "",
        email = t(r, "email") ?: "",
        claim = s.fill(
            K.roleClaimed,
            "role" to (name(r, "claimed_role_name") ?: "—"),
        ),
        facts = listOf(
            JoinFact(s.get(K.hospital), t(r, "facility_name") ?: "", false),
            JoinFact(s.get(K.department), t(r, "department_name") ?: "", false),
            JoinFact(s.get(K.employeeNumber), t(r, "employee_number") ?: "", true),
            JoinFact(s.get(K.appliedAt), appliedAt(r), true),
        ),
        raw = r,
    )

    /** The formatted application time; the raw value when it does not parse. */
    private fun appliedAt(r: JsonObject): String {
        // A missing created_at shows as empty, not as an unparsed value.
        val raw = t(r, "created_at") ?: return ""
        // runCatching turns a malformed timestamp into null, so a stored value such as "yesterday"
        // is shown exactly as received.
        val instant = runCatching { Instant.parse(raw) }.getOrNull()
        return instant?.let { Format.stamp(it, s) } ?: raw
    }

    /** The reject-dialog body, `{name}` filled with the applicant's name. */
    fun rejectBody(r: Registration): String =
        s.fill(K.rejectRegistrationBody, "name" to r.name)

    /** The applicant's hospital name. */
    fun facility(r: Registration): String = t(r.raw, "facility_name") ?: ""

    /** The department id the applicant requested. */
    fun applicantWard(r: Registration): String = t(r.raw, "department_id") ?: ""

    /**
     * The departments the placement picker offers: the facility's ACTIVE
     * departments, with the applicant's requested department put first when
     * the list lacks it, so the preselected value always belongs to the list.
     */
    fun placements(r: Registration, q: ApprovalQueue): List<Ward> {
        // If facility_id reads as null, only departments whose facility_id also reads as null pass
        // the filter.
        val facilityId = t(r.raw, "facility_id")
        val applicantDept = applicantWard(r)
        val wards = q.departments
            .filter { t(it, "facility_id") == facilityId && t(it, "status") == "ACTIVE" }
            .map { Ward(t(it, "id") ?: "", name(it) ?: "") }
        // Example: the facility has ACTIVE wards A and B. A request for A returns [A, B]
        // unchanged, while a request for C (inactive or elsewhere) returns [C, A, B].
        if (wards.any { it.id == applicantDept }) return wards
        val submitted = Ward(applicantDept, t(r.raw, "department_name") ?: "")
        return listOf(submitted) + wards
    }

    suspend fun roles(dept: String): List<RoleOption> =
        listRows(api.get("/roles", mapOf("department_id" to dept)))
            .map { RoleOption(t(it, "id") ?: "", t(it, "code") ?: "", name(it) ?: "") }

    /**
     * Build the grant view over a role list already loaded for a department.
     * `picked` is the manager's current selection; when it is null or not in
     * the list, the claimed role is preselected if offered. A claimed role
     * that is not among the offered ones becomes the explicit warning.
     */
    fun grant(r: Registration, roles: List<RoleOption>, picked: String?): GrantView {
        val claimedCode = t(r.raw, "claimed_role_code")
        // A picked id is kept only if it is offered. For example, a stale "r9" falls back to the
        // role whose code matches the claim, or to null if there is none.
        val selected = picked?.takeIf { p -> roles.any { it.id == p } }
            ?: roles.firstOrNull { it.code == claimedCode }?.id
        val claimName = name(r.raw, "claimed_role_name")
        // This needs both the claimed code and the name. A claim checked against an empty role
        // list always produces the warning.
        val warning = if (claimedCode != null && claimName != null &&
            roles.none { it.code == claimedCode }
        ) {
            s.fill(K.claimNotGrantable, "role" to claimName)
        } else null
        return GrantView(roles, selected, warning)
    }

    /** Approve the registration into the given role and department. */
    suspend fun approve(r: Registration, role: String?, dept: String?): Answer = decide(
        id = r.id,
        action = "approve",
        body = buildJsonObject {
            // A null role or department is written as JSON null. facility_id instead falls back to
            // an empty string.
            put("role_id", role)
            put("department_id", dept)
            put("facility_id", t(r.raw, "facility_id") ?: "")
        },
    )

    suspend fun reject(r: Registration, reason: String?): Answer = decide(
        id = r.id,
        action = "reject",
        body = buildJsonObject { put("reason", reason) },
    )

    /**
     * CancellationException is handled before Throwable, so a cancelled decision propagates
     * instead of being reported as a failed save.
     */
    private suspend fun decide(id: String, action: String, body: JsonObject): Answer = try {
        api.post("/registrations/$id/$action", body)
        Answer(true, s.get(K.decisionSaved), true)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // A domain rejection is marked reachable and shows the server's text.
        if (e is Failure.Domain) {
            // Show the server's own message, or the generic error when it is empty.
            Answer(
                false,
                e.serverMessage.ifEmpty { s.get(K.errorGeneric) },
                close = true,
            )
        } else {
            // forbidden is true only for Failure.Forbidden. The action-forbidden text goes to
            // failureMessage together with the error.
            Answer(
                false,
                failureMessage(e, s, s.get(K.actionForbidden)),
                forbidden = e is Failure.Forbidden,
            )
        }
    }
}
