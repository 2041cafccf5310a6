/*
 * Home for the server stand-in: the nurse's home (her next shift, her shift team and its handover,
 * who is on duty in her ward, the recent changes to her schedule, what needs her) and the head
 * nurse's desk (what needs the head: short-staffed shifts, emergency leave, waiting requests; the
 * pending count; the duty board with its leads and handovers; putting a nurse in charge through a
 * one-change schedule version; cover candidates and offers; a period's coverage gaps and accepting
 * one as it stands; cover for the shifts an approved leave freed: who is free, the open shifts,
 * assigning one; the staff-leave board).
 *
 * Everything is read from the laid-out assignments and the seed (seed-home.json: the published
 * schedules, the charge order, the staffing minimums, leave requests, schedule changes) and from
 * what was sent. A shift's lead is the one a version put in charge, else the first of its nurses
 * in the charge order; a nurse on approved leave that day is off the shift. Tables this file
 * writes: shift_leads, roster_versions (Roster.kt's addVersion), schedule_changes, handovers, accepted_gaps, assignments and open_shifts (cover assigned), coverage_offers (one
 * a nurse, over the shift's open shift: the shape Requests.kt describes, which the offer page reads).
 * An offer, an assigned cover and a change of lead leave the nurses a notification.
 */
package net.zalledor.stubs.server

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonObject

/** One shift as it falls on one day, with its window in the hospital's time. */
private class Slot(val date: LocalDate, val template: JsonObject, val start: Instant, val end: Instant) {
    val templateId: String get() = template.str("id")!!
    val code: String get() = template.str("code").orEmpty()
}

private fun Db.slot(date: LocalDate, t: JsonObject): Slot = Slot(
    date, t,
    date.atTime(LocalTime.parse(t.str("start_time"))).atZone(zone).toInstant(),
    (if (t.bool("is_overnight") == true) date.plusDays(1) else date).atTime(LocalTime.parse(t.str("end_time"))).atZone(zone).toInstant(),
)

/** Every shift from [from] to [to], in time order. */
private fun Db.slots(from: LocalDate, to: LocalDate): List<Slot> =
    generateSequence(from) { it.plusDays(1) }.takeWhile { it <= to }
        .flatMap { d -> rows("shift_templates").map { slot(d, it) } }.sortedBy { it.start }.toList()

/** A date field, whether it holds a date or an instant (read in the hospital's zone). */
private fun Db.day(row: JsonObject, key: String): LocalDate? = row.str(key)?.let {
    runCatching { LocalDate.parse(it) }.getOrElse { _ -> runCatching { Instant.parse(it).atZone(zone).toLocalDate() }.getOrNull() }
}

private fun Db.deptOf(row: JsonObject): String? = row.str("department_id") ?: find("employees", row.str("employee_id"))?.str("department_id")

fun Db.onLeave(employeeId: String?, date: LocalDate): Boolean = rows("leave_requests").any {
    it.str("employee_id") == employeeId && it.str("state") == "APPROVED" &&
        (day(it, "date_from") ?: date) <= date && date <= (day(it, "date_to") ?: date)
}

/** The ward's nurses on [s], less those on approved leave that day. */
private fun Db.staffOf(dept: String, s: Slot): List<JsonObject> = rows("assignments").filter {
    it.str("department_id") == dept && it.str("date") == s.date.toString() && it.str("shift_template_id") == s.templateId
}.filterNot { onLeave(it.str("employee_id"), s.date) }.mapNotNull { find("employees", it.str("employee_id")) }

/** The lead and the second of [s]: the one a version put in charge, else by the charge order. */
private fun Db.leadsOf(dept: String, s: Slot, staff: List<JsonObject> = staffOf(dept, s)): Pair<JsonObject?, JsonObject?> {
    val order = rows("charge_order").mapNotNull { it.str("employee_id") }
    val ranked = staff.sortedBy { e -> order.indexOf(e.str("id")).let { if (it < 0) Int.MAX_VALUE else it } }
    val chosen = rows("shift_leads").lastOrNull { it.str("department_id") == dept && it.str("date") == s.date.toString() && it.str("shift_template_id") == s.templateId }
    val lead = staff.firstOrNull { it.str("id") == chosen?.str("employee_id") } ?: ranked.firstOrNull()
    return lead to ranked.firstOrNull { it !== lead }
}

/** The employee's shift under way or next, with its ward; null with none ahead. */
private fun Db.mySlot(employee: JsonObject): Pair<String, Slot>? {
    val now = now()
    val templates = rows("shift_templates").associateBy { it.str("id") }
    return rows("assignments").filter { it.str("employee_id") == employee.str("id") }
        .mapNotNull { a -> templates[a.str("shift_template_id")]?.let { t -> a.str("department_id")!! to slot(LocalDate.parse(a.str("date")), t) } }
        .filter { (_, s) -> s.end > now && !onLeave(employee.str("id"), s.date) }.minByOrNull { it.second.start }
}

private fun person(e: JsonObject): JsonObject = obj("employee_id" to e.str("id"), "name_en" to e.str("name_en"), "name_ar" to e.str("name_ar"), "photo_url" to e.str("photo_url"))

private fun shiftJson(s: Slot): JsonObject = s.template.pick("code", "name_en", "name_ar", "start_time", "end_time", "is_overnight").with(
    "date" to s.date.toString(), "shift_template_id" to s.templateId, "starts_at" to s.start.toString(), "ends_at" to s.end.toString(),
)

private fun Db.handoverOf(dept: String, s: Slot): JsonObject? = rows("handovers").firstOrNull {
    it.str("department_id") == dept && it.str("date") == s.date.toString() && it.str("shift_template_id") == s.templateId
}

private fun Db.note(h: JsonObject?): JsonObject? = h?.let {
    fun author(id: String?) = find("employees", id)?.pick("name_en", "name_ar")
    it.pick("body", "created_at", "updated_at").with(
        "author" to author(it.str("author_id")),
        "history" to it.list("history").map { v -> v.pick("body", "created_at", "updated_at").with("author" to author(v.str("author_id"))) },
    )
}

/** One side of the duty board, in the fields both the nurse's and the head's reads take. */
private fun Db.side(dept: String, s: Slot): JsonObject {
    val staff = staffOf(dept, s)
    val (lead, second) = leadsOf(dept, s, staff)
    val schedule = rows("schedules").firstOrNull { it.str("department_id") == dept && it.str("state") == "PUBLISHED" }
    val before = slots(s.date.minusDays(1), s.date).lastOrNull { it.end <= s.start }
    return obj(
        "schedule_id" to schedule?.str("id"),
        "current_version_id" to schedule?.str("current_version_id"),
        "shift" to shiftJson(s),
        "staff" to staff.map { person(it).with("is_in_charge" to (it === lead), "is_second_in_charge" to (it === second)) },
        "count" to staff.size,
        "in_charge" to lead?.let(::person),
        "second_in_charge" to second?.let(::person),
        "handover_in" to before?.let { note(handoverOf(dept, it)) },
    )
}

private fun Call.employee(): JsonObject =
    db.find("employees", account().str("employee_id")) ?: fail(403, "FORBIDDEN", say("You do not have access to this.", "ليس لديك صلاحية لهذا."))

/** The account holds one of [permissions] in [dept], else 403. */
private fun Call.needAny(dept: String, vararg permissions: String): JsonObject {
    account()
    permissions.forEach { p -> runCatching { return need(p, dept) } }
    fail(403, "FORBIDDEN", say("You do not have access to this.", "ليس لديك صلاحية لهذا."))
}

/** The shift the query names by `on` and `shift_template_id`. */
private fun Call.querySlot(): Slot {
    val date = query["on"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?: fail(422, "VALIDATION_FAILED", say("Choose a day.", "اختر يومًا."), mapOf("on" to "invalid"))
    val template = db.find("shift_templates", query["shift_template_id"])
        ?: fail(422, "VALIDATION_FAILED", say("Choose a shift.", "اختر مناوبة."), mapOf("shift_template_id" to "invalid"))
    return db.slot(date, template)
}

/** The open shift of [s] in [dept], if one is there. */
private fun Call.openShiftOn(dept: String, s: Slot): JsonObject? = openShifts().firstOrNull {
    it.str("department_id") == dept && it.str("date") == s.date.toString() && it.str("shift_code") == s.code && it.str("state") == "OPEN"
}

/** The cover offers made for [s] in [dept]. */
private fun Call.offersOn(dept: String, s: Slot): List<JsonObject> =
    openShiftOn(dept, s)?.let { o -> db.rows("coverage_offers").filter { it.str("open_shift_id") == o.str("id") } }.orEmpty()

private fun Db.accountOf(employeeId: String?): JsonObject? = rows("accounts").firstOrNull { it.str("employee_id") == employeeId }

private fun Db.leaveJson(r: JsonObject): JsonObject {
    val e = find("employees", r.str("employee_id"))
    val from = day(r, "date_from")
    val to = day(r, "date_to") ?: from
    val type = find("leave_types", r.str("leave_type_id"))
    return r.pick("id", "employee_id", "state", "leave_type_code", "reason", "submitted_at", "decided_at").with(
        "leave_type_name_en" to type?.str("name_en"), "leave_type_name_ar" to type?.str("name_ar"),
        "department_id" to deptOf(r),
        "employee_name_en" to e?.str("name_en"), "employee_name_ar" to e?.str("name_ar"),
        "date_from" to from?.toString(), "date_to" to to?.toString(),
        "returns_on" to (day(r, "returns_on") ?: to?.plusDays(1))?.toString(),
        "total_days" to if (from != null && to != null) ChronoUnit.DAYS.between(from, to) + 1 else null,
    )
}

fun Router.home() {
    // ——— The nurse's home ———

    get("/employees/me/next-shift") {
        ok(obj("shift" to db.mySlot(employee())?.let { shiftJson(it.second) }))
    }

    get("/employees/me/shift-team") {
        val me = employee()
        val (dept, s) = db.mySlot(me) ?: return@get ok(null)
        val staff = db.staffOf(dept, s)
        val (lead, second) = db.leadsOf(dept, s, staff)
        ok(obj(
            "shift" to shiftJson(s),
            "conversation_id" to db.rows("conversations").firstOrNull { it.str("kind") == "DEPARTMENT" && it.str("department_id") == dept }?.str("id"),
            "i_am_in_charge" to (lead?.str("id") == me.str("id")),
            "handover_out" to db.note(db.handoverOf(dept, s)),
            "staff" to staff.map { person(it).with("is_in_charge" to (it === lead), "is_second_in_charge" to (it === second)) },
        ))
    }

    // The lead writes the handover of her shift; a new text keeps the earlier one in its history.
    put("/employees/me/shift-team/handover") {
        val me = employee()
        val text = body.str("body")?.trim().orEmpty()
        if (text.isEmpty()) fail(422, "VALIDATION_FAILED", say("Write the handover first.", "اكتب ملاحظات التسليم أولًا."), mapOf("body" to "required"))
        val (dept, s) = db.mySlot(me) ?: fail(422, "NO_SHIFT", say("You have no shift ahead.", "ليست لديك مناوبة قادمة."))
        if (db.leadsOf(dept, s).first?.str("id") != me.str("id")) {
            fail(422, "NOT_IN_CHARGE", say("Only the shift lead can write the handover.", "يكتب ملاحظات التسليم قائد المناوبة فقط."))
        }
        val now = db.now().toString()
        val old = db.handoverOf(dept, s)
        val row = if (old == null) {
            db.insert("handovers", obj(
                "id" to db.newId("hdo"), "department_id" to dept, "date" to s.date.toString(), "shift_template_id" to s.templateId,
                "body" to text, "author_id" to me.str("id"), "created_at" to now, "updated_at" to now, "history" to emptyList<Any>(),
            ))
        } else {
            db.update("handovers", old.str("id")!!) {
                it.with("body" to text, "author_id" to me.str("id"), "updated_at" to now,
                    "history" to listOf(it.pick("body", "author_id", "created_at", "updated_at")) + it.list("history"))
            }
        }
        ok(db.note(row))
    }

    get("/employees/me/schedule-changes") {
        val me = employee()
        val since = db.now() - Duration.ofDays(7)
        val changes = db.rows("schedule_changes").filter {
            it.str("employee_id") == me.str("id") && (it.str("created_at")?.let(Instant::parse) ?: since) >= since &&
                (db.day(it, "date") ?: db.today()) >= db.today()
        }
        ok(obj("changed" to changes.isNotEmpty(), "changes" to changes.map { obj("date" to db.day(it, "date")?.toString(), "kind" to it.str("kind")) }))
    }

    // What needs the nurse: cover offers made to her and swaps asked of her, unanswered before their
    // shift, and her requests decided this week.
    get("/employees/me/urgent") {
        val me = employee().str("id")
        val now = db.now()
        val offers = openShifts().filter { it.str("state") == "OPEN" }.flatMap { open ->
            val t = db.rows("shift_templates").first { it.str("code") == open.str("shift_code") }
            if (db.slot(LocalDate.parse(open.str("date")), t).start <= now) return@flatMap emptyList()
            db.rows("coverage_offers").filter { it.str("open_shift_id") == open.str("id") && it.str("employee_id") == me && it.str("state") == "SENT" }.map { o ->
                obj("kind" to "COVER_OFFER", "id" to o.str("id"), "offer_id" to o.str("id"), "shift_code" to open.str("shift_code"),
                    "shift_date" to open.str("date"), "start_time" to t.str("start_time"), "end_time" to t.str("end_time"),
                    "is_overnight" to (t.bool("is_overnight") == true), "expires_at" to o.str("expires_at"))
            }
        }
        val swaps = db.rows("swap_requests").toList().mapNotNull { settled("swap_requests", it.str("id")) }.filter {
            it.str("counterpart_employee_id") == me && it.str("state") == "REQUESTED" && LocalDate.parse(it.str("shift_date")) > db.today()
        }.map { w ->
            val from = db.find("employees", w.str("requester_employee_id"))
            obj("kind" to "SWAP_REQUEST", "id" to w.str("id"), "requester_name_en" to from?.str("name_en"), "requester_name_ar" to from?.str("name_ar"),
                "shift_date" to w.str("shift_date"), "decide_by" to w.str("decide_by"))
        }
        val decided = db.rows("leave_requests").filter {
            it.str("employee_id") == me && it.str("state") in setOf("APPROVED", "REJECTED", "RETURNED") &&
                (it.str("decided_at")?.let(Instant::parse) ?: Instant.EPOCH) >= now - Duration.ofDays(7)
        }.map { r ->
            val l = db.leaveJson(r)
            l.pick("id", "leave_type_name_en", "leave_type_name_ar", "date_from", "date_to", "decided_at").with(
                "kind" to "DECISION", "request_kind" to "LEAVE", "outcome" to r.str("state"),
                "returned_at" to if (r.str("state") == "RETURNED") r.str("decided_at") else null,
            )
        }
        ok(offers + swaps + decided)
    }

    // ——— The duty board, for the nurse and the head ———

    get("/departments/{d}/on-duty") {
        val dept = param("d")
        needAny(dept, "schedule.view", "schedule.generate")
        val now = db.now()
        val slots = db.slots(db.today().minusDays(1), db.today().plusDays(1))
        val at = slots.indexOfFirst { it.start <= now && now < it.end }.takeIf { it >= 0 } ?: (slots.indexOfFirst { it.start > now } - 1)
        ok(obj(
            "now" to slots.getOrNull(at)?.let { db.side(dept, it) },
            "next" to slots.getOrNull(at + 1)?.let { db.side(dept, it) },
            "previous" to slots.getOrNull(at - 1)?.let { db.side(dept, it) },
        ))
    }

    // ——— The head's desk ———

    get("/departments/{d}/urgent") {
        val dept = param("d")
        need("schedule.generate", dept)
        val now = db.now()
        val short = db.slots(db.today(), db.today().plusDays(2)).filter { it.end > now }.mapNotNull { s ->
            val required = db.required(dept, s.templateId, s.date)
            val present = db.staffOf(dept, s).size
            if (present >= required) return@mapNotNull null
            val offers = offersOn(dept, s).takeIf { it.any(::liveOffer) }
            obj("kind" to "SHORT_STAFFED", "shift_id" to s.templateId, "shift_code" to s.code, "date" to s.date.toString(),
                "missing" to required - present,
                "missing_requirements" to listOf(obj("kind" to "HEADCOUNT", "present" to present, "required" to required)),
                "offer" to offers?.let { o -> obj("offered_count" to o.size, "accepted" to o.count { it.str("state") in setOf("ACCEPTED", "CONFIRMED") }) })
        }
        val leave = db.rows("leave_requests").filter { db.deptOf(it) == dept && it.str("state") in setOf("SUBMITTED", "UNDER_REVIEW") }.map { r ->
            val l = db.leaveJson(r)
            val who = obj("name_en" to l.str("employee_name_en"), "name_ar" to l.str("employee_name_ar"))
            if (r.str("leave_type_code") == "EL") {
                JsonObject(l.pick("id", "leave_type_name_en", "leave_type_name_ar", "date_from", "date_to").with("kind" to "EMERGENCY_LEAVE") + who)
            } else {
                JsonObject(obj("kind" to "REQUEST_WAITING", "request_kind" to "LEAVE", "id" to r.str("id"), "waiting_since" to r.str("submitted_at")) + who)
            }
        }
        val joins = db.rows("verification_requests").filter { it.str("department_id") == dept && it.str("state") == "PENDING" }.map { v ->
            val a = db.find("accounts", v.str("account_id"))
            obj("kind" to "REQUEST_WAITING", "request_kind" to "JOIN", "id" to v.str("id"), "waiting_since" to v.str("submitted_at"),
                "name_en" to a?.str("name_en"), "name_ar" to a?.str("name_ar"))
        }
        ok(short + leave + joins)
    }

    get("/departments/{d}/inbox-count") {
        val dept = param("d")
        needAny(dept, "leave.review", "schedule.generate")
        val leave = db.rows("leave_requests").count { db.deptOf(it) == dept && it.str("state") in setOf("SUBMITTED", "UNDER_REVIEW") }
        val joins = db.rows("verification_requests").count { it.str("department_id") == dept && it.str("state") == "PENDING" }
        // The rest of what her requests pane lists as waiting: swaps, covers a nurse accepted, the nurses' roster wishes.
        val swaps = db.rows("swap_requests").count { it.str("department_id") == dept && it.str("state") in setOf("REQUESTED", "PEER_ACCEPTED") }
        val covers = db.rows("coverage_offers").count { o -> o.str("state") == "ACCEPTED" && o.bool("awaiting_head") == true &&
            db.find("open_shifts", o.str("open_shift_id"))?.let { it.str("department_id") == dept && it.str("state") == "OPEN" } == true }
        val wishes = db.rows("temporary_constraints").count { it.str("department_id") == dept && it.str("source") == "REQUEST" && it.str("state") == "PENDING" }
        ok(obj("total" to leave + joins + swaps + covers + wishes, "leave" to leave, "join" to joins))
    }

    // A new version of the published roster: who is in charge of a shift (the desk's one change), and the live roster's moves, additions and removals.
    post("/schedules/{id}/versions") {
        val schedule = db.find("schedules", param("id")) ?: fail(404, "NOT_FOUND", say("No such schedule.", "لا يوجد جدول بهذا المعرف."))
        val dept = schedule.str("department_id")!!
        need("schedule.edit", dept)
        val reason = body.str("reason")?.trim().orEmpty()
        if (reason.isEmpty()) fail(422, "VALIDATION_FAILED", say("Give a reason for the change.", "اذكر سبب التغيير."), mapOf("reason" to "required"))
        if (body.str("expected_version_id") != schedule.str("current_version_id")) {
            fail(409, "STALE_VERSION", say("The roster changed in the meantime.", "تغيّر الجدول في هذه الأثناء."))
        }
        val changes = body.list("changes").ifEmpty { fail(422, "VALIDATION_FAILED", say("Nothing to change.", "لا يوجد ما يُغيَّر."), mapOf("changes" to "required")) }
        if (shortfalls(dept, changes).first.isNotEmpty() && body.bool("override") != true) {
            fail(422, "BLOCKS_PUBLISH", say("This change leaves a shift short of nurses.", "هذا التغيير يترك مناوبة ناقصة."))
        }
        val leads = changes.filter { it.str("kind") == "SET_IN_CHARGE" }.map { c ->
            val date = c.str("shift_date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            // The live roster names only the nurse and the day: her shift that day is the one.
            val template = db.find("shift_templates", c.str("shift_template_id")
                ?: db.rows("assignments").firstOrNull { it.str("employee_id") == c.str("employee_id") && it.str("date") == c.str("shift_date") }?.str("shift_template_id"))
            if (date == null || template == null) fail(422, "VALIDATION_FAILED", say("Choose a shift.", "اختر مناوبة."), mapOf("changes" to "invalid"))
            val s = db.slot(date, template)
            val nurse = db.staffOf(dept, s).firstOrNull { it.str("id") == c.str("employee_id") }
                ?: fail(422, "NOT_ON_SHIFT", say("This nurse does not work that shift.", "هذه الممرضة لا تعمل في هذه المناوبة."))
            s to nurse
        }
        val now = db.now().toString()
        val before = dutyOf(schedule)
        changes.filter { it.str("kind") != "SET_IN_CHARGE" }.forEach { applyRosterChange(dept, it) }
        leads.forEach { (s, nurse) ->
            db.rows("shift_leads").removeIf { it.str("department_id") == dept && it.str("date") == s.date.toString() && it.str("shift_template_id") == s.templateId }
            db.insert("shift_leads", obj("department_id" to dept, "date" to s.date.toString(), "shift_template_id" to s.templateId, "employee_id" to nurse.str("id")))
            db.insert("schedule_changes", obj("employee_id" to nurse.str("id"), "date" to s.date.toString(), "kind" to "UPDATED", "created_at" to now))
            db.accountOf(nurse.str("id"))?.let {
                notify(it.str("id")!!, "roster", "RosterUpdated", "You are in charge" to "أنت مسؤولة المناوبة",
                    "You lead the ${s.code} shift on ${inWords(s.date, Locale.ENGLISH)}." to "أنتِ مسؤولة مناوبة ${s.code} يوم ${inWords(s.date, Locale.forLanguageTag("ar"))}.", "/home")
            }
        }
        val version = addVersion(schedule, "MANUAL_EDIT", before)
        db.update("schedules", schedule.str("id")!!) { it.with("current_version_id" to version.str("id")) }
        ok(version, 201)
    }

    // Who could cover a shift: the ward's nurses not on it and not on leave, the rested ones first.
    get("/departments/{d}/coverage/candidates") {
        val dept = param("d")
        need("coverage.manage", dept)
        val s = querySlot()
        val onIt = db.staffOf(dept, s).map { it.str("id") }
        val day = db.rows("assignments").filter { it.str("date") == s.date.toString() }.associateBy { it.str("employee_id") }
        val nightBefore = db.rows("assignments").filter { it.str("date") == s.date.minusDays(1).toString() && it.str("shift_code") == "N" }.map { it.str("employee_id") }
        val rows = db.rows("employees").filter { it.str("department_id") == dept && it.str("id") !in onIt && !db.onLeave(it.str("id"), s.date) }.map { e ->
            val other = day[e.str("id")]
            val tired = e.str("id") in nightBefore
            obj(
                "employee_id" to e.str("id"), "display_name_en" to e.str("name_en"), "display_name_ar" to e.str("name_ar"), "photo_url" to e.str("photo_url"),
                "recommended" to (other == null && !tired),
                "reasons" to listOfNotNull(
                    if (other == null) obj("en" to "Day off that day", "ar" to "يوم راحة في ذلك اليوم")
                    else obj("en" to "Works the ${other.str("shift_code")} shift that day", "ar" to "تعمل مناوبة ${other.str("shift_code")} ذلك اليوم"),
                    if (tired) obj("en" to "Coming off a night shift", "ar" to "بعد مناوبة ليلية") else null,
                ),
            )
        }
        ok(rows.sortedByDescending { it.bool("recommended") })
    }

    // A period's coverage: its shifts under what they need, at risk while an offer for them waits;
    // a gap accepted as it stands leaves the lists. The period runs from `period` (else today) to the
    // last day of the ward's roster.
    get("/departments/{d}/coverage") {
        val dept = param("d")
        need("coverage.view", dept)
        val days = db.rows("assignments").filter { it.str("department_id") == dept }.mapNotNull { db.day(it, "date") }
        val from = query["period"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: db.today()
        val to = days.maxOrNull() ?: from
        val gaps = db.slots(from, to).mapNotNull { s ->
            val required = db.required(dept, s.templateId, s.date)
            val present = db.staffOf(dept, s).size
            val accepted = db.rows("accepted_gaps").any { it.str("department_id") == dept && it.str("date") == s.date.toString() && it.str("shift_template_id") == s.templateId }
            if (present >= required || accepted) return@mapNotNull null
            // Each nurse offered the shift is a line of its chain; an accepted one carries the offer the head decides.
            val offers = offersOn(dept, s)
            offers.any(::liveOffer) to obj("date" to s.date.toString(), "shift_id" to s.templateId, "shift_code" to s.code,
                "missing_requirements" to listOf(obj("kind" to "HEADCOUNT", "present" to present, "required" to required)),
                "chain" to obj("nobody" to false, "offers" to offers.map { o ->
                    val e = db.find("employees", o.str("employee_id"))
                    obj("state" to o.str("state"), "offer_id" to o.str("id"), "decision_reason" to o.str("decision_reason"),
                        "display_name_en" to e?.str("name_en"), "display_name_ar" to e?.str("name_ar"), "sent_at" to o.str("created_at"))
                }))
        }
        ok(obj("published" to true, "period_start" to from.toString(), "period_end" to to.toString(),
            "uncovered" to gaps.filter { !it.first }.map { it.second }, "at_risk" to gaps.filter { it.first }.map { it.second }))
    }

    // Accepts a gap as it stands, with a reason; it leaves the coverage lists.
    post("/departments/{d}/coverage/accept-gap") {
        val dept = param("d")
        val account = need("coverage.manage", dept)
        val reason = body.str("reason")?.trim()?.ifEmpty { null }
            ?: fail(422, "VALIDATION_FAILED", say("Give a reason.", "اذكر السبب."), mapOf("reason" to "required"))
        ok(db.insert("accepted_gaps", obj("id" to db.newId("gap"), "department_id" to dept, "date" to body.str("on"),
            "shift_template_id" to body.str("shift_template_id"), "reason" to reason, "accepted_by" to account.str("employee_id"),
            "accepted_at" to db.now().toString())), 201)
    }

    // Offers a short shift to the chosen nurses; each is told, and the offer waits for their answers.
    post("/departments/{d}/coverage/offer") {
        val dept = param("d")
        val account = need("coverage.manage", dept)
        val s = querySlot()
        val ids = body.texts("employee_ids").distinct()
        if (ids.isEmpty()) fail(422, "VALIDATION_FAILED", say("Pick at least one nurse.", "اختر ممرضة واحدة على الأقل."), mapOf("employee_ids" to "required"))
        if (ids.any { db.find("employees", it)?.str("department_id") != dept }) {
            fail(422, "VALIDATION_FAILED", say("Offer the shift to nurses of this ward.", "اعرض المناوبة على ممرضات هذا القسم."), mapOf("employee_ids" to "invalid"))
        }
        // The offers are made over the shift's open shift (one is opened for it when none is); the head confirms who takes it.
        val open = openShiftOn(dept, s)?.let { o -> db.update("open_shifts", o.str("id")!!) { it.with("needs_head_approval" to true) } }
            ?: db.insert("open_shifts", obj("id" to db.newId("os"), "department_id" to dept, "date" to s.date.toString(), "shift_template_id" to s.templateId,
                "shift_code" to s.code, "state" to "OPEN", "needs_head_approval" to true))
        if (offersOn(dept, s).any { liveOffer(it) && it.str("employee_id") in ids }) {
            fail(409, "COVERAGE_ALREADY_OFFERED", say("This shift is already offered.", "عُرضت هذه المناوبة من قبل."))
        }
        val offers = ids.map { id ->
            db.insert("coverage_offers", obj("id" to db.newId("cov"), "open_shift_id" to open.str("id"), "employee_id" to id, "state" to "SENT",
                "created_by" to account.str("employee_id"), "created_at" to db.now().toString(), "expires_at" to s.start.toString()))
        }
        offers.forEach { o ->
            db.accountOf(o.str("employee_id"))?.let {
                notify(it.str("id")!!, "coverage", "CoverageOffered", "Shift offer" to "عرض مناوبة",
                    "Can you cover the ${s.code} shift on ${inWords(s.date, Locale.ENGLISH)}?" to "هل يمكنك تغطية مناوبة ${s.code} يوم ${inWords(s.date, Locale.forLanguageTag("ar"))}؟", "/offer/${o.str("id")}")
            }
        }
        ok(open.with("offers" to offers), 201)
    }

    // A leave's cover card (coverOf). Who decides the leave (leave.approve: the ward's head, the
    // hospital's manager) finds its cover.
    get("/leave-requests/{id}/replacements") {
        val leave = db.find("leave_requests", param("id")) ?: fail(404, "NOT_FOUND", say("This request no longer exists.", "هذا الطلب لم يعد موجودًا."))
        val dept = db.deptOf(leave)
        need("leave.approve", dept)
        val published = db.rows("schedules").any { it.str("department_id") == dept && it.str("state") == "PUBLISHED" }
        ok(obj("department_id" to dept, "leave_state" to leave.str("state"), "roster_state" to if (published) "PUBLISHED" else "DRAFT",
            "can_fill" to (leave.str("state") == "APPROVED" && published), "shifts" to coverOf(leave)))
    }

    // A ward's open shifts; one whose day and shift have an offer waiting reads OFFERED.
    get("/open-shifts") {
        val dept = query["department_id"].orEmpty()
        need("coverage.view", dept)
        ok(openShifts().filter { it.str("department_id") == dept }.map { o ->
            val offered = o.str("state") == "OPEN" && db.rows("coverage_offers").any { it.str("open_shift_id") == o.str("id") && liveOffer(it) }
            o.with("shift_date" to o.str("date"), "state" to if (offered) "OFFERED" else o.str("state"))
        })
    }

    // Puts a nurse of the ward, free that day, on a shift: the roster takes her, the open shift of
    // that day and shift is filled, and she is told.
    post("/departments/{d}/coverage/assign") {
        val dept = param("d")
        need("coverage.manage", dept)
        val date = body.str("on")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?: fail(422, "VALIDATION_FAILED", say("Choose a day.", "اختر يومًا."), mapOf("on" to "invalid"))
        val t = db.find("shift_templates", body.str("shift_template_id"))
            ?: fail(422, "VALIDATION_FAILED", say("Choose a shift.", "اختر مناوبة."), mapOf("shift_template_id" to "invalid"))
        val nurse = db.find("employees", body.str("employee_id"))?.takeIf { it.str("department_id") == dept }
            ?: fail(422, "VALIDATION_FAILED", say("Choose a nurse of this ward.", "اختر ممرضة من هذا القسم."), mapOf("employee_id" to "invalid"))
        if (db.onLeave(nurse.str("id"), date) || db.rows("assignments").any { it.str("employee_id") == nurse.str("id") && it.str("date") == date.toString() }) {
            fail(409, "NOT_ELIGIBLE", say("This nurse is not free that day.", "هذه الممرضة ليست متاحة في ذلك اليوم."))
        }
        val a = db.insert("assignments", obj("id" to "as-${nurse.str("id")}-$date", "employee_id" to nurse.str("id"), "department_id" to dept,
            "date" to date.toString(), "shift_template_id" to t.str("id"), "shift_code" to t.str("code")))
        db.rows("open_shifts").firstOrNull {
            it.str("department_id") == dept && it.str("date") == date.toString() && it.str("shift_template_id") == t.str("id") && it.str("state") == "OPEN"
        }?.let { o -> db.update("open_shifts", o.str("id")!!) { it.with("state" to "FILLED", "filled_by" to nurse.str("id")) } }
        db.accountOf(nurse.str("id"))?.let {
            notify(it.str("id")!!, "roster", "RosterUpdated", "Shift added" to "مناوبة مضافة",
                "You work the ${t.str("code")} shift on ${inWords(date, Locale.ENGLISH)}." to "ستعملين مناوبة ${t.str("code")} يوم ${inWords(date, Locale.forLanguageTag("ar"))}.", "/schedule")
        }
        ok(a, 201)
    }
}

/**
 * The shifts an approved leave freed (open shifts), or a waiting one would free (her shifts in it),
 * each with how many it misses without her and the ward's nurses free that day: not on leave and
 * not working then. The cover card reads it, and the leave's impact (Queue.kt) beside it.
 */
fun Call.coverOf(leave: JsonObject): List<JsonObject> {
    val dept = db.deptOf(leave)
    val freed = db.rows("open_shifts").filter { it.str("leave_request_id") == leave.str("id") }.ifEmpty {
        db.rows("assignments").filter {
            leave.str("state") != "APPROVED" && it.str("employee_id") == leave.str("employee_id") && (it.str("date") ?: "") in (leave.str("date_from") ?: "")..(leave.str("date_to") ?: "")
        }
    }
    return freed.map { o ->
        val s = db.slot(LocalDate.parse(o.str("date")), db.find("shift_templates", o.str("shift_template_id"))!!)
        val required = db.required(dept!!, s.templateId, s.date)
        val free = db.rows("employees").filter { e ->
            e.str("department_id") == dept && e.int("rota_offset") != null && !db.onLeave(e.str("id"), s.date) &&
                db.rows("assignments").none { it.str("employee_id") == e.str("id") && it.str("date") == o.str("date") }
        }
        val nightBefore = db.rows("assignments").filter { it.str("date") == s.date.minusDays(1).toString() && it.str("shift_code") == "N" }.map { it.str("employee_id") }
        shiftJson(s).with("shift_code" to s.code, "missing" to maxOf(0, required - db.staffOf(dept, s).count { it.str("id") != leave.str("employee_id") }), "replaced" to (o.str("state") == "FILLED"),
            "candidates" to free.map { e ->
                obj("employee_id" to e.str("id"), "display_name_en" to e.str("name_en"), "display_name_ar" to e.str("name_ar"),
                    "recommended" to (e.str("id") !in nightBefore), "reasons" to listOf(obj("en" to "Day off that day", "ar" to "يوم راحة في ذلك اليوم")))
            })
    }
}
