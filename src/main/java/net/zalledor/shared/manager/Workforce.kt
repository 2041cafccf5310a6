/*
 * Builds the view models for the staff screens from the server's JSON: a department's staff roll,
 * one employee's details with a workload comparison and certifications, the viewer's coming
 * shifts, and the policy screen split into hard and other rules. Each public suspend method
 * fetches through the session's ApiClient and passes the raw JSON to an internal function
 * (employeeOf, shiftsOf, policiesOf), which does all the mapping without any network access.
 * Grants are read from the session's current principal on every access, so a change of viewer
 * shows on the next call. The injected today supplier fixes the cutoff used for shifts.
 */
package net.zalledor.shared.manager

import kotlin.time.Clock
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.messaging.Messaging
import net.zalledor.shared.messaging.OpenResult

/**
 * Staff and workforce rules. A supervisor's department staff, and any
 * employee's own details/workload/certifications. Also the viewer's coming
 * shifts and the hard/soft rules screen.
 */
class Workforce(
    private val session: Session,
    private val s: Strings,
    private val today: () -> LocalDate = {
        Clock.System.todayIn(TimeZone.currentSystemDefault())
    },
) {
    // Read from the session on each access rather than kept, so it follows whatever client the
    // session holds.
    val api: ApiClient get() = session.api
    // Null when nobody is signed in; every grant check below then falls back to false or null.
    private val principal: Principal? get() = session.current.principal

    /** Whether the viewer holds the schedule-generation grant. */
    private val head: Boolean
        get() = principal?.can("schedule.generate") ?: false

    /** A supervisor's department — the grant's scope if there is one, else the
     *  department the viewer may view employees in. */
    val dept: String?
        get() {
            // With no principal there is no department at all.
            val viewer = principal ?: return null
            // A viewer whose generation grant is scoped to one ward gets that ward even if their
            // view grant names another; the view grant is used only when there is no generation
            // scope.
            return viewer.departmentFor("schedule.generate")
                ?: viewer.departmentFor("employee.view")
        }

    val title: String
        get() = s[
            if (head) K.settingsHeadTeam else K.workforceTitle
        ]

    // An empty query means the department has no staff; a non-empty one means the search matched
    // nobody.
    fun emptyLine(query: String): String =
        s[
            if (query.isEmpty()) K.noStaff
            else K.settingsHeadTeamNoMatch
        ]

    suspend fun roll(dept: String?, query: String): List<StaffRowView> {
        // The page size is fixed at 100 and no further pages are requested; q is sent only for a
        // non-empty search.
        val params = buildMap {
            dept?.let { put("department_id", it) }
            put("page_size", "100")
            if (query.isNotEmpty()) put("q", query)
        }
        val viewer = principal
        val viewerId = viewer?.employeeId
        // Worked out once per call and shared by every row.
        val canSend = principal?.can("message.send") ?: false
        return listRows(api.get("/employees", params)).map { row ->
            val number = row.t("employee_number")
            // A ward's head is marked off-rota; anyone else may be marked deputy.
            val headLine = row.on("runs_ward")
            // For a head the line reads the off-roster label and then the number, and the deputy
            // flag is not looked at.
            val code = if (headLine) {
                Format.dotLine(
                    listOf(s[K.headOffRoster], number),
                )
            } else {
                // A non-deputy row passes null as the second entry.
                Format.dotLine(
                    listOf(
                        number,
                        if (row.on("is_deputy"))
                            s[K.settingsHeadIsDeputy]
                        else null,
                    ),
                )
            }
            // A row without an id gets an empty string as its id.
            StaffRowView(
                id = row.t("id") ?: "",
                name = row.name("display_name") ?: "",
                detail = code,
                lead = row.on("is_charge_capable"),
                photoUrl = row.t("photo_url"),
                // Needs the right and isn't offered for the viewer's own row.
                canMessage = canSend && row.t("id") != viewerId,
            )
        }
    }

    // A new Details is built on each call, so nothing is shared between calls.
    fun details(): Details = Details(session, s)

    /** Opens a direct conversation with the employee. */
    suspend fun message(employeeId: String): OpenResult =
        Messaging(session, s).openDirect(employeeId)

    // ------- one employee's workload & details -------

    suspend fun employee(id: String): EmployeeView = coroutineScope {
        // The two calls are independent — run them concurrently.
        val employeeDeferred = async { api.get("/employees/$id") as JsonObject }
        // Both requests start before either is awaited, and coroutineScope cancels the other if
        // one fails; a response that is not an object fails the cast.
        val workloadDeferred = async { api.get("/employees/$id/workload") as JsonObject }
        employeeOf(id, employeeDeferred.await(), workloadDeferred.await())
    }

    // e is the employee record, and w is the workload reply holding the "employee" and
    // "team_average" blocks.
    internal fun employeeOf(
        id: String,
        e: JsonObject,
        w: JsonObject,
    ): EmployeeView {
        val viewer = principal
        // Set only for a head, and then only when the generation grant names a department.
        val headDept = if (head) viewer?.departmentFor("schedule.generate") else null
        val employee = w.o("employee")
        val average = w.o("team_average")
        fun assignedTo(dept: String): Boolean =
            e["assignments"].objects().any { it.t("department_id") == dept }
        // True only when some entry in the member's assignments has the head's department id.
        val headAssigned = headDept != null && assignedTo(headDept)
        return EmployeeView(
            name = e.name("display_name") ?: "",
            line = (e.t("employee_number") ?: "") +
                " \u00b7 " + employmentLabel(e.t("employment_status")),
            photoUrl = e.t("photo_url"),
            manageRoute = if (
                viewer != null &&
                viewer.can("employee.manage") &&
                viewer.employeeId != id
            )
                HeadRoster.openable("/m/employee/$id/manage")
            else null,
            showPhone = head,
            // The tap-to-call number; an empty one counts as none.
            phone = e.t("phone_e164")?.takeIf { it.isNotEmpty() },
            // The head's department, only when the member is assigned to it.
            shiftsWard = if (headAssigned) headDept else null,
            // The department of the viewer's profile-edit grant, when the member
            // is assigned there and is not the viewer.
            editWard = viewer?.let { me ->
                me.departmentFor("employee.profile_edit")?.takeIf {
                    // The viewer's own profile is never offered, and a member outside the grant's
                    // department is not offered either.
                    me.employeeId != id && assignedTo(it)
                }
            },
            period = employee?.t("period_start")
                ?.let { start -> Format.dateRangeIso(start, employee.t("period_end"), s) },
            // This period against the team average; empty without both blocks.
            compares = if (employee == null || average == null) {
                // If either workload block is missing, no comparison rows are shown.
                emptyList()
            } else {
                // Each row sets this member's rounded figure beside the team mean.
                listOf(
                    Compare(
                        s[K.hoursThisPeriod],
                        tally(employee.d("worked_hours")),
                        mean(average.d("worked_hours")),
                    ),
                    Compare(
                        s[K.nightsThisCycle],
                        tally(employee.d("nights_worked")),
                        mean(average.d("nights_worked")),
                    ),
                    Compare(
                        s[K.fairnessWeekend],
                        tally(employee.d("weekends_worked")),
                        mean(average.d("weekends_worked")),
                    ),
                )
            },
            // Not shown to a head of department; flagged at 60 days or fewer.
            certs = if (headDept != null) {
                // The list is hidden whenever headDept is set, that is, for a head whose grant
                // names a department.
                emptyList()
            } else {
                rows(e, "certifications").map { cert ->
                    val days = cert.i("days_until_expiry")
                    // At 45 days the entry is flagged and at 61 it is not; a negative count is
                    // flagged too, and a missing count gives no text and no flag.
                    CertView(
                        name = cert.name() ?: (cert.t("code") ?: ""),
                        expires = days?.let {
                            s.fill(K.expiresInDays, "days" to it)
                        },
                        soon = days != null && days <= 60,
                    )
                }
            },
        )
    }

    // Math.rint rounds halves to the even neighbour, so 37.5 shows as 38 and 36.5 as 36; null
    // shows a dash.
    private fun tally(d: Double?): String =
        d?.let { Math.rint(it).toLong().toString() } ?: "\u2014"

    // A missing average shows as a dash, the same as a missing figure.
    private fun mean(d: Double?): String {
        if (d == null) return "\u2014"
        // A whole mean such as 12.0 shows as "12", and any other value goes to fixed with one
        // decimal place.
        return if (d == Math.rint(d)) Math.rint(d).toLong().toString() else fixed(d, 1)
    }

    /** "(<team average> <value>)". */
    fun averageLine(average: String): String =
        "(" + s[K.teamAverage] + " " + average + ")"

    /** The label of the tap-to-call gesture, naming who is called. */
    fun callLabel(name: String): String =
        s.fill(K.settingsHeadCall, "name" to name)

    /** Human employment status. An unknown code is shown as-is. */
    fun employmentLabel(status: String?): String = when (status) {
        "ACTIVE" -> s[K.employmentActive]
        "ON_LEAVE" -> s[K.employmentOnLeave]
        "SUSPENDED" -> s[K.employmentSuspended]
        "TERMINATED" -> s[K.employmentTerminated]
        // A missing status gives an empty label.
        null -> ""
        else -> status
    }

    // ------- the shift line on Home -------

    /**
     * The viewer's coming shifts in the ward's schedule, for the shift line on Home.
     */
    suspend fun shifts(ward: String, employeeId: String): List<HerShift> {
        // A reply that is not an object fails the cast here.
        val d = api.get("/departments/$ward/schedule") as JsonObject
        return shiftsOf(d, employeeId)
    }

    /** Only a published schedule is read; days before today and the off codes
     *  "O" and "NO" are skipped. */
    internal fun shiftsOf(d: JsonObject, employeeId: String): List<HerShift> {
        // An unpublished schedule yields no shifts, even if it has rows.
        if (!d.on("published")) return emptyList()
        // Only the first row with the viewer's id is used, and no matching row means no shifts.
        val myRow = rows(d, "rows").firstOrNull {
            it.t("employee_id") == employeeId
        } ?: return emptyList()
        // Read once, so every day in the schedule is compared with the same date.
        val from = today()
        // The days are ordered by the text of their keys.
        return myRow.o("days")
            .orEmpty()
            .entries
            .sortedBy { it.key }
            .mapNotNull { (day, shift) ->
                val d = Format.parseDay(day)
                // A day whose value is not an object is skipped, and "key" is preferred over
                // "code".
                val shiftObj = shift as? JsonObject
                val code = shiftObj?.t("key")
                    ?: shiftObj?.t("code")
                if (d == null || code == null) return@mapNotNull null
                // The comparison is strict, so a shift today is still listed.
                if (d < from || code == "O" || code == "NO") return@mapNotNull null
                // The month number is the ordinal plus one, so March (ordinal 2) gives 3.
                HerShift(
                    day = Format.two(d.dayOfMonth) +
                        "/" +
                        Format.two(d.month.ordinal + 1),
                    letter = code,
                )
            }
    }

    // ------- the hard/soft rules screen -------

    suspend fun policies(rules: WardRules): PoliciesView {
        // Without a department the request carries no department filter.
        val dept = rules.dept
        val result = if (dept != null) {
            api.get("/policies", mapOf("department_id" to dept))
        } else {
            api.get("/policies")
        }
        // Period-length entries are dropped before either step below, so the card list and setLast
        // never see them.
        val list = result
            .objects()
            .filter { it.t("code") != "scheduling_period_days" }
        // The filtered list is handed to the rules holder before the view is built.
        rules.last = list
        return policiesOf(list, dept)
    }

    private fun policyCard(ward: String?, row: JsonObject): PolicyCardView {
        val severity = row.t("severity")
        // The server's own wording of the severity, when it sends one.
        val severityMeaning = row.said(s, "severity_meaning")
        // Two rules get a named title; any other code keeps its own name.
        val title = when (row.t("code").orEmpty()) {
            "fixed_work_patterns" -> s[K.fixedPatternTitle]
            "personal_night_caps" -> s[K.nightCapTitle]
            else -> row.name() ?: ""
        }
        // Each planned change becomes one line: the label, its value, the start date, and a scope
        // label unless the scope is the department.
        val scheduled = WardRules.scheduled(row).map { item ->
            val scope = item.t("scope")
            Format.dotLine(
                listOf<String?>(
                    s[K.policyScheduled],
                    valueText(item["value"]),
                    s[K.policyEffectiveFrom] +
                        " " +
                        Format.dateIso(item.t("effective_from"), s),
                    if (scope != "DEPARTMENT") {
                        // A FACILITY scope gets the hospital label, and any other scope, a missing
                        // one included, gets the ward label.
                        s[
                            if (scope == "FACILITY") K.policyScopeHospital
                            else K.policyScopeWard
                        ]
                    } else {
                        null
                    },
                ),
            )
        }
        // Grouped into fixed / variable by policiesOf.
        val hard = severity == "HARD"
        // The card's on flag comes straight from is_default.
        val on = row.on("is_default")
        return PolicyCardView(
            code = row.t("code") ?: "",
            name = title,
            value = valueText(row["value"]),
            description = row.said(s, "description") ?: row.t("description_ar") ?: "",
            scheduled = scheduled,
            fixed = hard,
            isDefault = on,
            meaning = severityMeaning ?: when (severity) {
                "HARD" -> s[K.policyHard]
                "SOFT" -> s[K.policySoft]
                else -> s[K.policyPreference]
            },
            tone = when (severity) {
                "HARD" -> Tint.bad
                "SOFT" -> Tint.warn
                else -> Tint.neutral
            },
            editable = ward != null && WardRules.isEditable(row),
        )
    }

    /** Hard rules and the rest as two groups; an empty group is left out. */
    internal fun policiesOf(list: List<JsonObject>, ward: String?): PoliciesView {
        // The hard group always comes first; SOFT and any other or missing severity all land in
        // the second group.
        val groups = listOf(
            Triple(true, K.policyFixedGroup, K.policyFixedGroupNote),
            Triple(false, K.policyVariableGroup, K.policyVariableGroupNote),
        ).mapNotNull { (hard, title, note) ->
            val cards = list
                .filter { (it.t("severity") == "HARD") == hard }
                .map { policyCard(ward, it) }
            // A group with no cards is left out, so an empty list gives no groups.
            if (cards.isEmpty()) {
                null
            } else {
                PolicyGroupView(s[title], s[note], cards)
            }
        }
        return PoliciesView(groups, ward)
    }

    /** A stored value rendered readably: booleans as a tick or a cross, strings
     *  and object keys through the option labels, whole numbers without a
     *  fraction, arrays and objects joined. */
    private fun valueText(v: JsonElement?): String = when (v) {
        // A missing value and a JSON null both show a dash.
        null, is JsonNull -> "\u2014"
        is JsonPrimitive -> when {
            // Only unquoted true and false become a tick or cross; a quoted "true" is a string and
            // goes through the option labels.
            !v.isString && (v.content == "true" || v.content == "false") ->
                if (v.content == "true") "\u2713" else "\u2715"
            v.isString -> optionLabel(s, v.content)
            else -> v.doubleOrNull?.let {
                // 5.0 shows as "5", while 2.5 keeps the server's own text "2.5"; an unquoted
                // non-number shows its raw content.
                if (it == Math.rint(it)) it.toLong().toString() else v.content
            } ?: v.content
        }
        is JsonArray -> v.joinToString(", ") { valueText(it) }
        is JsonObject -> v.entries.joinToString(" \u00b7 ") { (key, value) ->
            optionLabel(s, key) + ": " + valueText(value)
        }
    }
}
