/*
 * Turns the server's admin account data into the list rows, the full account view, picker choices
 * and confirm texts that an admin screen shows, and sends the account actions back to the server.
 * An AccountQuery built by query feeds page, which returns rows made by row; open fetches one
 * account and view shapes it, keeping its current hospital, ward and job ids so the move and role
 * pickers can mark the current choice. Every action goes through act or saveDetails and then run,
 * which turns the call's outcome into an Answer carrying a toast or an error text. All labels come
 * from the Strings given at construction.
 */
package net.zalledor.shared.admin

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonPrimitive

import kotlin.time.Instant

import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Details
import net.zalledor.shared.manager.DetailsDraft
import net.zalledor.shared.manager.DetailsOriginal
import net.zalledor.shared.manager.JoinFact
import net.zalledor.shared.manager.adminFailureText
import net.zalledor.shared.manager.failureMessage
import net.zalledor.shared.manager.name
import net.zalledor.shared.manager.o
import net.zalledor.shared.manager.objects
import net.zalledor.shared.manager.on
import net.zalledor.shared.manager.rows
import net.zalledor.shared.manager.t
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.requests.Tone

/**
 * Platform admin accounts: the filtered list, one account in full, and the actions an admin
 * may take on it.
 */
class AdminAccounts(private val session: Session, private val s: Strings) {

    /**
     * A getter, not a stored value, so every request uses whatever api the session holds at that
     * moment.
     */
    private val api get() = session.api

    /**
     * A state not found in Ops.STATES is replaced by "", which means no state filter, so a stray
     * value such as "bogus" never reaches the server.
     */
    fun query(q: String, state: String, hospital: String?, department: String?, job: String?) =
        AccountQuery(q, if (state in Ops.STATES) state else "", hospital, department, job)

    /** Quick-filter tabs, each with its label. */
    val quickStates: List<Pair<String, String>>
        get() = QUICK.map { it to adminStateLabel(s, it) }

    /** Every state of [Ops.STATES] but the first, each with its label. */
    val filterStates: List<Pair<String, String>>
        get() = Ops.STATES.drop(1).map { it to adminStateLabel(s, it) }

    /** Whether anything beyond a quick-state tab narrows the list. */
    fun filtered(q: AccountQuery): Boolean =
        q.hospital != null || q.department != null || q.job != null || q.state !in QUICK

    /**
     * Drop the structural filters (hospital/ward/job) but keep the quick-state tab.
     */
    fun cleared(q: AccountQuery): AccountQuery =
        AccountQuery(q.q, if (q.state in QUICK) q.state else "", null, null, null)

    /** The pickers' choices. */
    suspend fun options(): AdminOptions = optionsOf(api.get("/admin/accounts/options") as JsonObject)

    /**
     * Ids and names missing from the server become "", and a job without a name shows its code
     * instead; each hospital carries its own list of wards.
     */
    internal fun optionsOf(d: JsonObject) = AdminOptions(
        rows(d, "hospitals").map { h ->
            OptHospital(
                h.t("id") ?: "",
                h.name() ?: "",
                rows(h, "departments").map { dep ->
                    OptWard(dep.t("id") ?: "", dep.name() ?: "", dep.on("active"))
                },
            )
        },
        rows(d, "jobs").map { j ->
            OptJob(j.t("code") ?: "", j.name() ?: j.t("code") ?: "", j.on("active"))
        },
    )

    /** One page of 25 accounts. */
    suspend fun page(q: AccountQuery, i: Int): AccountsPage {
        // Only filters that are set are sent. The text is trimmed, and a search of only spaces is
        // left out, so "  ann " goes out as "ann" and "   " adds no q at all.
        val query = buildMap {
            put("page", i.toString())
            put("page_size", "25")
            q.q.trim().ifEmpty { null }?.let { put("q", it) }
            if (q.state.isNotEmpty()) put("state", q.state)
            q.hospital?.let { put("hospital_id", it) }
            q.department?.let { put("department_id", it) }
            q.job?.let { put("job_code", it) }
        }
        // When the response has no pagination object, has_next counts as false and the list stops
        // paging.
        val d = api.get("/admin/accounts", query) as JsonObject
        return AccountsPage(
            d["data"].objects().map(::row),
            d.o("pagination")?.on("has_next") ?: false,
        )
    }

    /**
     * A closed account always shows the fixed closed-account label instead of any name it still
     * has. Otherwise the name comes from Format.localizedName, and "—" is used when that gives
     * null.
     */
    private fun nameOf(a: JsonObject): String =
        if (a.t("state") == "closed") s.get(K.adminClosedAccount)
        else Format.localizedName(a.t("name_en"), a.t("name_ar"), a.t("email")) ?: "—"

    /**
     * The second line joins hospital and ward, and the third joins job, the "you" badge and the
     * platform-admin badge, through Format.dotLine. Parts that are absent are passed as null.
     */
    internal fun row(a: JsonObject): AccountRow {
        val closed = a.t("state") == "closed"
        return AccountRow(
            a.t("id") ?: "",
            nameOf(a),
            closed,
            Format.dotLine(
                listOf(a.o("hospital")?.name(), a.o("department")?.name()),
            ),
            Format.dotLine(
                listOf(
                    a.o("job")?.name(),
                    if (a.on("is_me")) s.get(K.adminBadgeYou) else null,
                    if (a.on("is_platform_admin")) s.get(K.adminBadgePlatformAdmin) else null,
                ),
            ),
            adminStateLabel(s, a.t("state")),
            adminStateTone(a.t("state")),
            a.t("gender"),
        )
    }

    /** One account, in full. */
    suspend fun open(id: String): AccountView = view(api.get("/admin/accounts/$id") as JsonObject)

    /** A server stamp read as an instant, else as a calendar day; null when neither parses. */
    private fun stamp(iso: String?): String? {
        // The instant form is tried first. If it parses and Format.stamp gives text, that text is
        // returned early; otherwise the same string is tried as a calendar day.
        iso?.let { runCatching { Instant.parse(it) }.getOrNull() }
            ?.let { i -> Format.stamp(i, s)?.let { return it } }
        return iso?.let { Format.parseDay(it) }?.let { Format.date(it, s) }
    }

    /**
     * A missing actions object becomes an empty one, so every action's reason text is null.
     * Identity facts that are absent are dropped by filterNotNull, except last sign-in, which
     * always appears and falls back to the never-signed-in text.
     */
    internal fun view(a: JsonObject): AccountView {
        val actions = a.o("actions") ?: JsonObject(emptyMap())
        val nationality = a.o("nationality")
        val identity = listOf(
            a.t("email")?.let { JoinFact(s.get(K.adminEmail), it, true) },
            a.t("phone_e164")?.let { JoinFact(s.get(K.adminPhone), it, true) },
            nationality?.let { JoinFact(s.get(K.adminNationality), it.name().orEmpty(), false, it.t("code")) },
            when (a.t("residency")) {
                "OMANI" -> s.get(K.profileResidencyOmani)
                "RESIDENT" -> s.get(K.profileResidencyResident)
                else -> null
            }?.let { JoinFact(s.get(K.profileResidency), it, false) },
            a.t("civil_number")?.let { JoinFact(s.get(K.profileCivilNumber), it, true) },
            when (a.t("gender")) {
                "MALE" -> s.get(K.profileGenderMale)
                "FEMALE" -> s.get(K.profileGenderFemale)
                else -> null
            }?.let { JoinFact(s.get(K.adminGender), it, false) },
            a.t("employee_number")?.let { JoinFact(s.get(K.adminEmployeeNumber), it, true) },
            a.o("hospital")?.name()?.let { JoinFact(s.get(K.adminHospital), it, false) },
            a.o("department")?.name()?.let { JoinFact(s.get(K.adminDepartment), it, false) },
            a.o("job")?.name()?.let { JoinFact(s.get(K.adminJob), it, false) },
            stamp(a.t("created_at"))?.let { JoinFact(s.get(K.adminCreatedOn), it, true) },
            stamp(a.t("last_login_at"))?.let { JoinFact(s.get(K.adminLastSignIn), it, true) }
                ?: JoinFact(s.get(K.adminLastSignIn), s.get(K.adminNeverSignedIn), false),
            stamp(a.t("verified_at"))?.let { JoinFact(s.get(K.adminVerifiedOn), it, true) },
            a.t("verified_by_email")?.let { JoinFact(s.get(K.adminVerifiedBy), it, true) },
        ).filterNotNull()
        // Only unverify and close pass true as the last AccountAct argument. The hospital, ward
        // and job ids kept here are what moveBody, wardNote and jobNote compare against.
        return AccountView(
            a.text("id"),
            nameOf(a),
            a.t("state") == "closed",
            adminStateLabel(s, a.t("state")),
            adminStateTone(a.t("state")),
            listOf(
                AccountAct("edit", s.get(K.adminActEdit), actions.t("edit")?.let { adminWhy(s, it) }, false),
                AccountAct("move", s.get(K.adminActMove), actions.t("move")?.let { adminWhy(s, it) }, false),
                AccountAct("role", s.get(K.adminActRole), actions.t("role")?.let { adminWhy(s, it) }, false),
                AccountAct("unverify", s.get(K.adminActUnverify), actions.t("unverify")?.let { adminWhy(s, it) }, true),
                AccountAct("close", s.get(K.adminActClose), actions.t("close")?.let { adminWhy(s, it) }, true),
            ),
            identity,
            nationality?.t("code"),
            rows(a, "requests").map { r ->
                val state = r.t("state")
                // Any request state other than PENDING or APPROVED is shown as rejected with the
                // Bad tone. The time shown is decided_at when present, else submitted_at, and an
                // empty decision reason becomes null.
                HistoryRow(
                    s.get(
                        when (state) {
                            "PENDING" -> K.adminFilterPending
                            "APPROVED" -> K.adminFilterApproved
                            else -> K.adminFilterRejected
                        },
                    ),
                    when (state) {
                        "PENDING" -> Tone.Warn
                        "APPROVED" -> Tone.Good
                        else -> Tone.Bad
                    },
                    Format.dotLine(listOf(r.name("hospital_name"), r.name("department_name"))),
                    stamp(r.t("decided_at") ?: r.t("submitted_at")),
                    r.t("decision_reason")?.takeIf(String::isNotEmpty),
                )
            },
            a.o("hospital")?.t("id"),
            a.o("department")?.t("id"),
            a.o("job")?.t("code"),
            DetailsOriginal(
                a.text("first_name"),
                a.text("middle_name"),
                a.text("last_name"),
                a.text("civil_number"),
                a.text("employee_number"),
                a.t("gender"),
                a.t("residency"),
                nationality?.t("code"),
                a.t("phone_country"),
                a.t("phone_e164"),
            ),
        )
    }

    /**
     * Gives "" where t gives null, so the name and number fields of DetailsOriginal are never
     * null, while gender, residency and the phone fields stay nullable.
     */
    private fun JsonObject.text(key: String): String = t(key).orEmpty()

    /** Confirm titles carry the account's name. */
    fun unverifyTitle(v: AccountView) = s.fill(K.adminUnverifyTitle, "name" to v.name)
    /**
     * Like unverifyTitle, puts the account's shown name into the title; for a closed account that
     * is the closed-account label.
     */
    fun closeTitle(v: AccountView) = s.fill(K.adminCloseTitle, "name" to v.name)
    /**
     * The ward name is passed in by the caller, because the view holds only the current ward's id.
     */
    fun moveTitle(v: AccountView, ward: String) =
        s.fill(K.adminMoveConfirmTitle, "name" to v.name, "department" to ward)

    /**
     * The role text is passed in by the caller, in the same way as the ward in moveTitle.
     */
    fun roleTitle(v: AccountView, role: String) =
        s.fill(K.adminRoleConfirmTitle, "name" to v.name, "role" to role)

    /** A note when the picked hospital isn't the account's current one. */
    fun moveBody(v: AccountView, hospital: String): String? =
        if (hospital != v.hospitalId) s.get(K.adminMoveOtherHospital) else null

    /**
     * The current-ward check comes first, so the account's own ward shows as current even when
     * that ward is inactive.
     */
    fun wardNote(v: AccountView, w: OptWard): String? = when {
        w.id == v.departmentId -> s.get(K.adminMoveCurrent)
        !w.active -> s.get(K.adminSoon)
        else -> null
    }

    /**
     * Same order as wardNote: the account's current job shows as current even when it is inactive.
     */
    fun jobNote(v: AccountView, j: OptJob): String? = when {
        j.code == v.jobCode -> s.get(K.adminRoleCurrent)
        !j.active -> s.get(K.adminSoon)
        else -> null
    }

    /** The word the admin types to confirm a close. */
    val closeWord: String get() = s.get(K.adminCloseWord)

    /**
     * Puts closeWord into the body, so the word shown and the word checked by wordMatches always
     * come from the same string.
     */
    val closeWordBody: String get() = s.fill(K.adminCloseTypeBody, "word" to closeWord)

    /** Case-insensitive, ignoring surrounding whitespace. */
    fun wordMatches(typed: String): Boolean =
        typed.trim().lowercase() == closeWord.lowercase()

    /**
     * Only the reason is sent, and the unverified toast is shown on success.
     */
    suspend fun unverify(id: String, reason: String): Answer =
        act(id, "unverify", buildJsonObject { put("reason", reason) }, K.adminUnverifiedToast)

    /** The typed word travels as `confirm`. */
    suspend fun close(id: String, reason: String, word: String): Answer =
        act(
            id, "close",
            buildJsonObject { put("reason", reason); put("confirm", word.trim()) },
            K.adminClosedToast,
        )

    /**
     * Sends the target ward's id, not its name, together with the reason.
     */
    suspend fun move(id: String, reason: String, department: String): Answer =
        act(
            id, "move",
            buildJsonObject { put("reason", reason); put("department_id", department) },
            K.adminMovedToast,
        )

    /**
     * Sends the job code chosen from the options.
     */
    suspend fun role(id: String, reason: String, job: String): Answer =
        act(
            id, "role",
            buildJsonObject { put("reason", reason); put("job_code", job) },
            K.adminRoleChangedToast,
        )

    /**
     * Posts to /admin/accounts/{id}/{verb}; the verb names both the path part and the action. The
     * outcome and toast are handled by run.
     */
    private suspend fun act(id: String, verb: String, body: JsonObject, done: K): Answer =
        run(done) { api.post("/admin/accounts/$id/$verb", body) }

    /**
     * A new Details is made on every call, over the same session and strings.
     */
    fun details(): Details = Details(session, s)

    /** `PATCH /admin/accounts/:id/profile` with the changed fields and the reason. */
    suspend fun saveDetails(id: String, o: DetailsOriginal, d: DetailsDraft): Answer =
        run(K.adminEditedToast) {
            // The reason is added after the changed fields, so with Map.plus it replaces any
            // "reason" key those fields might hold. It is trimmed before sending.
            val body = JsonObject(details().changes(o, d) + ("reason" to JsonPrimitive(d.reason.trim())))
            api.patch("/admin/accounts/$id/profile", body)
        }

    /**
     * On success the Answer carries the toast text for done. CancellationException is caught and
     * rethrown before the general Throwable catch, so a cancelled coroutine stays cancelled
     * instead of becoming a failed Answer. Domain failures get admin-specific text and the "stale"
     * marker, and Forbidden sets forbidden.
     */
    private suspend fun run(done: K, call: suspend () -> JsonElement): Answer = try {
        call()
        Answer(true, s.get(done), true)
    } catch (c: CancellationException) {
        throw c
    } catch (e: Throwable) {
        Answer(
            ok = false,
            toast = if (e is Failure.Domain) adminFailureText(s, e) else failureMessage(e, s),
            refusal = if (e is Failure.Domain) "stale" else null,
            forbidden = e is Failure.Forbidden,
        )
    }

    /**
     * filtered and cleared both read QUICK. A state outside it, even one that is valid in
     * Ops.STATES, counts as a narrowing filter and is dropped by cleared.
     */
    companion object {
        /** The quick-filter states; "" (no state filter) leads. */
        val QUICK = listOf("", "verified", "waiting")
    }
}
