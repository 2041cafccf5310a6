/*
 * The schedule area of the server stand-in: the signed-in employee's schedule (by period, by month,
 * the changed days), one assignment and who works it with them, a ward's roster matrix and its
 * change stamp, the roster as a calendar file or a spreadsheet, the head nurse's duty rota, and
 * share links (made, revoked, and read without signing in until they end). All of it is computed
 * from the assignments the seed lays out and each ward's schedule (seed-schedule.json): the period
 * is the span of the ward's assignments, and a day inside it without an assignment is a day off
 * ("NO" right after a night). Names come in the caller's language (Arabic alone for "ar").
 */
package net.zalledor.stubs.server

import java.time.DayOfWeek
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonObject

fun Router.schedule() {
    get("/employees/me/schedule") {
        val e = employee()
        val from = query["date_from"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val to = query["date_to"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val period = period(e.str("department_id"))
        ok(obj(
            "published" to (scheduleOf(e.str("department_id"))?.str("state") == "PUBLISHED"),
            "shifts" to assignmentsOf(e).filter { dayOf(it).let { d -> (from == null || d >= from) && (to == null || d <= to) } }.map { shift(it) },
            "period_start" to period?.start?.toString(),
            "period_end" to period?.endInclusive?.toString(),
        ))
    }

    get("/employees/me/schedule/month") {
        val e = employee()
        val year = query["year"]?.toIntOrNull()
        val month = query["month"]?.toIntOrNull()?.takeIf { it in 1..12 }
        if (year == null || month == null) fail(422, "VALIDATION_FAILED", say("Give a year and a month (1 to 12).", "حدّد سنة وشهرًا (من 1 إلى 12)."))
        val first = LocalDate.of(year, month, 1)
        val period = period(e.str("department_id"))
        val published = scheduleOf(e.str("department_id"))?.str("state") == "PUBLISHED"
        val days = (0 until first.lengthOfMonth()).map { first.plusDays(it.toLong()) }.filter { period != null && it in period }.map { d ->
            obj("date" to d.toString(), "key" to dayCode(e, d), "assignment_id" to assignmentOn(e, d)?.str("id"), "published" to published)
        }
        ok(obj("days" to days, "leave_types" to leaveTypes()))
    }

    get("/assignments/{id}") {
        val a = assignment()
        val own = a.str("employee_id") == account().str("employee_id")
        val template = templateOf(a)
        val away = ChronoUnit.DAYS.between(db.today(), dayOf(a)).toInt()
        val state = scheduleOf(a.str("department_id"))?.str("state")
        val pending = db.rows("swap_requests").firstOrNull { it.str("assignment_id") == a.str("id") && it.str("state") in setOf("REQUESTED", "PEER_ACCEPTED") }?.str("id")
        val started = !LocalDateTime.now(db.zone).isBefore(LocalDateTime.of(dayOf(a), LocalTime.parse(template.str("start_time"))))
        val answer = shift(a).with(
            "days_away" to away,
            "can_request_swap" to (own && state == "PUBLISHED" && away > 0 && pending == null),
            "pending_swap_id" to pending,
            "schedule_state" to state,
        )
        // Emergency leave is only offered on one's own shifts: today's before it starts, or tomorrow's.
        ok(if (!own) answer else answer.with(
            "can_request_emergency_leave" to (!started && away <= 1),
            "emergency_leave_block" to when { started -> "STARTED"; away > 1 -> "NOT_CURRENT"; else -> null },
        ))
    }

    get("/assignments/{id}/colleagues") {
        val a = assignment()
        val team = teamOf(a)
        ok(team.filter { it.str("id") != a.str("id") }.map { c ->
            names(db.find("employees", c.str("employee_id"))).with(
                "in_charge" to (team.indexOf(c) == 0),
                "second_in_charge" to (team.indexOf(c) == 1),
            )
        })
    }

    get("/departments/{d}/schedule") {
        val dept = param("d")
        need("schedule.view", dept)
        // The roster of the period asked for (the one made last for that first day), else the ward's current one.
        val asked = db.rows("schedules").lastOrNull { it.str("department_id") == dept && it.str("period_start") != null && it.str("period_start") == query["period"] }
        val s = asked ?: scheduleOf(dept) ?: return@get ok(obj("published" to false, "rows" to emptyList<Any>()))
        val period = asked?.let { LocalDate.parse(it.str("period_start"))..LocalDate.parse(it.str("period_end")) } ?: period(dept)
        val days = period?.let { p -> generateSequence(p.start) { it.plusDays(1) }.takeWhile { it <= p.endInclusive }.toList() }.orEmpty()
        // A roster not yet out holds its own generated rows; a published one is the ward's assignments.
        val draft = asked?.takeIf { it.str("state") != "PUBLISHED" }?.let { a -> db.rows("roster_rows").filter { it.str("schedule_id") == a.str("id") } }
        fun drafted(e: JsonObject, d: LocalDate) = draft?.firstOrNull { it.str("employee_id") == e.str("id") && it.str("date") == d.toString() }?.str("shift_code")
        ok(obj(
            "schedule_id" to s.str("id"),
            "version_id" to (s.str("current_version_id") ?: s.str("version_id")),
            "state" to s.str("state"),
            "is_current" to (asked == null),
            "permissions" to listOf("schedule.view", "schedule.edit", "schedule.publish", "coverage.manage").filter { holds(account(), it, dept) },
            "published" to (s.str("state") == "PUBLISHED"),
            "period_start" to period?.start?.toString(),
            "period_end" to period?.endInclusive?.toString(),
            "today" to db.today().toString(),
            "rows" to staffOf(dept).map { e ->
                names(e).with(
                    "employee_id" to e.str("id"),
                    "official_mornings" to (e.str("role") == "head_nurse"),
                    "days" to days.associate { d ->
                        val a = if (draft == null) assignmentOn(e, d) else null
                        val code = if (draft == null) dayCode(e, d) else drafted(e, d) ?: if (drafted(e, d.minusDays(1)) == "N") "NO" else "O"
                        d.toString() to obj(
                            "key" to if (code == "NO") "O" else code,
                            "reason" to if (code == "NO") "after_nights" else null,
                            "assignment_id" to a?.str("id"),
                            "in_charge" to (a != null && (leadOf(a) ?: teamOf(a).firstOrNull()) == a),
                        )
                    },
                )
            },
            "shifts" to db.rows("shift_templates").map {
                names(it).with("id" to it.str("id"), "code" to it.str("code"), "start" to it.str("start_time"), "end" to it.str("end_time"),
                    "is_overnight" to it.bool("is_overnight"))
            },
            "leave_types" to leaveTypes(),
        ))
    }

    get("/departments/{d}/roster-stamp") {
        need("schedule.view", param("d"))
        ok(obj("current" to obj("version_id" to scheduleOf(param("d"))?.let { it.str("current_version_id") ?: it.str("version_id") }), "upcoming" to null, "poll_seconds" to 15))
    }

    get("/employees/me/schedule.ics") {
        val e = employee()
        file(calendar(assignmentsOf(e).map { it to shiftName(it) }), "text/calendar")
    }

    get("/departments/{d}/schedule.ics") {
        need("schedule.view", param("d"))
        file(calendar(staffOf(param("d")).flatMap { e -> assignmentsOf(e).map { it to "${nameOf(e)}: ${shiftName(it)}" } }), "text/calendar")
    }

    get("/schedules/{id}/export.csv") {
        val s = db.find("schedules", param("id")) ?: fail(404, "NOT_FOUND", say("No such schedule.", "لا يوجد جدول بهذا المعرف."))
        val dept = s.str("department_id")!!
        need("schedule.view", dept)
        val p = period(dept) ?: fail(409, "SCHEDULE_EMPTY", say("This schedule has no shifts yet.", "لا مناوبات في هذا الجدول بعد."))
        val days = generateSequence(p.start) { it.plusDays(1) }.takeWhile { it <= p.endInclusive }.toList()
        val lines = listOf(listOf(say("Name", "الاسم")) + days.map { it.toString() }) +
            staffOf(dept).map { e -> listOf(nameOf(e)) + days.map { dayCode(e, it) ?: "" } }
        file(lines.joinToString("\r\n") { row -> row.joinToString(",") { "\"${it.replace("\"", "\"\"")}\"" } } + "\r\n", "text/csv")
    }

    get("/schedules/{id}/duty-rota") {
        val s = db.find("schedules", param("id")) ?: fail(404, "NOT_FOUND", say("No such schedule.", "لا يوجد جدول بهذا المعرف."))
        val dept = db.find("departments", s.str("department_id"))!!
        need("schedule.edit", dept.str("id"))
        val hospital = db.find("hospitals", dept.str("hospital_id"))
        val governorate = db.rows("governorates").firstOrNull { it.str("code") == hospital?.str("governorate") }
        val p = period(dept.str("id"))
        // Official hours: seven a working day, Sunday to Thursday.
        val workdays = p?.let { generateSequence(it.start) { d -> d.plusDays(1) }.takeWhile { d -> d <= it.endInclusive } }.orEmpty()
            .count { it.dayOfWeek != DayOfWeek.FRIDAY && it.dayOfWeek != DayOfWeek.SATURDAY }
        ok(obj(
            "institution" to hospital?.let { nameOf(it) },
            "department" to nameOf(dept),
            "governorate" to governorate?.let { nameOf(it) },
            "period_start" to p?.start?.toString(),
            "period_end" to p?.endInclusive?.toString(),
            "official_hours" to workdays * 7,
            "shifts" to db.rows("shift_templates").map { obj("code" to it.str("code"), "hours" to it.int("hours")) },
            "staff" to staffOf(dept.str("id")).map { e ->
                obj(
                    "employee_number" to e.str("employee_number"),
                    "name" to nameOf(e),
                    "designation" to db.rows("jobs").firstOrNull { it.str("code") == e.str("job_code") }?.let { nameOf(it) },
                    "days" to p?.let { generateSequence(it.start) { d -> d.plusDays(1) }.takeWhile { d -> d <= it.endInclusive } }.orEmpty()
                        .associate { it.toString() to dayCode(e, it) },
                )
            },
        ))
    }

    post("/share-links") {
        val account = account()
        val subject = required("subject")
        if (subject == "me") employee() else need("schedule.publish", subject)
        val link = db.insert("share_links", obj(
            "id" to db.newId("shl"),
            "subject" to subject,
            "owner" to account.str("id"),
            "expires_at" to (db.now() + Duration.ofDays(7)).toString(),
        ))
        ok(link.with("url" to "http://${headers["host"]}${Server.PREFIX}/shared/${link.str("id")}"), 201)
    }

    post("/share-links/{id}/revoke") {
        val link = db.find("share_links", param("id"))?.takeIf { it.str("owner") == account().str("id") }
            ?: fail(404, "NOT_FOUND", say("No such link.", "لا يوجد رابط بهذا المعرف."))
        ok(if (expired(link)) link else db.update("share_links", link.str("id")!!) { it.with("expires_at" to db.now().toString()) })
    }

    // Read by whoever has the link, without signing in: the subject's calendar while the link lasts.
    get("/shared/{id}") {
        val link = db.find("share_links", param("id")) ?: fail(404, "NOT_FOUND", say("No such link.", "لا يوجد رابط بهذا المعرف."))
        if (expired(link)) fail(410, "LINK_EXPIRED", say("This link has ended.", "انتهت صلاحية هذا الرابط."))
        val subject = link.str("subject")
        val staff = if (subject == "me") {
            listOfNotNull(db.find("employees", db.find("accounts", link.str("owner"))?.str("employee_id")))
        } else staffOf(subject)
        file(calendar(staff.flatMap { e -> assignmentsOf(e).map { it to "${nameOf(e)}: ${shiftName(it)}" } }), "text/calendar")
    }
}

/** The signed-in account's employee record; 403 for an account that is nobody's employee. */
private fun Call.employee(): JsonObject = db.find("employees", account().str("employee_id"))
    ?: fail(403, "FORBIDDEN", say("You do not have access to this.", "ليس لديك صلاحية لهذا."))

/** The assignment of the path, seen by its own employee or by who sees its ward. */
private fun Call.assignment(): JsonObject {
    val a = db.find("assignments", param("id")) ?: fail(404, "NOT_FOUND", say("No such shift.", "لا توجد مناوبة بهذا المعرف."))
    if (a.str("employee_id") != account().str("employee_id")) need("schedule.view", a.str("department_id"))
    return a
}

private fun Call.scheduleOf(dept: String?): JsonObject? = db.rows("schedules").firstOrNull { it.str("department_id") == dept }

/** The span of the ward's assignments, when its schedule has any. */
private fun Call.period(dept: String?): ClosedRange<LocalDate>? {
    if (scheduleOf(dept) == null) return null
    val days = db.rows("assignments").filter { it.str("department_id") == dept }.map { dayOf(it) }
    return if (days.isEmpty()) null else days.min()..days.max()
}

private fun dayOf(a: JsonObject): LocalDate = LocalDate.parse(a.str("date"))

private fun Call.assignmentsOf(e: JsonObject) = db.rows("assignments").filter { it.str("employee_id") == e.str("id") }.sortedBy { it.str("date") }

private fun Call.assignmentOn(e: JsonObject, d: LocalDate) =
    db.rows("assignments").firstOrNull { it.str("employee_id") == e.str("id") && it.str("date") == d.toString() }

/** The ward's staff, by staff number. */
private fun Call.staffOf(dept: String?) = db.rows("employees").filter { it.str("department_id") == dept }.sortedBy { it.str("employee_number") }

/** Who works the assignment's shift that day in its ward, by staff number: the first is in charge, the second next. */
private fun Call.teamOf(a: JsonObject) = db.rows("assignments")
    .filter { it.str("department_id") == a.str("department_id") && it.str("date") == a.str("date") && it.str("shift_code") == a.str("shift_code") }
    .sortedBy { db.find("employees", it.str("employee_id"))?.str("employee_number") }

/** The day's code in the period: the shift's, else a day off ("NO" after a night); null outside the period. */
/** The assignment a version put in charge of [a]'s shift, if any. */
private fun Call.leadOf(a: JsonObject): JsonObject? = db.rows("shift_leads").lastOrNull {
    it.str("department_id") == a.str("department_id") && it.str("date") == a.str("date") && it.str("shift_template_id") == a.str("shift_template_id")
}?.let { l -> teamOf(a).firstOrNull { it.str("employee_id") == l.str("employee_id") } }

private fun Call.dayCode(e: JsonObject, d: LocalDate): String? {
    assignmentOn(e, d)?.let { return it.str("shift_code") }
    if (period(e.str("department_id"))?.contains(d) != true) return null
    return if (assignmentOn(e, d.minusDays(1))?.str("shift_code") == "N") "NO" else "O"
}

private fun Call.templateOf(a: JsonObject): JsonObject = db.find("shift_templates", a.str("shift_template_id"))!!

/** One shift as the employee's schedule and the assignment read it. */
private fun Call.shift(a: JsonObject): JsonObject {
    val t = templateOf(a)
    val dept = db.find("departments", a.str("department_id"))
    return names(t).with(
        "assignment_id" to a.str("id"),
        "date" to a.str("date"),
        "code" to a.str("shift_code"),
        "start_time" to t.str("start_time"),
        "end_time" to t.str("end_time"),
        "is_overnight" to t.bool("is_overnight"),
        "is_shift_in_charge" to (teamOf(a).firstOrNull() == a),
        "department" to dept?.str("name_ar"),
        "department_en" to dept?.str("name_en")?.takeIf { lang != "ar" },
    )
}

/** The row's names as the app reads them: Arabic, and English too unless the caller reads Arabic. */
private fun Call.names(row: JsonObject?): JsonObject =
    obj("name_ar" to row?.str("name_ar"), "name_en" to row?.str("name_en")?.takeIf { lang != "ar" })

private fun Call.nameOf(row: JsonObject): String = say(row.str("name_en").orEmpty(), row.str("name_ar").orEmpty())

private fun Call.shiftName(a: JsonObject): String = "${nameOf(templateOf(a))} (${a.str("shift_code")})"

private fun Call.leaveTypes() = db.rows("leave_types").map { it.pick("code", "name_en", "name_ar") }

private fun Call.expired(link: JsonObject): Boolean = !db.now().isBefore(java.time.Instant.parse(link.str("expires_at")))

/** An iCalendar file with one event per assignment, in the hospital's time zone. */
private fun Call.calendar(events: List<Pair<JsonObject, String>>): String {
    val stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss")
    val lines = listOf("BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Zalledor//Roster//EN") + events.flatMap { (a, summary) ->
        val t = templateOf(a)
        val start = LocalDateTime.of(dayOf(a), LocalTime.parse(t.str("start_time")))
        val end = LocalDateTime.of(dayOf(a), LocalTime.parse(t.str("end_time"))).let { if (it.isAfter(start)) it else it.plusDays(1) }
        listOf(
            "BEGIN:VEVENT", "UID:${a.str("id")}@zalledor", "DTSTAMP:${stamp.format(LocalDateTime.now(java.time.ZoneOffset.UTC))}Z",
            "DTSTART;TZID=${db.zone.id}:${stamp.format(start)}", "DTEND;TZID=${db.zone.id}:${stamp.format(end)}",
            "SUMMARY:$summary", "END:VEVENT",
        )
    } + "END:VCALENDAR"
    return lines.joinToString("\r\n") + "\r\n"
}
