/*
 * The server stand-in's manager area: the departments in a person's scope, the overview's
 * analytics (wards needing attention, the executive summary, coverage by department), the
 * workforce (employees, an employee's page and workload), staffing requirements, deputies,
 * announcements and the audit trail. Figures are computed from the seed and from what the other
 * jobs changed (assignments, leave, requests, staffing); every change made here is written to
 * the audit trail (`audit`). Seed rows of its own: `seed-team.json`.
 */
package net.zalledor.stubs.server

import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/** The departments of the hospitals (or the one department) where the account holds [permission]. */
private fun Call.scope(permission: String): List<JsonObject> {
    val grants = db.permissions(account()).filter { it.str("permission") == permission }
    if (grants.isEmpty()) fail(403, "FORBIDDEN", say("You do not have access to this.", "ليس لديك صلاحية لهذا."))
    return db.rows("departments").filter { d ->
        d.bool("active") != false && grants.any {
            when (it.str("scope_type")) {
                "platform" -> true
                "hospital" -> it.str("scope_id") == d.str("hospital_id")
                else -> it.str("scope_id") == d.str("id")
            }
        }
    }
}

/** The wards of [scope] that hold staff (an administration department holds none on a rota). */
private fun Db.wardsOf(scope: List<JsonObject>) =
    scope.filter { d -> rows("employees").any { it.str("department_id") == d.str("id") && it.int("rota_offset") != null } }

private fun Db.staffIn(dept: String?) = rows("employees").filter { it.str("department_id") == dept }.sortedBy { it.str("employee_number") }

/** Nurses a shift of [dept] needs (as every area of the stand-in reckons it): the staffing requirement of that weekday, else the ward's minimum. */
fun Db.required(dept: String, templateId: String, date: LocalDate): Int =
    rows("staffing_requirements").firstOrNull {
        it.str("department_id") == dept && it.str("shift_template_id") == templateId && it.str("weekday") == weekday(date)
    }?.int("required_headcount")
        ?: rows("staffing_minimums").firstOrNull { it.str("department_id") == dept && it.str("shift_template_id") == templateId }?.int("required")
        ?: 0

/** The wire code of a date's weekday: "SUN" … "SAT". */
fun weekday(date: LocalDate): String = date.dayOfWeek.name.take(3)

val WEEKDAYS = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")

private fun Db.onLeaveOn(employeeId: String?, date: LocalDate): Boolean = rows("leave_requests").any {
    it.str("employee_id") == employeeId && it.str("state") == "APPROVED" &&
        runCatching { LocalDate.parse(it.str("date_from")!!.take(10)) <= date && date <= LocalDate.parse(it.str("date_to")!!.take(10)) }.getOrDefault(false)
}

/** Staffed against required nurse-shifts of [dept] over the next [days] days. */
private fun Db.cover(dept: String, days: Long = 7): Pair<Int, Int> {
    var staffed = 0
    var required = 0
    for (n in 0 until days) {
        val date = today().plusDays(n)
        rows("shift_templates").forEach { t ->
            val need = required(dept, t.str("id")!!, date)
            val present = rows("assignments").count {
                it.str("department_id") == dept && it.str("date") == date.toString() && it.str("shift_template_id") == t.str("id") &&
                    !onLeaveOn(it.str("employee_id"), date)
            }
            staffed += minOf(present, need)
            required += need
        }
    }
    return staffed to required
}

private fun Db.pendingOf(dept: String?) = rows("leave_requests").filter {
    it.str("department_id") == dept && it.str("state") in setOf("SUBMITTED", "UNDER_REVIEW")
}

/** The trail: one row for each change, with who made it and on what. */
fun Call.audit(action: String, entityType: String, entityId: String?, subject: JsonObject?, dept: String?, reason: String? = null) {
    val actor = account()
    val employee = db.find("employees", actor.str("employee_id"))
    db.insert("audit_events", obj(
        "id" to db.newId("aud"),
        "action" to action,
        "entity_type" to entityType,
        "entity_id" to entityId,
        "department_id" to dept,
        "actor_type" to "USER",
        "actor_user_id" to actor.str("id"),
        "actor_name_en" to (employee?.str("name_en") ?: actor.str("name_en")),
        "actor_name_ar" to (employee?.str("name_ar") ?: actor.str("name_ar")),
        "subject" to subject,
        "reason" to reason,
        "occurred_at" to db.now().toString(),
    ))
}

private val ROLE_NAMES = mapOf("nurse" to ("Staff nurse" to "ممرض/ة"), "head_nurse" to ("Head nurse" to "رئيس/ة التمريض"), "supervisor" to ("Nursing supervisor" to "مشرف/ة التمريض"))

/** The employee [id] of the manager's hospital, for a change needing employee.manage; 404 or 403. */
private fun Call.managed(id: String): JsonObject {
    val e = db.find("employees", id) ?: fail(404, "NOT_FOUND", say("No such employee.", "لا يوجد هذا الموظف."))
    val me = need("employee.manage", e.str("department_id"))
    if (me.str("employee_id") == id) fail(403, "FORBIDDEN", say("You cannot change your own record.", "لا يمكنك تعديل سجلك."))
    return e
}

/** Changes the employee [e] by [change], writes the trail and tells the person when [tell] is given. */
private fun Call.change(e: JsonObject, action: String, reason: String?, tell: Pair<String, String>?, change: (JsonObject) -> JsonObject): JsonObject {
    val after = db.update("employees", e.str("id")!!, change)
    audit(action, "employee", e.str("id"), e.pick("name_en", "name_ar"), e.str("department_id"), reason)
    if (tell != null) db.rows("accounts").firstOrNull { it.str("employee_id") == e.str("id") }?.let {
        notify(it.str("id")!!, "account", if (action == "assignment.transfer") "AccountMoved" else "AccountRoleChanged",
            "Your record changed" to "تغير سجلك", tell, "/profile")
    }
    return after
}

private fun Call.reason(): String = body.str("reason")?.trim()?.takeIf { it.length >= 3 }
    ?: fail(422, "VALIDATION_FAILED", say("Give a reason of at least 3 characters.", "اكتب سببًا من 3 أحرف على الأقل."), mapOf("reason" to "too_short"))

private fun Call.employeeRow(e: JsonObject, viewer: JsonObject): JsonObject {
    val dept = e.str("department_id")
    return e.pick("id", "employee_number", "name_en", "name_ar", "photo_url", "phone_e164").with(
        "display_name_en" to e.str("name_en"),
        "display_name_ar" to e.str("name_ar"),
        "employment_status" to (e.str("employment_status") ?: "ACTIVE"),
        "employment_type" to (e.str("employment_type") ?: "FULL_TIME"),
        "joining_date" to e.str("joining_date"),
        // A head who runs the ward without holding its shifts; one on the rota is on its roster.
        "runs_ward" to (e.str("role") == "head_nurse" && e.int("rota_offset") == null),
        "rostered" to (e.int("rota_offset") != null),
        "is_deputy" to db.rows("deputies").any { it.str("employee_id") == e.str("id") && it.str("state") == "ACTIVE" },
        "is_charge_capable" to (e.bool("is_charge_capable") ?: (e.str("role") == "head_nurse")),
        "assignments" to listOf(obj("id" to "pos-${e.str("id")}", "department_id" to dept, "role" to e.str("role"),
            "role_id" to e.str("role"), "role_name_en" to ROLE_NAMES[e.str("role")]?.first, "role_name_ar" to ROLE_NAMES[e.str("role")]?.second,
            "is_charge_capable" to (e.bool("is_charge_capable") ?: (e.str("role") == "head_nurse")),
            "department_name_en" to db.find("departments", dept)?.str("name_en"), "department_name_ar" to db.find("departments", dept)?.str("name_ar"))),
        "certifications" to db.rows("certifications").filter { it.str("employee_id") == e.str("id") }
            .map { it.pick("code", "name_en", "name_ar").with("days_until_expiry" to it.int("expires_in_days")) },
    ).also { viewer.str("id") }
}

/** Shifts worked in the last 28 days: hours, nights and weekend days. */
private fun Db.workload(employeeId: String?): Triple<Double, Int, Int> {
    val from = today().minusDays(28)
    val mine = rows("assignments").filter {
        it.str("employee_id") == employeeId && LocalDate.parse(it.str("date")).let { d -> d >= from && d <= today() }
    }
    val hours = mine.sumOf { a -> find("shift_templates", a.str("shift_template_id"))?.int("hours") ?: 8 }.toDouble()
    val nights = mine.count { it.str("shift_code") == "N" }
    val weekends = mine.count { LocalDate.parse(it.str("date")).dayOfWeek.value in setOf(5, 6) }
    return Triple(hours, nights, weekends)
}

fun Router.team() {
    get("/departments") {
        val scope = listOf("department.view", "employee.view", "analytics.view_department", "schedule.generate")
            .flatMap { p -> runCatching { scope(p) }.getOrDefault(emptyList()) }.distinctBy { it.str("id") }
        if (scope.isEmpty()) fail(403, "FORBIDDEN", say("You do not have access to this.", "ليس لديك صلاحية لهذا."))
        // The hospital's wards: those with staff on a rota, and those with none on one yet (an administration department has its supervisors).
        val staffed = db.wardsOf(scope)
        val wards = scope.filter { d -> d in staffed || db.rows("employees").none { it.str("department_id") == d.str("id") && it.str("role") == "supervisor" } }
        paged(wards.map { it.pick("id", "hospital_id", "name_en", "name_ar", "active").with("facility_id" to it.str("hospital_id"), "status" to "ACTIVE") }, 50)
    }

    // ——— The overview ———

    get("/analytics/departments-needing-attention") {
        val wards = db.wardsOf(scope("analytics.view_department"))
        val rows = wards.map { d ->
            val id = d.str("id")!!
            val (staffed, required) = db.cover(id)
            val gaps = required - staffed
            val overdue = db.pendingOf(id).count { r -> r.str("submitted_at")?.let { Instant.parse(it) < db.now().minusSeconds(2 * 86400) } == true }
            val schedule = db.rows("schedules").firstOrNull { it.str("department_id") == id && it.str("state") == "PUBLISHED" }
            val days = db.rows("assignments").filter { it.str("department_id") == id }.mapNotNull { it.str("date") }.sorted()
            val (level, reason) = when {
                gaps > 3 -> "CRITICAL" to "COVERAGE_GAPS"
                gaps > 0 -> "HIGH" to "COVERAGE_GAPS"
                overdue > 0 -> "MEDIUM" to "OVERDUE_REQUESTS"
                else -> "OK" to null
            }
            obj(
                "department_id" to id, "name_en" to say(d.str("name_en").orEmpty(), d.str("name_ar").orEmpty()),
                "level" to level, "reason_code" to reason,
                "coverage_gaps" to gaps, "overdue_requests" to overdue,
                "staffed_headcount" to db.staffIn(id).size,
                "required_headcount" to db.rows("shift_templates").sumOf { t -> db.required(id, t.str("id")!!, db.today()) },
                "night_spread" to 0, "overtime_over_cap_nurses" to 0,
                "certifications_expiring" to db.rows("certifications").count { c -> db.find("employees", c.str("employee_id"))?.str("department_id") == id && (c.int("expires_in_days") ?: 999) <= 60 },
                "shifts_without_in_charge" to 0,
                "has_published_roster" to (schedule != null && days.isNotEmpty()),
                "period_start" to days.firstOrNull(), "period_end" to days.lastOrNull(),
                "rank" to listOf("CRITICAL", "HIGH", "MEDIUM", "OK").indexOf(level),
            )
        }.sortedBy { it.int("rank") }
        ok(obj("as_of" to db.today().toString(), "departments" to rows))
    }

    get("/analytics/executive-summary") {
        val wards = db.wardsOf(scope("analytics.view_hospital"))
        val covers = wards.map { db.cover(it.str("id")!!) }
        val staffed = covers.sumOf { it.first }
        val required = covers.sumOf { it.second }
        val coverage = if (required == 0) 100.0 else staffed * 100.0 / required
        ok(obj(
            "north_star_percent" to coverage,
            "nursing_workforce" to wards.sumOf { db.staffIn(it.str("id")).size },
            "hospital_coverage" to coverage,
            "unresolved_shortages" to required - staffed,
            "gaps_accepted_as_gaps" to db.rows("audit_events").count { it.str("action") == "coverage.gap_accepted" },
            "overrides_recorded" to db.rows("audit_events").count { it.str("action") == "schedule.override" },
        ))
    }

    get("/analytics/coverage-by-department") {
        ok(db.wardsOf(scope("analytics.view_hospital")).map { d ->
            val (staffed, required) = db.cover(d.str("id")!!)
            val published = db.rows("schedules").any { it.str("department_id") == d.str("id") && it.str("state") == "PUBLISHED" }
            d.pick("name_en", "name_ar").with("department_id" to d.str("id"),
                "coverage" to if (!published) null else if (required == 0) 100.0 else staffed * 100.0 / required)
        })
    }

    // ——— The audit trail ———

    get("/audit-events/actions") {
        need("audit.view")
        ok(db.rows("audit_actions").map { it.pick("code", "label_en", "label_ar") })
    }

    get("/audit-events") {
        val scope = scope("audit.view").mapNotNull { it.str("id") }.toSet()
        val from = query["date_from"]?.let(LocalDate::parse)
        val to = query["date_to"]?.let(LocalDate::parse)
        // The platform trail (Admin.kt) shares the table; its rows carry no action.
        val rows = db.rows("audit_events").filter { e ->
            val day = Instant.parse(e.str("occurred_at")).atZone(db.zone).toLocalDate()
            e.str("action") != null && (e.str("department_id") == null || e.str("department_id") in scope) &&
                (query["department_id"] == null || e.str("department_id") == query["department_id"]) &&
                (query["action"] == null || e.str("action") == query["action"]) &&
                (query["actor_user_id"] == null || e.str("actor_user_id") == query["actor_user_id"]) &&
                (query["entity_id"] == null || e.str("entity_id") == query["entity_id"]) &&
                (from == null || day >= from) && (to == null || day <= to)
        }.sortedByDescending { it.str("occurred_at") }
        val labels = db.rows("audit_actions").associateBy { it.str("code") }
        paged(rows.map { e ->
            e.with("action_en" to labels[e.str("action")]?.str("label_en"), "action_ar" to labels[e.str("action")]?.str("label_ar"))
        }, 50)
    }

    // ——— The workforce ———

    get("/employees") {
        val viewer = need("employee.view")
        val scope = scope("employee.view").mapNotNull { it.str("id") }.toSet()
        val q = query["q"]?.lowercase()
        val rows = db.rows("employees").filter { e ->
            e.str("department_id") in scope && (query["department_id"] == null || e.str("department_id") == query["department_id"]) &&
                (q == null || listOf("name_en", "name_ar", "employee_number").any { e.str(it)?.lowercase()?.contains(q) == true })
        }.sortedBy { it.str("employee_number") }
        paged(rows.map { employeeRow(it, viewer) }, 100)
    }

    get("/employees/{id}") {
        val e = db.find("employees", param("id")) ?: fail(404, "NOT_FOUND", say("No such employee.", "لا يوجد هذا الموظف."))
        ok(employeeRow(e, need("employee.view", e.str("department_id"))))
    }

    get("/employees/{id}/workload") {
        val e = db.find("employees", param("id")) ?: fail(404, "NOT_FOUND", say("No such employee.", "لا يوجد هذا الموظف."))
        need("employee.view", e.str("department_id"))
        val (hours, nights, weekends) = db.workload(e.str("id"))
        val team = db.staffIn(e.str("department_id")).map { db.workload(it.str("id")) }
        ok(obj(
            "employee" to obj("period_start" to db.today().minusDays(28).toString(), "period_end" to db.today().toString(),
                "worked_hours" to hours, "nights_worked" to nights, "weekends_worked" to weekends),
            "team_average" to obj("worked_hours" to team.map { it.first }.average(),
                "nights_worked" to team.map { it.second.toDouble() }.average(),
                "weekends_worked" to team.map { it.third.toDouble() }.average()),
        ))
    }

    // ——— Staffing requirements ———

    get("/shift-templates") {
        account()
        ok(db.rows("shift_templates").map { it.pick("id", "code", "name_en", "name_ar", "start_time", "end_time", "is_overnight").with("provides_coverage" to true) })
    }

    get("/departments/{d}/staffing-requirements") {
        val dept = param("d")
        need("staffing_requirement.view", dept)
        ok(WEEKDAYS.flatMap { day ->
            db.rows("shift_templates").map { t ->
                val stored = db.rows("staffing_requirements").firstOrNull {
                    it.str("department_id") == dept && it.str("weekday") == day && it.str("shift_template_id") == t.str("id")
                }
                stored ?: obj("department_id" to dept, "weekday" to day, "shift_template_id" to t.str("id"),
                    "required_headcount" to db.rows("staffing_minimums").firstOrNull { it.str("department_id") == dept && it.str("shift_template_id") == t.str("id") }?.int("required"),
                    "rules" to emptyList<Any>())
            }
        })
    }

    put("/departments/{d}/staffing-requirements") {
        val dept = param("d")
        need("staffing_requirement.manage", dept)
        val day = required("weekday")
        val template = db.find("shift_templates", required("shift_template_id")) ?: fail(422, "VALIDATION_FAILED", "shift_template_id is unknown.")
        val count = body.int("required_headcount")?.takeIf { it in 1..60 }
            ?: fail(422, "VALIDATION_FAILED", say("The headcount must be 1 to 60.", "يجب أن يكون العدد من 1 إلى 60."), mapOf("required_headcount" to "range"))
        if (day !in WEEKDAYS) fail(422, "VALIDATION_FAILED", "weekday is unknown.", mapOf("weekday" to "unknown"))
        db.rows("staffing_requirements").removeAll { it.str("department_id") == dept && it.str("weekday") == day && it.str("shift_template_id") == template.str("id") }
        val row = db.insert("staffing_requirements", obj("department_id" to dept, "weekday" to day, "shift_template_id" to template.str("id"),
            "required_headcount" to count, "rules" to body.list("rules")))
        audit("staffing.update", "staffing_requirement", "${dept}:${day}:${template.str("code")}", template.pick("name_en", "name_ar").with("weekday" to day), dept)
        ok(row)
    }

    post("/departments/{d}/staffing-requirements/copy") {
        val dept = param("d")
        need("staffing_requirement.manage", dept)
        val source = required("source_weekday")
        val targets = body.texts("target_weekdays").filter { it in WEEKDAYS && it != source }
        if (targets.isEmpty()) fail(422, "VALIDATION_FAILED", say("Choose the days to copy to.", "اختر الأيام للنسخ إليها."), mapOf("target_weekdays" to "required"))
        val rows = db.rows("staffing_requirements").filter { it.str("department_id") == dept && it.str("weekday") == source }
        db.rows("staffing_requirements").removeAll { it.str("department_id") == dept && it.str("weekday") in targets }
        targets.forEach { day -> rows.forEach { db.insert("staffing_requirements", it.with("weekday" to day)) } }
        audit("staffing.copy", "staffing_requirement", "$dept:$source", obj("name_en" to source, "name_ar" to source), dept)
        ok(obj("copied" to targets.size))
    }

    // ——— Deputies ———

    get("/departments/{d}/deputies") {
        val dept = param("d")
        need("schedule.generate", dept)
        ok(db.rows("deputies").filter { it.str("department_id") == dept && it.str("state") == "ACTIVE" && LocalDate.parse(it.str("date_to")) >= db.today() }
            .sortedBy { it.str("date_from") }
            .map { d -> db.find("employees", d.str("employee_id")).let { e ->
                d.pick("id", "employee_id", "date_from", "date_to").with("display_name_en" to e?.str("name_en"), "display_name_ar" to e?.str("name_ar"))
            } })
    }

    post("/departments/{d}/deputies") {
        val dept = param("d")
        need("schedule.generate", dept)
        val e = db.find("employees", required("employee_id"))?.takeIf { it.str("department_id") == dept }
            ?: fail(422, "VALIDATION_FAILED", say("That nurse is not on this ward.", "هذه الممرضة ليست في هذا القسم."), mapOf("employee_id" to "unknown"))
        val from = runCatching { LocalDate.parse(required("date_from")) }.getOrNull()
        val to = runCatching { LocalDate.parse(required("date_to")) }.getOrNull()
        if (from == null || to == null || to < from || from < db.today())
            fail(422, "DEPUTY_RANGE", say("The dates must run forward from today.", "يجب أن تبدأ التواريخ من اليوم فصاعدًا."), mapOf("date_from" to "range"))
        if (db.rows("deputies").any { it.str("department_id") == dept && it.str("state") == "ACTIVE" &&
                LocalDate.parse(it.str("date_from")) <= to && from <= LocalDate.parse(it.str("date_to")) })
            fail(409, "DEPUTY_OVERLAP", say("Another deputy already covers some of these dates.", "يغطي نائب آخر بعض هذه التواريخ."))
        val row = db.insert("deputies", obj("id" to db.newId("dep"), "department_id" to dept, "employee_id" to e.str("id"),
            "date_from" to from.toString(), "date_to" to to.toString(), "state" to "ACTIVE"))
        audit("deputy.appoint", "deputy", row.str("id"), e.pick("name_en", "name_ar").with("date_from" to from.toString(), "date_to" to to.toString()), dept)
        db.rows("accounts").firstOrNull { it.str("employee_id") == e.str("id") }?.let {
            notify(it.str("id")!!, "account", "AccountRoleChanged", "Deputy head" to "نائب رئيس القسم",
                "You act as head of the ward from ${inWords(from, Locale.ENGLISH)} to ${inWords(to, Locale.ENGLISH)}." to "تتولى رئاسة القسم من ${inWords(from, Locale.forLanguageTag("ar"))} إلى ${inWords(to, Locale.forLanguageTag("ar"))}.", "/ward")
        }
        ok(row, 201)
    }

    post("/departments/{d}/deputies/{id}/end") {
        val dept = param("d")
        need("schedule.generate", dept)
        val d = db.find("deputies", param("id"))?.takeIf { it.str("department_id") == dept && it.str("state") == "ACTIVE" }
            ?: fail(404, "NOT_FOUND", say("No such deputy window.", "لا توجد هذه الفترة."))
        val ended = db.update("deputies", d.str("id")!!) { it.with("state" to "ENDED", "date_to" to minOf(db.today(), LocalDate.parse(it.str("date_to"))).toString()) }
        audit("deputy.end", "deputy", d.str("id"), db.find("employees", d.str("employee_id"))?.pick("name_en", "name_ar"), dept)
        ok(ended)
    }

    // ——— Managing an employee ———

    post("/employees/{id}/suspend") {
        val e = managed(param("id"))
        val reason = reason()
        if (e.str("employment_status") == "TERMINATED") fail(409, "EMPLOYEE_ENDED", say("This employment has ended.", "انتهى هذا التوظيف."))
        ok(employeeRow(change(e, "employee.suspend", reason, "Your account is suspended." to "تم إيقاف حسابك.") { it.with("employment_status" to "SUSPENDED") }, account()))
    }

    post("/employees/{id}/offboard") {
        val e = managed(param("id"))
        val reason = reason()
        ok(employeeRow(change(e, "employee.offboard", reason, "Your employment has ended." to "انتهى توظيفك.") { it.with("employment_status" to "TERMINATED") }, account()))
    }

    post("/employees/{id}/reactivate") {
        val e = managed(param("id"))
        if (e.str("employment_status") != "SUSPENDED") fail(409, "NOT_SUSPENDED", say("This employee is not suspended.", "هذا الموظف غير موقوف."))
        ok(employeeRow(change(e, "employee.reactivate", null, "Your account is active again." to "أعيد تفعيل حسابك.") { it.with("employment_status" to "ACTIVE") }, account()))
    }

    patch("/employees/{id}") {
        val e = managed(param("id"))
        val name = body.str("display_name_en")?.trim()
        if (name != null && name.isEmpty()) fail(422, "VALIDATION_FAILED", say("The name cannot be blank.", "لا يمكن ترك الاسم فارغًا."), mapOf("display_name_en" to "required"))
        ok(employeeRow(change(e, "employee.update", null, null) {
            it.with(*listOfNotNull(name?.let { n -> "name_en" to n }, body.str("employment_type")?.let { t -> "employment_type" to t },
                body.str("joining_date")?.let { d -> "joining_date" to d }).toTypedArray())
        }, account()))
    }

    // ——— A nurse's profile details, as her ward's head edits them ———

    get("/departments/{w}/nurses/{id}/profile") {
        val (e, a) = wardNurse()
        ok(nurseProfile(e, a))
    }

    patch("/departments/{w}/nurses/{id}/profile") {
        val (e, a) = wardNurse()
        val reason = reason()
        val fields = listOf("first_name", "middle_name", "last_name", "civil_number", "gender", "residency", "nationality_code", "phone_country", "phone_national")
        val dial = body.str("phone_country")?.let { c -> db.rows("countries").firstOrNull { it.str("code") == c }?.str("dial_code") }.orEmpty()
        val profile = (a.obj("profile") ?: JsonObject(emptyMap())).with(*fields.filter { it in body }.map { it to body.str(it) }.toTypedArray())
            .let { p -> body.str("phone_national")?.let { p.with("phone_e164" to dial + it) } ?: p }
        a.str("id")?.let { id -> db.update("accounts", id) { it.with("profile" to profile) } }
        val full = listOf("first_name", "middle_name", "last_name").mapNotNull { profile.str(it)?.ifEmpty { null } }.joinToString(" ")
        val saved = change(e, "employee.update", reason, null) {
            it.with("name_en" to full.ifEmpty { it.str("name_en") }, "employee_number" to (body.str("employee_number") ?: it.str("employee_number")),
                "gender" to (profile.str("gender") ?: it.str("gender")), "phone_e164" to (profile.str("phone_e164") ?: it.str("phone_e164")))
        }
        ok(nurseProfile(saved, db.find("accounts", a.str("id")) ?: a))
    }

    // The job codes an announcement's role audience picks from (those the ward's staff hold).
    get("/announcements/roles") {
        account()
        ok(db.rows("jobs").map { it.pick("code", "name_en", "name_ar") })
    }

    get("/roles") {
        need("employee.manage")
        ok(ROLE_NAMES.filterKeys { it != "supervisor" }.map { (code, names) -> obj("id" to code, "code" to code, "name_en" to names.first, "name_ar" to names.second) })
    }

    patch("/employees/{id}/assignments/{p}") {
        val e = managed(param("id"))
        if (param("p") != "pos-${e.str("id")}") fail(404, "NOT_FOUND", say("No such posting.", "لا يوجد هذا التعيين."))
        val role = body.str("role_id")?.also { if (it !in ROLE_NAMES) fail(422, "VALIDATION_FAILED", "role_id is unknown.", mapOf("role_id" to "unknown")) }
        ok(employeeRow(change(e, "assignment.update", null, role?.let { "Your role is now ${ROLE_NAMES[it]!!.first}." to "دورك الآن ${ROLE_NAMES[it]!!.second}." }) {
            it.with(*listOfNotNull(role?.let { r -> "role" to r }, body.bool("is_charge_capable")?.let { c -> "is_charge_capable" to c }).toTypedArray())
        }, account()))
    }

    post("/employees/{id}/assignments/{p}/transfer") {
        val e = managed(param("id"))
        val ward = db.find("departments", required("department_id"))?.takeIf { it.str("hospital_id") == db.find("departments", e.str("department_id"))?.str("hospital_id") && it.str("id") != e.str("department_id") }
            ?: fail(422, "VALIDATION_FAILED", say("Choose another ward of this hospital.", "اختر قسمًا آخر في هذا المستشفى."), mapOf("department_id" to "invalid"))
        need("employee.manage", ward.str("id"))
        ok(employeeRow(change(e, "assignment.transfer", null, "You moved to ${ward.str("name_en")}." to "انتقلت إلى ${ward.str("name_ar")}.") {
            it.with("department_id" to ward.str("id"))
        }, account()))
    }

    // ——— Competencies: the catalogue, a new type, and one recorded onto an employee ———

    get("/competencies/catalogue") {
        need("employee.manage")
        ok(obj("skills" to db.catalogue("skills"), "certifications" to db.catalogue("certifications")))
    }

    listOf("skills", "certifications").forEach { kind ->
        post("/competencies/$kind") {
            need("employee.manage")
            val code = required("code").trim().uppercase()
            if (db.catalogue(kind).any { it.str("code") == code }) fail(409, "DUPLICATE", say("This code is already in the catalogue.", "هذا الرمز موجود في القائمة."), mapOf("code" to "taken"))
            val row = db.insert("competency_types", obj("kind" to kind, "code" to code, "name_en" to required("name_en"), "name_ar" to body.str("name_ar")))
            audit("competency.define", kind, code, row.pick("name_en", "name_ar"), null, reason())
            ok(obj("id" to code), 201)
        }

        put("/employees/{id}/$kind/{item}") {
            val e = managed(param("id"))
            val type = db.catalogue(kind).firstOrNull { it.str("id") == param("item") } ?: fail(404, "NOT_FOUND", say("No such competency.", "لا توجد هذه الكفاءة."))
            val reason = reason()
            val expires = body.str("expires_at")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            db.rows(kind).removeAll { it.str("employee_id") == e.str("id") && it.str("code") == type.str("code") }
            val row = db.insert(kind, type.pick("code", "name_en", "name_ar").with("employee_id" to e.str("id"), "status" to "VALID",
                "level" to body.int("level"), "expires_in_days" to expires?.let { java.time.temporal.ChronoUnit.DAYS.between(db.today(), it) }))
            audit("competency.record", kind, type.str("code"), e.pick("name_en", "name_ar"), e.str("department_id"), reason)
            ok(row)
        }
    }
}

/** The catalogue of [kind] ("skills" or "certifications"): the types the staff hold and those defined since. */
private fun Db.catalogue(kind: String) = (rows(kind) + rows("competency_types").filter { it.str("kind") == kind })
    .distinctBy { it.str("code") }.map { it.pick("code", "name_en", "name_ar").with("id" to it.str("code")) }

/** The nurse {id} of ward {w} and her account, for the ward's head; 404 or 403. */
private fun Call.wardNurse(): Pair<JsonObject, JsonObject> {
    need("schedule.generate", param("w"))
    val e = db.find("employees", param("id"))?.takeIf { it.str("department_id") == param("w") }
        ?: fail(404, "NOT_FOUND", say("No such nurse on this ward.", "لا توجد هذه الممرضة في هذا القسم."))
    val a = db.rows("accounts").firstOrNull { it.str("employee_id") == e.str("id") } ?: obj("id" to null)
    return e to a
}

/** A nurse's details as the edit sheet reads them: her account's profile over her employee row. */
private fun Call.nurseProfile(e: JsonObject, a: JsonObject): JsonObject {
    val p = a.obj("profile") ?: JsonObject(emptyMap())
    val names = e.str("name_en").orEmpty().split(" ", limit = 2)
    return obj(
        "first_name" to (p.str("first_name") ?: names[0]), "middle_name" to p.str("middle_name"), "last_name" to (p.str("last_name") ?: names.getOrNull(1)),
        "civil_number" to p.str("civil_number"), "employee_number" to e.str("employee_number"), "gender" to (p.str("gender") ?: e.str("gender")),
        "residency" to p.str("residency"), "nationality" to p.str("nationality_code")?.let { obj("code" to it) },
        "phone_country" to p.str("phone_country"), "phone_e164" to (p.str("phone_e164") ?: e.str("phone_e164")),
    )
}
