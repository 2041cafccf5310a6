/*
 * The roster area of the server stand-in: the head nurse's roster of the next period. The ward's
 * setup (its shift times, staffing, notice settings and the suggested staffing), the schedule of
 * the next period (created on first need, the day after the published roster ends, 28 days), the
 * check before generating, the generation, the review (conflicts, unmet wishes, quality, accepted
 * gaps) and the way through submit, approve, publish, return and cancel; the versions and their
 * diff; the ward policies (a change holds from the next roster on; a scheduled one may be
 * cancelled), who leads and in what order, and the temporary constraints of the next roster (the
 * head's own and the nurses' requests, which the requests area files in the same table; accepting a
 * nurse's wish for a published day puts her on, or takes her off, that day). Generation is a plain
 * fill of the staffing of each day from the ward's staff, fewest shifts first, honouring days off,
 * avoided shifts, approved leave and the rest after a night; it is no optimiser. Publishing writes
 * the schedule's assignments beside the published ones, so the nurses see them in their schedule.
 */
package net.zalledor.stubs.server

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

fun Router.roster() {
    get("/departments/{d}/roster-setup") {
        val dept = param("d")
        need("schedule.generate", dept)
        val account = account()
        val next = nextPeriod(dept)
        val sch = nextSchedule(dept)
        val staff = staffOf(dept)
        ok(obj(
            "shifts" to wardShifts(dept).map { it.pick("code", "start_time", "end_time", "is_overnight", "duration_hours", "own") },
            "coverage" to obj("set" to staffing(dept).isNotEmpty(), "by_shift" to JsonObject(staffing(dept).associate { t ->
                t.str("code")!! to obj("weekday" to need(dept, t, next("MON")).toString(), "weekend" to WEEKEND.map { need(dept, t, next(it)).toString() })
            })),
            "nurses" to obj("count" to staff.size, "charge_capable" to leads(dept).count { it.bool("can_lead") == true }),
            "editable" to obj(
                "shifts" to true, "first_start" to (sch == null && db.rows("schedules").none { it.str("department_id") == dept }),
                "policies" to holds(account, "policy.manage", dept), "coverage" to holds(account, "staffing_requirement.manage", dept),
            ),
            "period" to obj(
                "days" to DAYS, "today" to db.today().toString(), "first_start_chosen" to db.rows("schedules").any { it.str("department_id") == dept },
                "swap_notice_days" to policyValue(dept, "swap_minimum_lead_days")?.let { (it as? kotlinx.serialization.json.JsonPrimitive)?.content?.toIntOrNull() },
                "publish_lead_days" to policyValue(dept, "roster_publish_lead_days")?.let { (it as? kotlinx.serialization.json.JsonPrimitive)?.content?.toIntOrNull() },
                "weekend_days" to WEEKEND, "split_weekdays" to emptyList<String>(),
                "next" to obj(
                    "schedule_id" to sch?.str("id"), "state" to sch?.str("state"),
                    "start" to next.start.toString(), "end" to next.endInclusive.toString(),
                    "publish_by" to next.start.minusDays((policyValue(dept, "roster_publish_lead_days")?.toString()?.toLongOrNull() ?: 0)).toString(),
                ),
            ),
            "suggestion" to suggestion(dept),
        ))
    }

    post("/departments/{d}/roster-setup/apply-suggested") {
        val dept = param("d")
        need("staffing_requirement.manage", dept)
        val per = suggested(dept).toMap()
        db.rows("staffing_requirements").removeAll { it.str("department_id") == dept }
        WEEKDAYS.forEach { day -> db.rows("shift_templates").forEach { t -> db.insert("staffing_requirements", obj("department_id" to dept, "weekday" to day,
            "shift_template_id" to t.str("id"), "required_headcount" to per[t.str("code")], "rules" to emptyList<Any>())) } }
        ok(obj("applied" to true))
    }

    post("/schedules") {
        val dept = required("department_id")
        need("schedule.generate", dept)
        val start = runCatching { LocalDate.parse(required("period_start")) }.getOrNull()
            ?: fail(422, "VALIDATION_FAILED", say("Choose a first day.", "اختر اليوم الأول."), mapOf("period_start" to "invalid"))
        val end = start.plusDays(DAYS - 1L)
        // The period's schedule still in planning is the one asked for again.
        db.rows("schedules").firstOrNull { it.str("department_id") == dept && it.str("state") == "PLANNING" && it.str("period_start") == start.toString() }?.let { return@post ok(it) }
        db.rows("schedules").firstOrNull { it.str("department_id") == dept && it.str("state") != "CANCELLED" && overlaps(it, start, end) }?.let {
            fail(409, "SCHEDULE_PERIOD_OVERLAP", say("A roster already covers these days.", "هناك جدول يغطي هذه الأيام."),
                details = obj("state" to it.str("state"), "period_start" to spanOf(it).start.toString(), "period_end" to spanOf(it).endInclusive.toString()))
        }
        ok(db.insert("schedules", obj(
            "id" to db.newId("sch"), "department_id" to dept, "state" to "PLANNING",
            "period_start" to start.toString(), "period_end" to end.toString(),
        )), 201)
    }

    get("/schedules") {
        val dept = query["department_id"]
        val states = query["state"]?.split(',')
        // A ward's published roster stands once: the first seeded row of the ward (the others repeat it).
        val rows = db.rows("schedules").filter { (dept == null || it.str("department_id") == dept) && (states == null || it.str("state") in states) }
            .filter { s -> s.str("period_start") != null || db.rows("schedules").first { it.str("department_id") == s.str("department_id") } === s }
            .filter { holds(account(), "schedule.view", it.str("department_id")) || holds(account(), "schedule.generate", it.str("department_id")) }
        ok(rows.map { scheduleView(it) })
    }

    get("/schedules/{id}") { ok(scheduleView(schedule(), permissions = true)) }

    get("/schedules/{id}/generation-inputs") {
        val sch = schedule("schedule.generate")
        val dept = sch.str("department_id")!!
        val blockers = buildList {
            if (staffing(dept).isEmpty()) add(obj("code" to "no_coverage", "message_en" to "The ward has no staffing set.", "message_ar" to "لم تُحدَّد أعداد المناوبات للجناح.", "fix" to obj("target" to "coverage")))
            if (staffOf(dept).isEmpty()) add(obj("code" to "no_team", "message_en" to "The ward has no nurses.", "message_ar" to "لا يوجد ممرضون في الجناح.", "fix" to obj("target" to "team")))
        }
        val waiting = constraints(dept, spanOf(sch)).filter { it.str("state") == "PENDING" }
        val warnings = if (waiting.isEmpty()) emptyList() else listOf(obj(
            "code" to "requests_waiting",
            "message_en" to "${waiting.size} request(s) for this roster still wait for your answer; they are left out.",
            "message_ar" to "${waiting.size} طلبات لهذا الجدول بانتظار ردك؛ لن تُحتسب.",
            "fix" to obj("target" to "temporary"), "details" to obj("item_ids" to waiting.map { it.str("id") }),
        ))
        val need = demand(sch)
        ok(obj(
            "can_generate" to blockers.isEmpty(), "blockers" to blockers, "problems" to emptyList<Any>(), "warnings" to warnings,
            "analysis" to obj("blocks" to listOf(
                obj("key" to "demand", "label_en" to "Shifts to fill", "label_ar" to "المناوبات المطلوبة",
                    "facts_en" to listOf("$need shifts", "$DAYS days"), "facts_ar" to listOf("$need مناوبة", "$DAYS يومًا"), "fix" to obj("target" to "coverage")),
                obj("key" to "supply", "label_en" to "Nurses", "label_ar" to "الممرضون",
                    "facts_en" to listOf("${staffOf(dept).size} nurses"), "facts_ar" to listOf("${staffOf(dept).size} ممرضين"), "fix" to obj("target" to "team")),
            )),
        ))
    }

    post("/schedules/{id}/generate") {
        val sch = schedule("schedule.generate")
        if (sch.str("state") !in setOf("PLANNING", "DRAFT")) stateRefused()
        val rows = fill(sch)
        val gaps = gapsOf(sch, rows)
        val id = sch.str("id")!!
        db.rows("roster_rows").removeAll { it.str("schedule_id") == id }
        rows.forEach { db.insert("roster_rows", it) }
        addVersion(sch, "GENERATED")
        db.update("schedules", id) { it.with("state" to "DRAFT") }
        val job = db.insert("generation_jobs", obj(
            "id" to db.newId("job"), "schedule_id" to id,
            "state" to if (gaps.isEmpty()) "COMPLETED" else "COMPLETED_SUBOPTIMAL", "stage" to "scoring_schedule",
        ))
        ok(obj("job_id" to job.str("id")), 202)
    }

    get("/schedules/{id}/generation/{job}") {
        schedule("schedule.generate")
        ok(db.find("generation_jobs", param("job"))?.pick("id", "state", "stage") ?: fail(404, "NOT_FOUND", say("This job does not exist.", "هذه المهمة غير موجودة.")))
    }

    get("/schedules/{id}/score") { ok(score(schedule())) }

    get("/schedules/{id}/conflicts") {
        val sch = schedule()
        val accepted = db.rows("accepted_gaps").filter { it.str("schedule_id") == sch.str("id") }
        ok(obj(
            "critical" to gapsOf(sch, rowsOf(sch)).map { g ->
                val exc = accepted.firstOrNull { it.str("date") == g.str("date") && it.str("shift_code") == g.str("shift_code") }
                g.with("exception" to exc?.pick("reason"))
            },
            "warnings" to emptyList<Any>(), "preferences" to emptyList<Any>(),
        ))
    }

    get("/schedules/{id}/unmet-preferences") {
        val sch = schedule()
        val wishes = constraints(sch.str("department_id")!!, spanOf(sch)).filter { it.str("source") == "REQUEST" && it.str("state") != "WITHDRAWN" }
        val unmet = wishes.filter { it.str("state") != "ACCEPTED" }
        ok(obj("expressed" to wishes.size, "unmet" to unmet.map { w ->
            names(db.find("employees", w.str("employee_id"))).with(
                "shift_code" to w.str("shift_code"), "date" to w.str("date_from"),
                "reason_en" to "The request was not accepted", "reason_ar" to "لم يُقبل الطلب",
            )
        }))
    }

    get("/schedules/{id}/versions") {
        val sch = schedule()
        ok(db.rows("roster_versions").filter { it.str("schedule_id") == sch.str("id") }.reversed().map { v ->
            v.pick("id", "version_number", "change_reason", "added", "removed", "score", "created_at").with("state" to sch.str("state"))
        })
    }

    get("/schedules/{id}/versions/{from}/diff/{to}") {
        schedule()
        fun rowsOf(v: String) = db.find("roster_versions", v)?.list("rows")?.map { it.str("employee_id") + "|" + it.str("date") + "|" + it.str("shift_code") }?.toSet()
            ?: fail(404, "NOT_FOUND", say("This version does not exist.", "هذه النسخة غير موجودة."))
        val before = rowsOf(param("from"))
        val after = rowsOf(param("to"))
        fun change(key: String, kind: String) = key.split('|').let { (e, d, c) -> names(db.find("employees", e)).with("date" to d, "shift_code" to c, "kind" to kind) }
        ok(obj("changes" to (after - before).map { change(it, "ADDED") } + (before - after).map { change(it, "REMOVED") }))
    }

    // The check of a live roster's edit: the shifts it leaves short of their staffing, and those it fills.
    post("/schedules/{id}/validate-changes") {
        val sch = schedule("schedule.edit")
        val (creates, resolves) = shortfalls(sch.str("department_id")!!, body.list("changes"))
        ok(obj("creates" to creates, "resolves" to resolves, "blocks_publish" to creates.isNotEmpty(), "overridable" to true))
    }

    // A nurse who did not come: her assignment gives way to the absence, which may leave the shift short.
    post("/assignments/{id}/absence") {
        val a = db.find("assignments", param("id")) ?: fail(404, "NOT_FOUND", say("This shift does not exist.", "هذه المناوبة غير موجودة."))
        val dept = a.str("department_id")!!
        need("coverage.manage", dept)
        val kind = required("kind")
        db.rows("assignments").remove(a)
        val left = db.rows("assignments").count { it.str("department_id") == dept && it.str("date") == a.str("date") && it.str("shift_template_id") == a.str("shift_template_id") }
        val required = db.required(dept, a.str("shift_template_id")!!, LocalDate.parse(a.str("date")))
        db.insert("absences", obj("assignment_id" to a.str("id"), "employee_id" to a.str("employee_id"), "date" to a.str("date"),
            "shift_code" to a.str("shift_code"), "kind" to kind, "note" to body.str("note"), "created_at" to db.now().toString()))
        db.rows("accounts").filter { it.str("employee_id") == a.str("employee_id") }.forEach {
            notify(it.str("id")!!, "roster", "AbsenceRecorded", "Absence recorded" to "سُجّل غياب",
                "Your ${a.str("shift_code")} shift on ${inWords(LocalDate.parse(a.str("date")), Locale.ENGLISH)}." to "مناوبتك ${a.str("shift_code")} يوم ${inWords(LocalDate.parse(a.str("date")), Locale.forLanguageTag("ar"))}.", "/schedule")
        }
        ok(obj("gap_opened" to (left < required)), 201)
    }

    // Why a nurse holds a shift, and why each colleague does not: the roster as it stands, then the approved leave of those it leaves off.
    get("/assignments/{id}/explanation") {
        val a = db.find("assignments", param("id")) ?: fail(404, "NOT_FOUND", say("This shift does not exist.", "هذه المناوبة غير موجودة."))
        val dept = a.str("department_id")!!
        if (!holds(account(), "schedule.view", dept) && !holds(account(), "schedule.generate", dept)) forbidden()
        val day = a.str("date")!!
        // The day and the shift in the app's words: "Thu 17 Dec 2026", the Evening shift.
        val date = LocalDate.parse(day)
        val dayEn = inWords(date, Locale.ENGLISH)
        val dayAr = inWords(date, Locale.forLanguageTag("ar"))
        fun shift(code: String?) = db.rows("shift_templates").firstOrNull { it.str("code") == code }
        fun why(en: String, ar: String, kind: String = "POSITIVE") = obj("en" to en, "ar" to ar, "kind" to kind)
        fun onLeave(e: JsonObject) = db.onLeave(e.str("id"), date)
        val code = a.str("shift_code")
        val others = staffOf(dept).filter { it.str("id") != a.str("employee_id") }.mapNotNull { e ->
            val theirs = shift(db.rows("assignments").firstOrNull { it.str("employee_id") == e.str("id") && it.str("date") == day }?.str("shift_code"))
            val works = if (e.str("gender") == "MALE") "يعمل" else "تعمل"
            when {
                theirs?.str("code") == code -> null
                theirs != null -> names(e).with("reasons" to listOf(why("Works the ${theirs.str("name_en")} shift that day", "$works في مناوبة ${theirs.str("name_ar")} ذلك اليوم", "NEGATIVE")))
                onLeave(e) -> names(e).with("reasons" to listOf(why("On approved leave that day", "في إجازة معتمدة ذلك اليوم", "NEGATIVE")))
                else -> names(e).with("reasons" to listOf(why("Off that day in the roster", "في راحة ذلك اليوم في الجدول", "NEGATIVE")))
            }
        }
        val e = db.find("employees", a.str("employee_id"))!!
        val male = e.str("gender") == "MALE"
        ok(obj(
            "assigned" to names(e).with("reasons" to listOfNotNull(
                why("The roster puts ${if (male) "him" else "her"} on the ${shift(code)?.str("name_en")} shift on $dayEn",
                    "${if (male) "يضعه" else "يضعها"} الجدول في مناوبة ${shift(code)?.str("name_ar")} يوم $dayAr"),
                why("Not on leave that day", "${if (male) "ليس" else "ليست"} في إجازة ذلك اليوم").takeIf { !onLeave(e) },
            )),
            "excluded" to others,
        ))
    }

    post("/schedules/{id}/submit") { move("schedule.edit", setOf("DRAFT"), "UNDER_REVIEW") }
    post("/schedules/{id}/approve") { move("schedule.approve", setOf("UNDER_REVIEW"), "APPROVED") }
    post("/schedules/{id}/publish") { move("schedule.publish", setOf("APPROVED"), "PUBLISHED") }
    post("/schedules/{id}/return") { move("schedule.approve", setOf("UNDER_REVIEW"), "DRAFT") }
    post("/schedules/{id}/cancel") { move("schedule.edit", setOf("DRAFT", "UNDER_REVIEW", "APPROVED", "PUBLISHED"), "CANCELLED") }
    post("/schedules/{id}/withdraw") {
        val sch = schedule("schedule.publish")
        if (sch.str("state") != "PUBLISHED" || !spanOf(sch).start.isAfter(db.today())) stateRefused()
        db.rows("assignments").removeAll { a -> a.str("schedule_id") == sch.str("id") }
        ok(db.update("schedules", sch.str("id")!!) { it.with("state" to "APPROVED") })
    }

    post("/schedules/{id}/coverage/accept-gap") {
        val sch = schedule("schedule.edit")
        val reason = required("reason").trim().ifEmpty { fail(422, "VALIDATION_FAILED", say("Give a reason.", "اذكر السبب."), mapOf("reason" to "required")) }
        val code = db.find("shift_templates", required("shift_template_id"))?.str("code") ?: fail(422, "VALIDATION_FAILED", say("Choose a shift.", "اختر مناوبة."))
        ok(db.insert("accepted_gaps", obj("schedule_id" to sch.str("id"), "date" to required("on"), "shift_code" to code, "reason" to reason)), 201)
    }

    get("/schedules/{id}/figures") {
        val sch = schedule()
        val rows = dutyOf(sch)
        val holidays = (policyValue(sch.str("department_id")!!, "public_holidays") as? JsonArray)?.map { it.toString().trim('"') }.orEmpty()
        val per = staffOf(sch.str("department_id")).map { e ->
            val mine = rows.filter { it.str("employee_id") == e.str("id") }
            names(e).with("employee_id" to e.str("id"), "nights" to mine.count { it.str("shift_code") == "N" },
                "weekends" to mine.count { weekend(LocalDate.parse(it.str("date"))) }, "holidays" to mine.count { it.str("date") in holidays })
        }
        fun avg(k: String) = if (per.isEmpty()) 0.0 else per.sumOf { it.int(k) ?: 0 }.toDouble() / per.size
        ok(obj("holidays_set" to holidays.isNotEmpty(), "average" to obj("nights" to avg("nights"), "weekends" to avg("weekends"), "holidays" to avg("holidays")), "rows" to per))
    }

    get("/policies") {
        val dept = query["department_id"]
        val account = account()
        if (dept != null && !holds(account, "policy.view", dept) && !holds(account, "schedule.generate", dept)) forbidden()
        ok(db.rows("policies").map { p ->
            val mine = db.rows("policy_changes").filter { it.str("code") == p.str("code") && (dept == null || it.str("scope_id") == dept) }
            val due = mine.lastOrNull { !LocalDate.parse(it.str("effective_from")).isAfter(db.today()) }
            p.with(
                "value" to (due?.get("value") ?: p["value"]),
                "editable" to (p.bool("editable") != false && dept != null && holds(account, "policy.manage", dept)),
                "scheduled" to mine.filter { LocalDate.parse(it.str("effective_from")).isAfter(db.today()) }
                    .map { it.pick("id", "value", "severity", "effective_from", "scope_id").with("scope" to "DEPARTMENT", "cancellable" to holds(account, "policy.manage", it.str("scope_id"))) },
            )
        })
    }

    get("/policies/{code}/impact") {
        val dept = query["scope_id"] ?: fail(422, "VALIDATION_FAILED", say("Choose a ward.", "اختر جناحًا."))
        need("policy.view", dept)
        val from = query["effective_from"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: db.today()
        // A change from a day the published roster already covers would change it after the fact.
        val out = publishedEnd(dept)
        val retro = !from.isAfter(out)
        ok(obj(
            "published_schedules_affected" to if (retro) 1 else 0, "retroactive" to retro,
            "earliest_safe_effective_from" to out.plusDays(1).toString(),
            "note_en" to if (retro) "The published roster runs to $out." else "From the next roster on.",
            "note_ar" to if (retro) "الجدول المنشور يمتد حتى $out." else "من الجدول القادم.",
        ))
    }

    put("/policies/{code}") {
        val p = db.rows("policies").firstOrNull { it.str("code") == param("code") } ?: fail(404, "NOT_FOUND", say("There is no such rule.", "لا توجد قاعدة بهذا الاسم."))
        val dept = required("scope_id")
        need("policy.manage", dept)
        val from = runCatching { LocalDate.parse(required("effective_from")) }.getOrNull() ?: db.today()
        val value = body["value"] ?: JsonNull
        if (value is kotlinx.serialization.json.JsonPrimitive && !value.isString && value.content.toDoubleOrNull()?.let { it < 0 } == true) {
            fail(422, "VALIDATION_FAILED", say("The value can't be below zero.", "لا يمكن أن تقل القيمة عن صفر."), mapOf("value" to "min"))
        }
        db.rows("policy_changes").removeAll { it.str("code") == p.str("code") && it.str("scope_id") == dept && it.str("effective_from") == from.toString() }
        audit("policy.update", "policy", p.str("code"), p.pick("name_en", "name_ar"), dept)
        ok(db.insert("policy_changes", obj("id" to db.newId("pc"), "code" to p.str("code"), "scope_id" to dept, "value" to value,
            "severity" to (body["severity"] ?: p["severity"]), "effective_from" to from.toString())))
    }

    // A scheduled change is cancelled before it takes effect; the current value stays.
    post("/policies/{code}/versions/{id}/cancel") {
        val change = db.find("policy_changes", param("id"))?.takeIf { it.str("code") == param("code") && LocalDate.parse(it.str("effective_from")).isAfter(db.today()) }
            ?: fail(404, "NOT_FOUND", say("No such scheduled change.", "لا يوجد هذا التغيير المجدول."))
        need("policy.manage", change.str("scope_id"))
        db.rows("policy_changes").remove(change)
        audit("policy.cancel", "policy", change.str("code"), db.rows("policies").first { it.str("code") == change.str("code") }.pick("name_en", "name_ar"), change.str("scope_id"))
        ok(change)
    }

    // A ward as those who see or build its roster name it (the roster PDF and the share sheet).
    get("/departments/{d}") {
        val d = db.find("departments", param("d")) ?: fail(404, "NOT_FOUND", say("There is no such ward.", "لا يوجد جناح بهذا المعرف."))
        if (!holds(account(), "schedule.view", d.str("id")) && !holds(account(), "schedule.generate", d.str("id"))) forbidden()
        ok(d.pick("id", "hospital_id", "name_en", "name_ar", "active"))
    }

    get("/departments/{d}/leads") {
        val dept = param("d")
        need("schedule.generate", dept)
        ok(leads(dept).map { l -> names(db.find("employees", l.str("employee_id"))).with("employee_id" to l.str("employee_id"), "can_lead" to l.bool("can_lead"), "official" to l.bool("official")) })
    }

    put("/departments/{d}/leads") {
        val dept = param("d")
        need("schedule.generate", dept)
        val order = body.texts("employee_ids")
        val mine = leads(dept).sortedBy { order.indexOf(it.str("employee_id")).let { i -> if (i < 0) Int.MAX_VALUE else i } }
        db.rows("roster_leads").removeAll { it.str("department_id") == dept }
        mine.forEach { db.insert("roster_leads", it) }
        ok(obj("saved" to true))
    }

    patch("/departments/{d}/leads/{e}") {
        val dept = param("d")
        need("schedule.generate", dept)
        val row = leads(dept).firstOrNull { it.str("employee_id") == param("e") } ?: fail(404, "NOT_FOUND", say("This nurse is not on the ward.", "هذا الممرض ليس في الجناح."))
        val changed = row.with(*listOf("can_lead", "official").filter { it in body }.map { it to body.bool(it) }.toTypedArray())
        val rows = db.rows("roster_leads")
        rows[rows.indexOf(row)] = changed
        ok(changed)
    }

    put("/departments/{d}/shift-templates/{code}") {
        val dept = param("d")
        need("schedule.generate", dept)
        val t = db.rows("shift_templates").firstOrNull { it.str("code") == param("code") } ?: fail(404, "NOT_FOUND", say("There is no such shift.", "لا توجد مناوبة بهذا الرمز."))
        val start = required("start_time")
        val end = required("end_time")
        if (start == end) fail(422, "VALIDATION_FAILED", say("A shift can't end when it starts.", "لا يمكن أن تنتهي المناوبة عند بدايتها."), mapOf("end_time" to "same"))
        db.rows("ward_shifts").removeAll { it.str("department_id") == dept && it.str("code") == t.str("code") }
        ok(db.insert("ward_shifts", obj("department_id" to dept, "code" to t.str("code"), "start_time" to start, "end_time" to end)))
    }

    get("/departments/{d}/temporary-constraints") {
        val dept = param("d")
        need("schedule.generate", dept)
        val next = nextPeriod(dept)
        ok(obj(
            "period" to obj("start" to next.start.toString(), "end" to next.endInclusive.toString(), "today" to db.today().toString()),
            "items" to constraints(dept, next).filter { it.str("state") in setOf("PENDING", "ACCEPTED", "ACTIVE") }.map { c ->
                // An off-ward day is a work day whose code is its leave type's, as the roster writes it.
                c.pick("id", "kind", "leave_code", "date_from", "date_to", "note", "override_reason", "max_count", "state")
                    .with("shift_code" to (c.str("shift_code") ?: c.str("leave_code")))
                    .with("source" to if (c.str("source") == "REQUEST") "NURSE" else "HEAD", "employee_id" to c.str("employee_id"))
                    .with(*names(db.find("employees", c.str("employee_id"))).entries.map { (k, v) -> k.replace("name", "employee_name") to v }.toTypedArray())
            },
            "leave" to db.rows("leave_requests").filter { it.str("department_id") == dept && it.str("state") in setOf("SUBMITTED", "APPROVED") && overlapsDays(it, next) }.map { l ->
                l.pick("id", "state", "date_from", "date_to").with("name_en" to l.str("leave_type_code"), "name_ar" to l.str("leave_type_code"))
                    .with(*names(db.find("employees", l.str("employee_id"))).entries.map { (k, v) -> k.replace("name", "employee_name") to v }.toTypedArray())
            },
            "nurses" to staffOf(dept).map { names(it).with("id" to it.str("id")) },
            "shifts" to wardShifts(dept).map { it.pick("code") },
            "off_ward" to db.rows("leave_types").map { it.pick("code", "name_en", "name_ar") },
        ))
    }

    post("/departments/{d}/temporary-constraints") {
        val dept = param("d")
        need("schedule.generate", dept)
        val e = db.find("employees", required("employee_id"))?.takeIf { it.str("department_id") == dept }
            ?: fail(422, "VALIDATION_FAILED", say("Choose a nurse of the ward.", "اختر ممرضًا من الجناح."), mapOf("employee_id" to "invalid"))
        val days = body.texts("dates").mapNotNull { runCatching { LocalDate.parse(it) }.getOrNull() }.sorted()
        val next = nextPeriod(dept)
        if (days.isEmpty() || days.any { it !in next }) fail(422, "OUT_OF_WINDOW", say("Choose days of the next roster, ${next.start} to ${next.endInclusive}.", "اختر أيامًا من الجدول القادم، من ${next.start} إلى ${next.endInclusive}."), mapOf("dates" to "out_of_window"))
        val made = days.map { d ->
            db.insert("temporary_constraints", obj(
                "id" to db.newId("tc"), "source" to "HEAD", "employee_id" to e.str("id"), "department_id" to dept,
                "kind" to required("kind"), "shift_code" to body.str("shift_code"), "leave_code" to body.str("leave_code"),
                "date_from" to d.toString(), "date_to" to d.toString(), "note" to body.str("note"), "state" to "ACTIVE",
                "created_at" to db.now().toString(),
            ))
        }
        ok(made, 201)
    }

    patch("/temporary-constraints/{id}") {
        val c = constraint()
        val changed = db.update("temporary_constraints", c.str("id")!!) { row ->
            row.with(*listOf("kind", "shift_code", "max_count", "date_from", "date_to", "note", "override_reason").filter { it in body }.map { it to body[it] }.toTypedArray())
        }
        // A waiting request the head keeps anyway, her reason recorded, is answered yes.
        if (c.str("state") == "PENDING" && body.str("override_reason") != null) return@patch decide("ACCEPTED", null)
        ok(changed)
    }

    delete("/temporary-constraints/{id}") {
        val c = constraint()
        db.rows("temporary_constraints").removeAll { it.str("id") == c.str("id") }
        noContent()
    }

    post("/temporary-constraints/{id}/accept") { decide("ACCEPTED", null) }
    post("/temporary-constraints/{id}/reject") {
        decide("REJECTED", required("reason").trim().ifEmpty { fail(422, "VALIDATION_FAILED", say("Give a reason.", "اذكر السبب."), mapOf("reason" to "required")) })
    }
}

/** Days of a roster. */
private const val DAYS = 28

/** The ward's weekend. */
private val WEEKEND = listOf("FRI", "SAT")

private fun weekend(d: LocalDate) = d.dayOfWeek == DayOfWeek.FRIDAY || d.dayOfWeek == DayOfWeek.SATURDAY

/** [d] in the app's words, "Thu 17 Dec 2026", in [locale]. */
fun inWords(d: LocalDate, locale: Locale): String = DateTimeFormatter.ofPattern("EEE d MMM y", locale).format(d)

private fun Call.stateRefused(): Nothing = fail(409, "INVALID_STATE", say("The roster can't do this in its state.", "لا يمكن تنفيذ هذا في حالة الجدول الحالية."))

private fun Call.staffOf(dept: String?) = db.rows("employees").filter { it.str("department_id") == dept && it.int("rota_offset") != null }.sortedBy { it.str("id") }

private fun Call.names(e: JsonObject?): JsonObject = obj("name_en" to e?.str("name_en"), "name_ar" to e?.str("name_ar"))

/** The last day the ward's published assignments reach. */
private fun Call.publishedEnd(dept: String): LocalDate =
    db.rows("assignments").filter { it.str("department_id") == dept }.mapNotNull { it.str("date") }.maxOrNull()?.let { LocalDate.parse(it) } ?: db.today()

/** The next roster's days: from the day after the published one ends. */
private fun Call.nextPeriod(dept: String): ClosedRange<LocalDate> {
    val start = nextSchedule(dept)?.let { spanOf(it).start } ?: publishedEnd(dept).plusDays(1)
    return start..start.plusDays(DAYS - 1L)
}

/** The schedule of the next period, when one is made and not yet out. */
private fun Call.nextSchedule(dept: String): JsonObject? = db.rows("schedules").lastOrNull {
    it.str("department_id") == dept && it.str("period_start") != null && it.str("state") in setOf("PLANNING", "DRAFT", "UNDER_REVIEW", "APPROVED")
}

/** A schedule's days: its own, or (a seed schedule) the span of its ward's assignments. */
private fun Call.spanOf(sch: JsonObject): ClosedRange<LocalDate> {
    sch.str("period_start")?.let { return LocalDate.parse(it)..LocalDate.parse(sch.str("period_end")) }
    val days = db.rows("assignments").filter { it.str("department_id") == sch.str("department_id") && it.str("schedule_id") == null }.map { LocalDate.parse(it.str("date")) }
    return (days.minOrNull() ?: db.today())..(days.maxOrNull() ?: db.today())
}

private fun spanDays(r: ClosedRange<LocalDate>) = generateSequence(r.start) { it.plusDays(1) }.takeWhile { it <= r.endInclusive }.toList()

private fun Call.overlaps(sch: JsonObject, start: LocalDate, end: LocalDate) = spanOf(sch).let { !it.start.isAfter(end) && !it.endInclusive.isBefore(start) }

private fun overlapsDays(row: JsonObject, r: ClosedRange<LocalDate>) =
    !LocalDate.parse(row.str("date_from")).isAfter(r.endInclusive) && !LocalDate.parse(row.str("date_to")).isBefore(r.start)

private fun Call.scheduleView(sch: JsonObject, permissions: Boolean = false): JsonObject {
    val span = spanOf(sch)
    val base = sch.pick("id", "department_id", "state", "returned").with("period_start" to span.start.toString(), "period_end" to span.endInclusive.toString())
    if (!permissions) return base
    val dept = sch.str("department_id")
    val held = listOf("schedule.view", "schedule.generate", "schedule.edit", "schedule.approve", "schedule.publish").filter { holds(account(), it, dept) }
    // The ward's editors may also accept a gap or keep a conflict, with a reason.
    return base.with("permissions" to held + listOfNotNull("schedule.override".takeIf { "schedule.edit" in held }))
}

/** The schedule of the path, when the signed-in person may see it (or holds [permission]). */
private fun Call.schedule(permission: String? = null): JsonObject {
    val sch = db.find("schedules", param("id")) ?: fail(404, "NOT_FOUND", say("This roster does not exist.", "هذا الجدول غير موجود."))
    val dept = sch.str("department_id")
    if (permission != null) need(permission, dept)
    else if (!holds(account(), "schedule.view", dept) && !holds(account(), "schedule.generate", dept)) forbidden()
    return sch
}

/** The ward's shifts: the shared templates with the ward's own times. */
private fun Call.wardShifts(dept: String): List<JsonObject> = db.rows("shift_templates").map { t ->
    val own = db.rows("ward_shifts").firstOrNull { it.str("department_id") == dept && it.str("code") == t.str("code") }
    val start = own?.str("start_time") ?: t.str("start_time")!!
    val end = own?.str("end_time") ?: t.str("end_time")!!
    val minutes = ChronoUnit.MINUTES.between(java.time.LocalTime.parse(start), java.time.LocalTime.parse(end)).let { if (it <= 0) it + 24 * 60 else it }
    t.with("start_time" to start, "end_time" to end, "is_overnight" to (end <= start), "duration_hours" to minutes / 60.0, "own" to (own != null))
}

/** The ward's shifts that need nurses on some day of the week. */
private fun Call.staffing(dept: String) = db.rows("shift_templates").filter { t -> (0L..6).any { need(dept, t, db.today().plusDays(it)) > 0 } }

/** A shift's need on [d], as the staffing screen sets it (Team.kt's required). */
private fun Call.need(dept: String, t: JsonObject, d: LocalDate) = db.required(dept, t.str("id")!!, d)

/** The coming day, from today, of a weekday's wire code ("MON" … "SUN"). */
private fun Call.next(code: String) = (0L..6).map { db.today().plusDays(it) }.first { weekday(it) == code }

/** The shifts a schedule's days need in all. */
private fun Call.demand(sch: JsonObject): Int {
    val dept = sch.str("department_id")!!
    val shifts = staffing(dept)
    return spanDays(spanOf(sch)).sumOf { d -> shifts.sumOf { need(dept, it, d) } }
}

/** What the ward's nurses can cover: one of each shift a day, two mornings for six nurses or more. */
private fun Call.suggested(dept: String): List<Pair<String, Int>> =
    db.rows("shift_templates").map { it.str("code")!! to if (it.str("code") == "M" && staffOf(dept).size >= 6) 2 else 1 }

private fun Call.suggestion(dept: String): JsonObject {
    val per = suggested(dept).toMap()
    val day = JsonObject(per.mapValues { (_, n) -> kotlinx.serialization.json.JsonPrimitive(n.toString()) })
    val n = staffOf(dept).size
    return obj(
        "coverage" to obj("MON" to day, "FRI" to day, "SAT" to day),
        "capacity_en" to "$n nurses work about ${n * 5} shifts a week", "capacity_ar" to "يعمل $n ممرضين نحو ${n * 5} مناوبة في الأسبوع",
        "notes" to listOf(obj("en" to "From the ward's team and a five-day week", "ar" to "من فريق الجناح وأسبوع من خمسة أيام")),
        "rules" to emptyList<Any>(), "shortfall" to null,
    )
}

/** A department policy's value as it stands for the next roster. */
private fun Call.policyValue(dept: String, code: String): JsonElement? =
    db.rows("policy_changes").lastOrNull { it.str("code") == code && it.str("scope_id") == dept }?.get("value")
        ?: db.rows("policies").firstOrNull { it.str("code") == code }?.get("value")

private fun Call.leads(dept: String): List<JsonObject> {
    val known = db.rows("roster_leads").filter { it.str("department_id") == dept }
    val missing = staffOf(dept).filter { e -> known.none { it.str("employee_id") == e.str("id") } }
    missing.forEach { db.insert("roster_leads", obj("department_id" to dept, "employee_id" to it.str("id"), "can_lead" to false, "official" to false)) }
    return db.rows("roster_leads").filter { it.str("department_id") == dept }
}

private fun Call.constraints(dept: String, r: ClosedRange<LocalDate>) =
    db.rows("temporary_constraints").filter { it.str("department_id") == dept && overlapsDays(it, r) }

/** The temporary constraint of the path, when the signed-in person heads its ward. */
private fun Call.constraint(): JsonObject {
    val c = db.find("temporary_constraints", param("id")) ?: fail(404, "NOT_FOUND", say("This item no longer exists.", "هذا البند لم يعد موجودًا."))
    need("schedule.generate", c.str("department_id"))
    return c
}

private fun Call.decide(state: String, reason: String?): Reply {
    val c = constraint()
    if (c.str("state") != "PENDING") stateRefused()
    val done = db.update("temporary_constraints", c.str("id")!!) { it.with("state" to state, "decision_reason" to reason, "decided_at" to db.now().toString()) }
    val accepted = state == "ACCEPTED"
    // An accepted in-roster day off takes the nurse off that day's shift; a shift wish puts her on it.
    val day = c.str("date_from")
    if (accepted && c.bool("in_roster") == true && c.str("kind") == "OFF") db.rows("assignments").removeAll { it.str("employee_id") == c.str("employee_id") && it.str("date") == day }
    if (accepted && c.bool("in_roster") == true && c.str("kind") == "WORK") db.insert("assignments", obj("id" to "as-${c.str("employee_id")}-$day",
        "employee_id" to c.str("employee_id"), "department_id" to c.str("department_id"), "date" to day, "shift_code" to c.str("shift_code"),
        "shift_template_id" to db.rows("shift_templates").firstOrNull { it.str("code") == c.str("shift_code") }?.str("id")))
    db.rows("accounts").filter { it.str("employee_id") == c.str("employee_id") }.forEach {
        notify(it.str("id")!!, "roster", if (accepted) "RosterRequestAccepted" else "RosterRequestRejected",
            (if (accepted) "Roster request accepted" else "Roster request declined") to (if (accepted) "قُبل طلبك للجدول" else "رُفض طلبك للجدول"),
            when {
                !accepted -> "Reason: $reason" to "السبب: $reason"
                c.bool("in_roster") == true -> "Your roster has been updated." to "تم تحديث جدولك."
                else -> "Your wish will count in the next roster." to "ستُحتسب رغبتك في الجدول القادم."
            },
            "/inbox?tab=requests")
    }
    return ok(done)
}

/** Whether [e] is kept off [code] on [d]: a day off or an avoided shift of the roster, or leave. */
private fun Call.kept(e: JsonObject, d: LocalDate, code: String, dept: String, sch: JsonObject): Boolean {
    val day = d.toString()
    val wish = constraints(dept, d..d).filter { it.str("employee_id") == e.str("id") && it.str("state") in setOf("ACCEPTED", "ACTIVE") }
    if (wish.any { it.str("kind") == "OFF" || it.str("leave_code") != null || (it.str("kind") == "AVOID" && it.str("shift_code") == code) }) return true
    return db.rows("leave_requests").any { it.str("employee_id") == e.str("id") && it.str("state") == "APPROVED" && day >= it.str("date_from")!! && day <= it.str("date_to")!! }
}

/** The plain fill: each day's staffing from the ward's staff, fewest shifts first. */
private fun Call.fill(sch: JsonObject): List<JsonObject> {
    val dept = sch.str("department_id")!!
    val staff = staffOf(dept)
    val shifts = staffing(dept)
    val rows = mutableListOf<JsonObject>()
    fun on(e: JsonObject, d: LocalDate) = rows.firstOrNull { it.str("employee_id") == e.str("id") && it.str("date") == d.toString() }?.str("shift_code")
    for (d in spanDays(spanOf(sch))) {
        val wanted = constraints(dept, d..d).filter { it.str("kind") == "WORK" && it.str("state") in setOf("ACCEPTED", "ACTIVE") && it.str("shift_code") != null }
        for (w in wanted) staff.firstOrNull { it.str("id") == w.str("employee_id") }?.takeIf { on(it, d) == null }?.let {
            rows += obj("schedule_id" to sch.str("id"), "employee_id" to it.str("id"), "date" to d.toString(), "shift_code" to w.str("shift_code"))
        }
        for (req in shifts) {
            val code = req.str("code")!!
            val have = rows.count { it.str("date") == d.toString() && it.str("shift_code") == code }
            staff.filter { e ->
                on(e, d) == null && !kept(e, d, code, dept, sch) && !(code != "N" && on(e, d.minusDays(1)) == "N") &&
                    (1..5).any { on(e, d.minusDays(it.toLong())) == null }
            }.sortedBy { e -> rows.count { it.str("employee_id") == e.str("id") } }.take((need(dept, req, d) - have).coerceAtLeast(0)).forEach { e ->
                rows += obj("schedule_id" to sch.str("id"), "employee_id" to e.str("id"), "date" to d.toString(), "shift_code" to code)
            }
        }
    }
    return rows
}

private fun Call.rowsOf(sch: JsonObject) = db.rows("roster_rows").filter { it.str("schedule_id") == sch.str("id") }

/** The shifts left short of their staffing. */
private fun Call.gapsOf(sch: JsonObject, rows: List<JsonObject>): List<JsonObject> {
    val dept = sch.str("department_id")!!
    if (rows.isEmpty()) return emptyList()
    val shifts = staffing(dept)
    return spanDays(spanOf(sch)).flatMap { d ->
        shifts.mapNotNull { req ->
            val code = req.str("code")!!
            val have = rows.count { it.str("date") == d.toString() && it.str("shift_code") == code }
            val want = need(dept, req, d)
            if (have >= want) null else obj(
                "code" to "coverage_shortage", "date" to d.toString(), "shift_code" to code,
                "shift_id" to db.rows("shift_templates").firstOrNull { it.str("code") == code }?.str("id"),
                "actual" to have.toString(), "required" to want.toString(), "override_allowed" to true,
                "description_en" to "Too few nurses on this shift", "description_ar" to "عدد الممرضين أقل من المطلوب في هذه المناوبة",
            )
        }
    }
}

private fun Call.score(sch: JsonObject): JsonObject {
    val rows = rowsOf(sch)
    val dept = sch.str("department_id")!!
    val wanted = demand(sch)
    val gaps = gapsOf(sch, rows)
    val accepted = db.rows("accepted_gaps").count { it.str("schedule_id") == sch.str("id") }
    val counts = staffOf(dept).map { e -> rows.count { it.str("employee_id") == e.str("id") } }
    val fair = if (counts.isEmpty() || counts.max() == 0) 100.0 else 100.0 * counts.min() / counts.max()
    val coverage = if (wanted == 0) 100.0 else 100.0 * rows.size.coerceAtMost(wanted) / wanted
    val idle = staffOf(dept).filter { e -> rows.none { it.str("employee_id") == e.str("id") } }
    return obj(
        "coverage" to coverage, "health" to (coverage + fair) / 2, "hard_violations" to (gaps.size - accepted).coerceAtLeast(0),
        "warnings" to 0, "overtime_hours" to 0, "unfilled_shifts" to gaps.sumOf { (it.str("required")!!.toInt() - it.str("actual")!!.toInt()) },
        "preference_satisfaction" to 100.0, "fairness" to obj("composite" to fair),
        "nurses_without_shifts" to idle.map { names(it).with("reason_en" to "Off or on leave all period", "reason_ar" to "في راحة أو إجازة طوال الفترة") },
        "nurses_without_shifts_count" to idle.size,
        "shifts_without_capable_lead" to obj("count" to 0, "items" to emptyList<Any>()),
        "shifts_without_omani" to obj("count" to 0),
    )
}

/** A schedule's shifts: a published one's as its ward works them (live edits included), else its generated rows. */
fun Call.dutyOf(sch: JsonObject): List<JsonObject> = if (sch.str("state") != "PUBLISHED") rowsOf(sch) else spanOf(sch).let { span ->
    db.rows("assignments").filter { it.str("department_id") == sch.str("department_id") && LocalDate.parse(it.str("date")) in span }
}

/** Keeps the schedule's shifts as they now stand as its next version, with what changed since [before] (else since its last version). */
fun Call.addVersion(sch: JsonObject, reason: String, before: List<JsonObject>? = null): JsonObject {
    val mine = db.rows("roster_versions").filter { it.str("schedule_id") == sch.str("id") }
    val rows = dutyOf(sch).map { it.pick("employee_id", "date", "shift_code") }
    val was = (before ?: mine.lastOrNull()?.list("rows").orEmpty()).map { it.pick("employee_id", "date", "shift_code").toString() }.toSet()
    val after = rows.map { it.toString() }.toSet()
    return db.insert("roster_versions", obj(
        "id" to db.newId("ver"), "schedule_id" to sch.str("id"), "version_number" to mine.size + 1, "change_reason" to reason,
        "added" to (after - was).size, "removed" to (was - after).size, "score" to score(sch).pick("health", "coverage", "hard_violations", "warnings", "unfilled_shifts", "preference_satisfaction", "fairness", "overtime_hours"),
        "created_at" to db.now().toString(), "rows" to rows,
    ))
}

/** Moves the schedule of the path from one of [from] to [to]; who is told follows the step. */
private fun Call.move(permission: String, from: Set<String>, to: String): Reply {
    val sch = schedule(permission)
    if (sch.str("state") !in from) stateRefused()
    val dept = sch.str("department_id")!!
    val me = account()
    val reason = if (to == "DRAFT" || to == "CANCELLED") body.str("reason")?.trim().orEmpty() else ""
    if (to == "DRAFT" && reason.isEmpty()) fail(422, "VALIDATION_FAILED", say("Say what to change.", "اذكر ما يجب تغييره."), mapOf("reason" to "required"))
    if (to == "UNDER_REVIEW" && gapsOf(sch, rowsOf(sch)).size > db.rows("accepted_gaps").count { it.str("schedule_id") == sch.str("id") }) {
        fail(422, "UNRESOLVED_CONFLICTS", say("Fill or accept the short shifts first.", "املأ المناوبات الناقصة أو اقبلها أولًا."))
    }
    // Who sent it back is named by their staff record; the note goes with the next move on.
    val who = db.find("employees", me.str("employee_id")) ?: me
    val done = db.update("schedules", sch.str("id")!!) {
        it.with("state" to to, "returned" to if (to == "DRAFT") obj("by_name_en" to who.str("name_en"), "by_name_ar" to who.str("name_ar"), "reason" to reason) else null)
    }
    var told = 0
    fun tell(permission: String, title: Pair<String, String>, body: Pair<String, String>, link: String) =
        db.rows("accounts").filter { it.str("id") != me.str("id") && holds(it, permission, dept) }.forEach { notify(it.str("id")!!, "roster", "Roster$to", title, body, link); told++ }
    val link = "/m/schedule/${sch.str("id")}"
    when (to) {
        "UNDER_REVIEW" -> tell("schedule.approve", "A roster waits for approval" to "جدول بانتظار الاعتماد", "From ${inWords(spanOf(sch).start, Locale.ENGLISH)}" to "من ${inWords(spanOf(sch).start, Locale.forLanguageTag("ar"))}", link)
        "APPROVED" -> tell("schedule.publish", "Roster approved" to "اعتُمد الجدول", "It can be published now." to "يمكن نشره الآن.", link)
        "DRAFT" -> tell("schedule.generate", "Roster sent back" to "أُعيد الجدول", reason to reason, link)
        "PUBLISHED" -> {
            val templates = db.rows("shift_templates").associateBy { it.str("code") }
            rowsOf(sch).forEach { r ->
                db.rows("assignments").removeAll { it.str("employee_id") == r.str("employee_id") && it.str("date") == r.str("date") }
                db.insert("assignments", obj(
                    "id" to "as-${r.str("employee_id")}-${r.str("date")}", "employee_id" to r.str("employee_id"), "department_id" to dept,
                    "date" to r.str("date"), "shift_template_id" to templates[r.str("shift_code")]?.str("id"), "shift_code" to r.str("shift_code"),
                    "schedule_id" to sch.str("id"),
                ))
            }
            tell("schedule.view", "New roster published" to "نُشر الجدول الجديد", "Your shifts from ${inWords(spanOf(sch).start, Locale.ENGLISH)} are out." to "صدرت مناوباتك من ${inWords(spanOf(sch).start, Locale.forLanguageTag("ar"))}.", "/schedule")
        }
    }
    return ok(done.with("employees_notified" to told))
}

/** The ward's assignments on the days of [changes], as "employee|date" to shift template, with the changes made or not. */
private fun Call.dayShifts(dept: String, changes: List<JsonObject>, changed: Boolean): Map<String, String?> {
    val days = changes.mapNotNull { it.str("shift_date") }.toSet()
    val map = db.rows("assignments").filter { it.str("department_id") == dept && it.str("date") in days }
        .associate { "${it.str("employee_id")}|${it.str("date")}" to it.str("shift_template_id") }.toMutableMap()
    if (changed) changes.forEach { c ->
        val key = "${c.str("employee_id")}|${c.str("shift_date")}"
        when (c.str("kind")) {
            "MOVE", "ADD" -> map[key] = c.str("shift_template_id")
            "REMOVE" -> map.remove(key)
        }
    }
    return map
}

/** The shifts [changes] leave short of what they need (first) and those they bring up to it (second). */
fun Call.shortfalls(dept: String, changes: List<JsonObject>): Pair<List<JsonObject>, List<JsonObject>> {
    fun short(changed: Boolean): Set<Pair<String, String>> {
        val map = dayShifts(dept, changes, changed)
        return changes.mapNotNull { it.str("shift_date") }.toSet().flatMap { d ->
            db.rows("shift_templates").filter { t ->
                map.count { (k, id) -> k.endsWith("|$d") && id == t.str("id") } < db.required(dept, t.str("id")!!, LocalDate.parse(d))
            }.map { d to it.str("id")!! }
        }.toSet()
    }
    val before = short(false)
    val after = short(true)
    fun issue(p: Pair<String, String>) = db.find("shift_templates", p.second).let { t ->
        obj("code" to "coverage_shortage", "description_en" to "Too few nurses on the ${t?.str("code")} shift of ${inWords(LocalDate.parse(p.first), Locale.ENGLISH)}",
            "description_ar" to "عدد الممرضين أقل من المطلوب في مناوبة ${t?.str("code")} يوم ${inWords(LocalDate.parse(p.first), Locale.forLanguageTag("ar"))}")
    }
    return (after - before).map { issue(it) } to (before - after).map { issue(it) }
}

/** Makes one move, addition or removal of a live roster's edit on the ward's assignments, and tells the nurse. */
fun Call.applyRosterChange(dept: String, c: JsonObject) {
    val e = c.str("employee_id")
    val day = c.str("shift_date")
    db.rows("assignments").removeIf { it.str("employee_id") == e && it.str("date") == day }
    val t = db.find("shift_templates", c.str("shift_template_id"))
    if (c.str("kind") != "REMOVE") {
        if (t == null || day == null) fail(422, "VALIDATION_FAILED", say("Choose a shift.", "اختر مناوبة."), mapOf("changes" to "invalid"))
        db.insert("assignments", obj("id" to "as-$e-$day", "employee_id" to e, "department_id" to dept, "date" to day,
            "shift_template_id" to t.str("id"), "shift_code" to t.str("code")))
    }
    db.insert("schedule_changes", obj("employee_id" to e, "date" to day, "kind" to "UPDATED", "created_at" to db.now().toString()))
    db.rows("accounts").filter { it.str("employee_id") == e }.forEach {
        notify(it.str("id")!!, "roster", "RosterUpdated", "Your roster changed" to "تغيّر جدولك",
            "Your shift on ${day?.let { inWords(LocalDate.parse(it), Locale.ENGLISH) }} changed." to "تغيّرت مناوبتك يوم ${day?.let { inWords(LocalDate.parse(it), Locale.forLanguageTag("ar")) }}.", "/schedule")
    }
}
