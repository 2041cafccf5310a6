/*
 * Pages through join requests from the verification endpoint, turns each JSON object into a list
 * row, expands a row into a labeled review sheet, and posts approve or reject decisions. Data
 * moves page, then row, then sheet: each row keeps its raw object so the sheet can read fields the
 * list does not show. The forDepartment flag chooses the title and approve body and drops the
 * residency and civil number facts. The decide method reports every outcome as an Answer instead
 * of throwing, except cancellation.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlin.time.Instant
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/**
 * Join-request (verification) reviewing over the shared endpoints. The [forDepartment] flag
 * only swaps the titles and the approve copy, and hides the residency and civil number
 * fields in the review sheet.
 */
internal class JoinRequests(
    private val session: Session,
    private val s: Strings,
    val forDepartment: Boolean = true,
) {
    /**
     * Read on every use, so calls go through whatever api the session holds at that moment.
     */
    private val api: ApiClient get() = session.api

    /**
     * Any state outside these three gets the rejected label from stateLabel below.
     */
    val states = listOf("PENDING", "APPROVED", "REJECTED")

    fun stateLabel(state: String): String = s.get(
        when (state) {
            "PENDING" -> K.adminFilterPending
            "APPROVED" -> K.adminFilterApproved
            else -> K.adminFilterRejected
        },
    )

    /** One page of join requests for a state. */
    @Throws(Failure::class, CancellationException::class)
    suspend fun page(state: String, page: Int): JoinPage {
        // Page size is fixed at 25. The response must be a JSON object for this cast to succeed.
        val root = api.get(
            "/verification-requests",
            mapOf("state" to state, "page" to page.toString(), "page_size" to "25"),
        ) as JsonObject
        // Each element of the data array becomes a row, in server order.
        val rows = root["data"].objects().map { row(it) }
        // A missing pagination object or has_next flag counts as no further page.
        val next = root.o("pagination")?.on("has_next") ?: false
        return JoinPage(rows, next)
    }

    // Localized value of a row field: the English name, then the Arabic one as fallback.
    private fun pick(o: JsonObject?, key: String): String = o?.t("${key}_en") ?: o?.t("${key}_ar") ?: ""
    /**
     * Empty or missing name parts are dropped before joining, so first "Sara", middle "" and last
     * "Ali" give "Sara Ali".
     */
    private fun full(r: JsonObject): String = listOf("first_name", "middle_name", "last_name")
        .mapNotNull { r.t(it)?.takeIf { part -> part.isNotEmpty() } }.joinToString(" ")

    // Parses an ISO instant into a localized stamp; text that does not parse is kept as is.
    private fun stamp(iso: String?): String = iso?.let { raw ->
        runCatching { Instant.parse(raw) }.getOrNull()?.let { Format.stamp(it, s) }
    } ?: (iso ?: "")

    /**
     * Missing id becomes an empty string; the raw object is kept whole for sheet.
     */
    internal fun row(r: JsonObject): JoinRow = JoinRow(
        id = r.t("id") ?: "",
        name = full(r),
        // Hospital and department on one line.
        place = Format.dotLine(listOf(pick(r.o("hospital"), "name"), pick(r, "department_name"))),
        job = pick(r, "job_name"),
        submitted = stamp(r.t("submitted_at")),
        raw = r,
        gender = r.t("gender"),
    )

    /** The full review sheet for a row: an em dash stands in for an empty value, and the
        decision rows appear only once the request is decided. */
    fun sheet(row: JoinRow): JoinSheet {
        val r = row.raw
        val hospital = r.o("hospital")
        // Pending status decides whether the decided time and reason facts are added.
        val pending = r.t("state") == "PENDING"
        val reason = r.t("decision_reason")
        return JoinSheet(
            id = row.id,
            name = row.name,
            flag = r.t("nationality_code"),
            pending = pending,
            gender = r.t("gender"),
            facts = listOfNotNull(
                // Contact first.
                JoinFact(s.get(K.adminEmail), sheetValue(r.t("email")), ltr = true),
                JoinFact(s.get(K.adminPhone), sheetValue(r.t("phone_e164")), ltr = true),
                // Nationality carries its country code next to the name.
                JoinFact(
                    s.get(K.adminNationality), pick(r, "nationality_name"), ltr = false,
                    flag = r.t("nationality_code"),
                ),
                // Residency and civil number only outside the department flow.
                if (!forDepartment) {
                    // Residency values other than OMANI and RESIDENT, including a missing one,
                    // show an em dash.
                    JoinFact(
                        s.get(K.profileResidency),
                        when (r.t("residency")) {
                            "OMANI" -> s.get(K.profileResidencyOmani)
                            "RESIDENT" -> s.get(K.profileResidencyResident)
                            else -> "—"
                        },
                        ltr = false,
                    )
                } else { null },
                if (!forDepartment) {
                    JoinFact(
                        s.get(K.profileCivilNumber), sheetValue(r.t("civil_number")), ltr = true,
                    )
                } else { null },
                JoinFact(
                    s.get(K.adminGender),
                    when (r.t("gender")) {
                        "MALE" -> s.get(K.profileGenderMale)
                        "FEMALE" -> s.get(K.profileGenderFemale)
                        else -> ""
                    },
                    ltr = false,
                ),
                JoinFact(s.get(K.adminEmployeeNumber), sheetValue(r.t("employee_number")), ltr = true),
                JoinFact(s.get(K.adminHospital), pick(hospital, "name"), ltr = false),
                JoinFact(
                    s.get(K.adminLocation),
                    // Governorate, wilaya and sector on one line.
                    Format.dotLine(
                        listOf(
                            pick(hospital, "governorate_name"),
                            pick(hospital, "wilaya"),
                            when (hospital?.t("hospital_type")) {
                                "GOVERNMENT" -> s.get(K.adminSectorGovernment)
                                "PRIVATE" -> s.get(K.adminSectorPrivate)
                                else -> null
                            },
                        ),
                    ),
                    ltr = false,
                ),
                JoinFact(s.get(K.adminDepartment), pick(r, "department_name"), ltr = false),
                JoinFact(s.get(K.adminJob), pick(r, "job_name"), ltr = false),
                JoinFact(s.get(K.adminSubmitted), sheetValue(stamp(r.t("submitted_at"))), ltr = true),
                if (!pending) {
                    // A decided request with no decided_at still gets this fact, showing an em
                    // dash.
                    JoinFact(s.get(K.adminDecided), sheetValue(stamp(r.t("decided_at"))), ltr = true)
                } else { null },
                // Reason only after a decision, and only when one was given.
                if (!pending && !reason.isNullOrEmpty()) {
                    // The reason is shown as sent, without the em dash fallback, because empty
                    // reasons never reach this point.
                    JoinFact(s.get(K.adminDecisionReason), reason, ltr = false)
                } else { null },
            ),
        )
    }

    // An em dash stands in for a missing value.
    private fun sheetValue(raw: String?): String = raw?.takeIf { it.isNotEmpty() } ?: "—"

    fun approveTitle(name: String): String = s.fill(K.adminApproveConfirm, "name" to name)
    /**
     * Department flow and admin flow use different approve text.
     */
    val approveBody: String get() = s.get(
        if (forDepartment) K.joinApproveBody else K.adminApproveBody,
    )

    val title: String
        get() = s.get(if (forDepartment) K.joinRequestsTitle else K.adminVerificationsTitle)

    fun rejectTitle(name: String): String =
        s.fill(K.adminRejectTitle, "name" to name)

    /** Approves or rejects a request; the reason is sent only when given. */
    suspend fun decide(id: String, approve: Boolean, reason: String?): Answer = try {
        // A null reason sends an empty object; an empty string is still sent as a reason.
        api.post(
            "/verification-requests/$id/${if (approve) "approve" else "reject"}",
            buildJsonObject { if (reason != null) put("reason", reason) },
        )
        // Success asks the caller to revalidate, since the request has left its current state.
        Answer(true, s.get(K.decisionSaved), close = true)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation stops the caller instead of becoming a failed Answer.
        throw e
    } catch (e: Throwable) {
        // A domain failure has its own text; anything else gets the generic message,
        // flagged when the failure is a Forbidden.
        if (e is Failure.Domain) {
            // Domain failures also ask for revalidation, as the request may have changed on the
            // server.
            Answer(false, adminFailureText(s, e), close = true)
        } else {
            // Other failures get the generic message with the forbidden text passed as its
            // fallback, and no revalidation; consumed is set only for Forbidden.
            Answer(
                false, failureMessage(e, s, s.get(K.actionForbidden)),
                forbidden = e is Failure.Forbidden,
            )
        }
    }
}
