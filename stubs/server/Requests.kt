/*
 * Requests for the server stand-in: leave (types, balances, the impact preview, send, resubmit a
 * returned one, cancel), documents attached to a request (Files.kt), next-roster wishes
 * (the booking window, the in-roster impact check, send, withdraw), swaps (colleagues to give a
 * shift to or exchange with, send, the colleague's answer, cancel), cover offers (accept, decline)
 * and availability wishes. Each request is kept in its table with its state (`leave_requests`,
 * `temporary_constraints` for next-roster wishes, `swap_requests`, `coverage_offers` over
 * `open_shifts`, `availability`), where the head nurse's queue reads and decides it; an event that
 * reaches another person leaves a notification.
 *
 * Rules: the roster is published up to the last laid-out day; next-roster wishes may be booked for
 * the `window_days` after it, and an in-roster wish only for one published day after today. A
 * leave may not start before today (an emergency leave for a shift not yet started may), overlap
 * another live leave, or pass the balance of its type. A swap is for a shift after today, with a
 * colleague of the ward and her role who is off that day (an exchange: whose shift falls on a day you are off).
 * Error codes: VALIDATION_FAILED (422, field_errors), LEAVE_OVERLAP, INSUFFICIENT_BALANCE,
 * SHIFT_ALREADY_STARTED, NOT_ON_ROSTER, OUT_OF_WINDOW, OFF_DAYS_EXCEEDED, SWAP_NOT_VALID
 * (details.violations), SWAP_ALREADY_PENDING, NOT_ELIGIBLE, OFFER_CLOSED, INVALID_STATE (409).
 */
package net.zalledor.stubs.server

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.serialization.json.JsonObject

private val KINDS = setOf("WORK", "OFF", "AVOID")
private val WISHES = listOf("AVAILABLE", "PREFERRED", "AVOID", "UNAVAILABLE")
private val LIVE_LEAVE = setOf("SUBMITTED", "UNDER_REVIEW", "RETURNED", "APPROVED")

fun Router.requests() {
    get("/leave-types") {
        need("leave.request")
        ok(db.rows("leave_types").map { it.pick("id", "code", "name_en", "name_ar", "requires_document", "document_required_after_days") })
    }

    get("/employees/me/balances") {
        val e = staff("leave.request")
        val rows = db.rows("leave_balances").filter { it.str("employee_id") == e.str("id") }
        ok(obj(
            "leave" to rows.map { b -> b.pick("leave_type_code", "entitled").with("used" to used(e, b.str("leave_type_code")!!), "remaining" to remaining(e, b.str("leave_type_code")!!)) },
            "comp_off" to obj("remaining" to remaining(e, "COMP")),
        ))
    }

    get("/leave-requests") {
        val rows = if (query["mine"] == "true") {
            val e = staff("leave.request")
            db.rows("leave_requests").filter { it.str("employee_id") == e.str("id") }
        } else {
            val dept = query["department_id"]
            reviewable("leave.review", "leave_requests", dept) + reviewable("leave.approve", "leave_requests", dept)
        }
        val states = query["state"]?.split(',')?.toSet()
        // The staff-leave board asks for the requests that overlap a window of days.
        val from = query["overlaps_from"]
        val to = query["overlaps_to"]
        paged(rows.distinct().filter { states == null || it.str("state") in states }
            .filter { (from == null || (it.str("date_to") ?: "") >= from) && (to == null || (it.str("date_from") ?: "") <= to) }
            .sortedByDescending { it.str("created_at") }.map { leaveView(it) })
    }

    post("/leave-requests/preview") {
        val e = staff("leave.request")
        ok(preview(e, leaveInput(e, null)))
    }

    post("/leave-requests") {
        val e = staff("leave.request")
        val input = leaveInput(e, null)
        refuse(preview(e, input))
        val row = db.insert("leave_requests", leaveRow(e, input, db.newId("lr")).with("created_at" to db.now().toString()))
        tellHeads(e, "leave.approve", "leave", "LeaveRequested",
            "New leave request" to "طلب إجازة جديد",
            "${name(e).first} asked for ${input.type.str("name_en")}." to "طلب/ت ${name(e).second} ${input.type.str("name_ar")}.",
            "/m/request/leave/${row.str("id")}")
        ok(leaveView(row), 201)
    }

    get("/leave-requests/{id}") {
        ok(leaveView(leave(readable = true)))
    }

    post("/leave-requests/{id}/cancel") {
        val row = leave(readable = false)
        if (row.str("state") !in setOf("SUBMITTED", "UNDER_REVIEW", "RETURNED")) stateRefused()
        ok(leaveView(db.update("leave_requests", row.str("id")!!) { it.with("state" to "CANCELLED", "cancelled_at" to db.now().toString()) }))
    }

    post("/leave-requests/{id}/resubmit") {
        val row = leave(readable = false)
        if (row.str("state") != "RETURNED") stateRefused()
        val e = staff("leave.request")
        val input = leaveInput(e, row.str("id"))
        refuse(preview(e, input))
        val again = db.update("leave_requests", row.str("id")!!) { leaveRow(e, input, it.str("id")!!).with("created_at" to it.str("created_at"), "files" to it["files"]) }
        tellHeads(e, "leave.approve", "leave", "LeaveRequested",
            "Leave request sent again" to "أُعيد إرسال طلب إجازة",
            "${name(e).first} changed a returned leave request." to "عدّل/ت ${name(e).second} طلب إجازة مُعادًا.",
            "/m/request/leave/${again.str("id")}")
        ok(leaveView(again))
    }

    get("/employees/me/roster-requests/window") {
        ok(window(rostered()))
    }

    post("/employees/me/roster-requests/impact") {
        val e = rostered()
        val day = date("date")
        val kind = body.str("kind")
        val mine = assignment(e, day)
        val code = if (kind == "OFF") mine?.str("shift_code") ?: notOnRoster() else body.str("shift_code") ?: fail(
            422, "VALIDATION_FAILED", say("Choose a shift.", "اختر مناوبة."), mapOf("shift_code" to "required"))
        val on = db.rows("assignments").filter { it.str("department_id") == e.str("department_id") && it.str("date") == day.toString() && it.str("shift_code") == code }
        val after = if (kind == "OFF") on.filter { it.str("employee_id") != e.str("id") } else on + obj("employee_id" to e.str("id"))
        val required = template(code)?.let { db.required(e.str("department_id")!!, it.str("id")!!, day) } ?: 0
        val leads = after.mapNotNull { db.find("employees", it.str("employee_id")) }.sortedByDescending { lead(it) }
        val leadBefore = on.any { a -> db.find("employees", a.str("employee_id"))?.let { lead(it) } == true }
        val conflicts = buildList {
            if (after.size < required) add(obj("severity" to "HARD", "text_en" to "The $code shift would fall below its ${required} nurse(s).", "text_ar" to "ستقل مناوبة $code عن الحد الأدنى ($required)."))
            if (kind == "WORK" && mine != null) add(obj("severity" to "HARD", "text_en" to "You already work a shift that day.", "text_ar" to "لديك مناوبة في ذلك اليوم."))
        }
        val w = window(e)
        ok(obj(
            "staffed_before" to on.size, "staffed_after" to after.size, "required" to required,
            "no_leader_left" to (leadBefore && leads.none { lead(it) }),
            "short_after" to (after.size < required), "over_after" to (after.size > required + 1),
            "lead_after" to leads.firstOrNull()?.let { person(it) }, "second_after" to leads.getOrNull(1)?.let { person(it) },
            "cover" to colleaguesOff(e, day).take(3).map { person(it) },
            "conflicts" to conflicts, "allowed" to conflicts.isEmpty(),
            "off_left" to w.int("off_days_left"), "off_max" to w.int("off_days_max"),
            "assignment_id" to mine?.str("id"),
        ))
    }

    post("/employees/me/roster-requests") {
        val e = rostered()
        val kind = body.str("kind")?.takeIf { it in KINDS } ?: fail(422, "VALIDATION_FAILED", say("Choose what to ask for.", "اختر نوع الطلب."), mapOf("kind" to "invalid"))
        val from = date("date_from")
        val to = date("date_to")
        if (to < from) fail(422, "VALIDATION_FAILED", say("The last day is before the first.", "اليوم الأخير قبل اليوم الأول."), mapOf("date_to" to "before_start"))
        val w = window(e)
        val published = LocalDate.parse(w.str("published_until"))
        if (from <= db.today() || to > LocalDate.parse(w.str("last_open_day"))) {
            fail(422, "OUT_OF_WINDOW", say("Choose days from tomorrow up to ${w.str("last_open_day")}.", "اختر أيامًا من الغد حتى ${w.str("last_open_day")}."), mapOf("date_from" to "out_of_window"))
        }
        // The published roster takes a single-day wish for a day off or a shift, decided there.
        if (from <= published && (from != to || kind == "AVOID")) {
            fail(422, "OUT_OF_WINDOW", say("The roster is already out for these days.", "صدر الجدول لهذه الأيام."), mapOf("date_from" to "published"))
        }
        val shift = body.str("shift_code")
        if (kind != "OFF" && db.rows("shift_templates").none { it.str("code") == shift }) {
            fail(422, "VALIDATION_FAILED", say("Choose a shift.", "اختر مناوبة."), mapOf("shift_code" to "required"))
        }
        if (kind == "OFF" && from > published && ChronoUnit.DAYS.between(from, to).toInt() + 1 > (w.int("off_days_left") ?: 0)) {
            fail(422, "OFF_DAYS_EXCEEDED", say("You have ${w.int("off_days_left")} days off left to ask for.", "تبقى لك ${w.int("off_days_left")} أيام راحة يمكن طلبها."))
        }
        val row = db.insert("temporary_constraints", obj(
            "id" to db.newId("tc"), "source" to "REQUEST", "employee_id" to e.str("id"), "department_id" to e.str("department_id"),
            "kind" to kind, "date_from" to from.toString(), "date_to" to to.toString(),
            "shift_code" to shift?.takeIf { kind != "OFF" }, "note" to body.str("note")?.trim()?.take(500),
            "in_roster" to (from <= published), "state" to "PENDING", "files" to emptyList<Any>(), "created_at" to db.now().toString(),
        ))
        tellHeads(e, "schedule.generate", "roster", "RosterRequestFiled",
            "New roster request" to "طلب جديد للجدول",
            "${name(e).first} sent a wish for the roster." to "أرسل/ت ${name(e).second} رغبة للجدول.",
            if (row.bool("in_roster") == true) "/m/requests" else "/m/roster/temporary")
        ok(rosterView(row), 201)
    }

    get("/employees/me/roster-requests") {
        val e = staff("leave.request")
        ok(db.rows("temporary_constraints").filter { it.str("employee_id") == e.str("id") && it.str("source") == "REQUEST" }
            .sortedByDescending { it.str("created_at") }.map { rosterView(it) })
    }

    post("/employees/me/roster-requests/{id}/withdraw") {
        val e = staff("leave.request")
        val row = db.find("temporary_constraints", param("id"))?.takeIf { it.str("employee_id") == e.str("id") } ?: notFound()
        if (row.str("state") != "PENDING") stateRefused()
        ok(rosterView(db.update("temporary_constraints", row.str("id")!!) { it.with("state" to "WITHDRAWN", "withdrawn_at" to db.now().toString()) }))
    }

    get("/assignments/{id}/swap-candidates") {
        val (e, shift) = swappable()
        ok(colleaguesOff(e, LocalDate.parse(shift.str("date")))
            .filter { query["with"] == null || it.str("id") == query["with"] }
            .map { c -> person(c).with("employee_id" to c.str("id"), "reasons" to listOf(fit("Off on that day", "في راحة ذلك اليوم"))) })
    }

    get("/assignments/{id}/swap-exchanges") {
        val (e, shift) = swappable()
        ok(colleaguesOff(e, LocalDate.parse(shift.str("date")))
            .filter { query["with"] == null || it.str("id") == query["with"] }
            .mapNotNull { c ->
                val theirs = exchangeFor(e, c, shift) ?: return@mapNotNull null
                person(c).with(
                    "employee_id" to c.str("id"),
                    "reasons" to listOf(fit("Off on your shift's day", "في راحة يوم مناوبتك"), fit("You are off on their shift's day", "أنت في راحة يوم مناوبته")),
                    "counterpart_assignment_id" to theirs.str("id"),
                    "counterpart_shift" to shiftView(theirs),
                )
            })
    }

    post("/swap-requests") {
        val e = staff("swap.request")
        val shift = assignment(required("assignment_id"), e)
        val colleague = db.find("employees", required("counterpart_employee_id"))
        val theirs = body.str("counterpart_assignment_id")?.let { db.find("assignments", it) }
        if (db.rows("swap_requests").any { it.str("assignment_id") == shift.str("id") && it.str("state") in setOf("REQUESTED", "PEER_ACCEPTED") }) {
            fail(409, "SWAP_ALREADY_PENDING", say("This shift already has a swap waiting.", "لهذه المناوبة طلب تبديل قائم."))
        }
        val violations = buildList {
            if (LocalDate.parse(shift.str("date")) <= db.today()) add(block("The shift is today or has passed.", "المناوبة اليوم أو مضت."))
            if (colleague == null || colleague.str("department_id") != e.str("department_id") || colleague.str("id") == e.str("id")) {
                add(block("Choose a colleague from your ward.", "اختر زميلًا من قسمك."))
            } else if (assignment(colleague, LocalDate.parse(shift.str("date"))) != null) {
                add(block("Your colleague works that day.", "زميلك يعمل ذلك اليوم."))
            }
            if (theirs != null && (theirs.str("employee_id") != colleague?.str("id") || assignment(e, LocalDate.parse(theirs.str("date"))) != null)) {
                add(block("You work on the day of their shift.", "تعمل في يوم مناوبته."))
            }
        }
        if (violations.isNotEmpty()) {
            fail(422, "SWAP_NOT_VALID", say("The swap breaks the roster rules.", "التبديل يخالف قواعد الجدول."), details = obj("violations" to violations))
        }
        val row = db.insert("swap_requests", obj(
            "id" to db.newId("sw"), "state" to "REQUESTED", "swap_type" to if (theirs != null) "EXCHANGE" else "GIVEAWAY",
            "department_id" to e.str("department_id"), "requester_employee_id" to e.str("id"), "counterpart_employee_id" to colleague!!.str("id"),
            "assignment_id" to shift.str("id"), "counterpart_assignment_id" to theirs?.str("id"),
            "shift_date" to shift.str("date"), "shift_code" to shift.str("shift_code"),
            "decide_by" to LocalDate.parse(listOfNotNull(shift.str("date"), theirs?.str("date")).min()).minusDays(1).toString(),
            "requested_at" to db.now().toString(), "created_at" to db.now().toString(),
        ))
        tell(colleague, "swaps", "SwapRequested",
            "Swap request" to "طلب تبديل",
            "${name(e).first} asks you to take their ${shift.str("shift_code")} shift on ${inWords(LocalDate.parse(shift.str("date")), Locale.ENGLISH)}." to "يطلب/تطلب ${name(e).second} أن تأخذ مناوبة ${shift.str("shift_code")} يوم ${inWords(LocalDate.parse(shift.str("date")), Locale.forLanguageTag("ar"))}.",
            "/swap/status/${row.str("id")}")
        ok(swapView(row), 201)
    }

    get("/swap-requests") {
        val rows = if (query["mine"] == "true") {
            val e = employee()
            db.rows("swap_requests").mapNotNull { settled("swap_requests", it.str("id")) }
                .filter { e.str("id") in listOf(it.str("requester_employee_id"), it.str("counterpart_employee_id")) }
        } else {
            reviewable("swap.approve", "swap_requests", query["department_id"])
        }
        val states = query["state"]?.split(',')?.toSet()
        paged(rows.filter { states == null || it.str("state") in states }.sortedByDescending { it.str("created_at") }.map { swapView(it) })
    }

    get("/swap-requests/{id}") {
        val row = settled("swap_requests", param("id")) ?: notFound()
        val account = account()
        val sides = listOf(row.str("requester_employee_id"), row.str("counterpart_employee_id"))
        if (account.str("employee_id") !in sides && !holds(account, "swap.approve", row.str("department_id"))) notFound()
        ok(swapView(row))
    }

    post("/swap-requests/{id}/respond") {
        val e = staff("swap.request")
        val row = settled("swap_requests", param("id"))?.takeIf { it.str("counterpart_employee_id") == e.str("id") } ?: notFound()
        if (row.str("state") != "REQUESTED") stateRefused()
        val accept = body.bool("accept") == true
        val now = db.now().toString()
        // The roster may have moved since the request: the colleague now working that day, or the
        // shift gone or past, ends the swap instead.
        val gone = db.find("assignments", row.str("assignment_id")) == null || LocalDate.parse(row.str("shift_date")) <= db.today()
        val busy = assignment(e, LocalDate.parse(row.str("shift_date"))) != null
        val next = when {
            accept && (gone || busy) -> row.with("state" to "INVALIDATED", "invalidation_reason_en" to "The roster changed: you now work that day.",
                "invalidation_reason" to "تغيّر الجدول: لديك مناوبة ذلك اليوم.", "peer_responded_at" to now)
            accept -> row.with("state" to "PEER_ACCEPTED", "peer_responded_at" to now)
            else -> row.with("state" to "PEER_DECLINED", "peer_responded_at" to now, "peer_response_note" to body.str("note")?.trim()?.take(500))
        }
        db.update("swap_requests", row.str("id")!!) { next }
        val requester = db.find("employees", row.str("requester_employee_id"))!!
        val link = "/swap/status/${row.str("id")}"
        when (next.str("state")) {
            "PEER_ACCEPTED" -> {
                tell(requester, "swaps", "SwapAccepted", "Swap accepted" to "قُبل التبديل",
                    "${name(e).first} agreed to your swap. Your head nurse decides next." to "وافق/ت ${name(e).second} على التبديل. القرار الآن لرئيسة التمريض.", link)
                tellHeads(e, "swap.approve", "swaps", "SwapAwaitingDecision", "Swap to approve" to "تبديل بانتظار الموافقة",
                    "${name(requester).first} and ${name(e).first} agreed a swap." to "اتفق ${name(requester).second} و${name(e).second} على تبديل.",
                    "/m/request/swap/${row.str("id")}")
            }
            "PEER_DECLINED" -> tell(requester, "swaps", "SwapDeclined", "Swap declined" to "رُفض التبديل",
                "${name(e).first} declined your swap." to "رفض/ت ${name(e).second} التبديل.", link)
        }
        ok(swapView(next))
    }

    post("/swap-requests/{id}/cancel") {
        val e = staff("swap.request")
        val row = settled("swap_requests", param("id"))?.takeIf { it.str("requester_employee_id") == e.str("id") } ?: notFound()
        if (row.str("state") !in setOf("REQUESTED", "PEER_ACCEPTED")) stateRefused()
        val next = db.update("swap_requests", row.str("id")!!) { it.with("state" to "CANCELLED", "cancelled_at" to db.now().toString()) }
        db.find("employees", row.str("counterpart_employee_id"))?.let {
            tell(it, "swaps", "SwapInvalidated", "Swap cancelled" to "أُلغي التبديل",
                "${name(e).first} cancelled the swap request." to "ألغى/ت ${name(e).second} طلب التبديل.", "/swap/status/${row.str("id")}")
        }
        ok(swapView(next))
    }

    get("/coverage-offers/{id}") {
        val offer = offer(param("id"))
        val account = account()
        if (offer.str("employee_id") != account.str("employee_id") && !holds(account, "coverage.view", shiftOf(offer).str("department_id"))) notFound()
        ok(offerView(offer))
    }

    post("/coverage-offers/{id}/accept") {
        val (e, offer, open) = answering()
        if (assignment(e, LocalDate.parse(open.str("date"))) != null) {
            fail(422, "NOT_ELIGIBLE", say("You already work that day.", "لديك مناوبة في ذلك اليوم."))
        }
        val awaiting = open.bool("needs_head_approval") == true
        val next = db.update("coverage_offers", offer.str("id")!!) {
            it.with("state" to if (awaiting) "ACCEPTED" else "CONFIRMED", "awaiting_head" to awaiting, "answered_at" to db.now().toString())
        }
        if (awaiting) {
            tellHeads(e, "coverage.manage", "coverage", "CoverageAwaitingDecision", "Cover to confirm" to "تغطية بانتظار التأكيد",
                "${name(e).first} will take the ${open.str("shift_code")} shift on ${inWords(LocalDate.parse(open.str("date")), Locale.ENGLISH)}." to "ستأخذ/سيأخذ ${name(e).second} مناوبة ${open.str("shift_code")} يوم ${inWords(LocalDate.parse(open.str("date")), Locale.forLanguageTag("ar"))}.",
                "/m/request/cover/${offer.str("id")}")
        } else {
            db.update("open_shifts", open.str("id")!!) { it.with("state" to "FILLED", "filled_by" to e.str("id")) }
            db.insert("assignments", obj("id" to "as-${e.str("id")}-${open.str("date")}", "employee_id" to e.str("id"), "department_id" to open.str("department_id"),
                "date" to open.str("date"), "shift_template_id" to template(open.str("shift_code"))?.str("id"), "shift_code" to open.str("shift_code")))
        }
        ok(offerView(next))
    }

    post("/coverage-offers/{id}/decline") {
        val (_, offer, _) = answering()
        ok(offerView(db.update("coverage_offers", offer.str("id")!!) { it.with("state" to "DECLINED", "answered_at" to db.now().toString()) }))
    }

    get("/employees/me/availability") {
        val e = employee()
        val published = published(e)
        ok(obj(
            "window" to obj("opens_after_published" to false, "date_from" to db.today().plusDays(1).toString(), "date_to" to db.today().plusDays(28).toString()),
            "days" to (1L..28L).map { db.today().plusDays(it) }.map { day ->
                val locked = day <= published
                obj(
                    "date" to day.toString(),
                    "state" to (wish(e, day)?.str("state") ?: "AVAILABLE"),
                    "locked" to locked,
                    "reason_en" to "On the published roster".takeIf { locked },
                    "reason_ar" to "ضمن الجدول المنشور".takeIf { locked },
                )
            },
        ))
    }

    put("/employees/me/availability") {
        val e = employee()
        val published = published(e)
        val locked = mutableListOf<String>()
        var saved = 0
        body.list("days").forEach { d ->
            val day = runCatching { LocalDate.parse(d.str("date")) }.getOrNull()
            if (day == null || d.str("state") !in WISHES || day <= db.today() || day > db.today().plusDays(28)) {
                fail(422, "VALIDATION_FAILED", say("A day or a wish is not valid.", "يوم أو رغبة غير صالحة."), mapOf("days" to "invalid"))
            }
            if (day <= published) {
                locked += day.toString()
            } else {
                wish(e, day)?.let { w -> db.rows("availability").remove(w) }
                db.insert("availability", obj("employee_id" to e.str("id"), "date" to day.toString(), "state" to d.str("state")))
                saved++
            }
        }
        ok(obj("saved" to saved, "locked" to locked))
    }
}

// ——— who asks ———

/** The signed-in account's employee, when it holds [permission]; else 403. */
private fun Call.staff(permission: String): JsonObject {
    val account = need(permission)
    return db.find("employees", account.str("employee_id")) ?: forbidden()
}

/** The signed-in employee, whatever she may do: her own lists and availability are hers to read and keep. */
private fun Call.employee(): JsonObject = db.find("employees", account().str("employee_id")) ?: forbidden()

/** The signed-in employee when on a ward's roster (the only ones with next-roster wishes). */
private fun Call.rostered(): JsonObject =
    staff("leave.request").takeIf { it.int("rota_offset") != null }
        ?: fail(403, "FORBIDDEN", say("You are not on a ward roster.", "لست ضمن جدول قسم."))

/** Whether [account] holds [permission] in a scope that covers [departmentId]. */
fun Call.holds(account: JsonObject, permission: String, departmentId: String?): Boolean {
    val hospital = db.find("departments", departmentId)?.str("hospital_id")
    return db.permissions(account).any {
        it.str("permission") == permission && when (it.str("scope_type")) {
            "platform" -> true
            "hospital" -> it.str("scope_id") == hospital
            else -> it.str("scope_id") == departmentId
        }
    }
}

/** The rows of [table] in the wards where the caller holds [permission] ([dept] only, if given). */
private fun Call.reviewable(permission: String, table: String, dept: String?): List<JsonObject> {
    val account = account()
    val rows = db.rows(table).mapNotNull { settled(table, it.str("id")) }
        .filter { (dept == null || it.str("department_id") == dept) && holds(account, permission, it.str("department_id")) }
    if (rows.isEmpty() && dept != null && !holds(account, permission, dept)) forbidden()
    return rows
}

/** Leaves a notification for the account of employee [e]. */
private fun Call.tell(e: JsonObject, family: String, event: String, title: Pair<String, String>, body: Pair<String, String>, link: String) {
    db.rows("accounts").filter { it.str("employee_id") == e.str("id") }.forEach { notify(it.str("id")!!, family, event, title, body, link) }
}

/** Leaves a notification for everyone who decides [permission] for [e]'s ward, [e] aside; who does not head it (the manager) decides in his Requests tab. */
private fun Call.tellHeads(e: JsonObject, permission: String, family: String, event: String, title: Pair<String, String>, body: Pair<String, String>, link: String) {
    db.rows("accounts").filter { it.str("employee_id") != e.str("id") && holds(it, permission, e.str("department_id")) }
        .forEach { notify(it.str("id")!!, family, event, title, body, if (holds(it, "schedule.generate", e.str("department_id"))) link else "/m/requests") }
}

fun Call.forbidden(): Nothing = fail(403, "FORBIDDEN", say("You do not have access to this.", "ليس لديك صلاحية لهذا."))
private fun Call.notFound(): Nothing = fail(404, "NOT_FOUND", say("This request no longer exists.", "هذا الطلب لم يعد موجودًا."))
private fun Call.stateRefused(): Nothing = fail(409, "INVALID_STATE", say("This request can't be changed now.", "لا يمكن تغيير هذا الطلب الآن."))
private fun Call.notOnRoster(): Nothing = fail(422, "NOT_ON_ROSTER", say("You have no shift on that day.", "ليست لديك مناوبة في ذلك اليوم."))

private fun Call.date(field: String): LocalDate = runCatching { LocalDate.parse(required(field)) }.getOrNull()
    ?: fail(422, "VALIDATION_FAILED", say("Choose a valid day.", "اختر يومًا صالحًا."), mapOf(field to "invalid"))

// ——— roster ———

/** The area's settings in the seed (`requests` object). */
private fun Call.settings(): JsonObject = db.seed.obj("requests") ?: JsonObject(emptyMap())

private fun Call.assignment(e: JsonObject, day: LocalDate): JsonObject? =
    db.rows("assignments").firstOrNull { it.str("employee_id") == e.str("id") && it.str("date") == day.toString() }

/** One of [e]'s assignments by id; else 404. */
private fun Call.assignment(id: String, e: JsonObject): JsonObject =
    db.find("assignments", id)?.takeIf { it.str("employee_id") == e.str("id") }
        ?: fail(404, "NOT_FOUND", say("No such shift of yours.", "لا توجد لديك مناوبة بهذا المعرف."))

/** The signed-in employee and their shift in the path, for a swap. */
private fun Call.swappable(): Pair<JsonObject, JsonObject> {
    val e = staff("swap.request")
    return e to assignment(param("id"), e)
}

/** The last day laid out for [e]'s ward: the roster is published up to it. */
private fun Call.published(e: JsonObject): LocalDate =
    db.rows("assignments").filter { it.str("department_id") == e.str("department_id") }.mapNotNull { it.str("date") }.maxOrNull()
        ?.let { LocalDate.parse(it) } ?: db.today()

private fun Call.window(e: JsonObject): JsonObject {
    val published = published(e)
    val first = published.plusDays(1)
    val last = published.plusDays((settings().int("window_days") ?: 28).toLong())
    val max = settings().int("off_days_max") ?: 8
    val asked = db.rows("temporary_constraints").filter {
        it.str("employee_id") == e.str("id") && it.str("kind") == "OFF" && it.str("state") in setOf("PENDING", "ACCEPTED") && it.bool("in_roster") != true
    }.sumOf { ChronoUnit.DAYS.between(LocalDate.parse(it.str("date_from")), LocalDate.parse(it.str("date_to"))).toInt() + 1 }
    return obj(
        "today" to db.today().toString(), "first_open_day" to first.toString(), "last_open_day" to last.toString(),
        "published_until" to published.toString(),
        "shifts" to db.rows("shift_templates").map { it.pick("code", "name_en", "name_ar", "start_time", "end_time", "is_overnight") },
        "off_days_max" to max, "off_days_left" to (max - asked).coerceAtLeast(0),
    )
}

/** [e]'s ward colleagues of her role on a roster with no shift on [day]. */
private fun Call.colleaguesOff(e: JsonObject, day: LocalDate): List<JsonObject> =
    db.rows("employees").filter {
        it.str("department_id") == e.str("department_id") && it.str("role") == e.str("role") && it.str("id") != e.str("id") &&
            it.int("rota_offset") != null && assignment(it, day) == null && !db.onLeave(it.str("id"), day)
    }

/** For an exchange: [c]'s first shift within a week of [shift], after today, on a day [e] is off, with no swap waiting on it. */
private fun Call.exchangeFor(e: JsonObject, c: JsonObject, shift: JsonObject): JsonObject? {
    val day = LocalDate.parse(shift.str("date"))
    val swapped = db.rows("swap_requests").mapNotNull { settled("swap_requests", it.str("id")) }.filter { it.str("state") in setOf("REQUESTED", "PEER_ACCEPTED") }
        .flatMap { listOf(it.str("assignment_id"), it.str("counterpart_assignment_id")) }
    return (-7L..7L).map { day.plusDays(it) }.filter { it > db.today() && it != day && assignment(e, it) == null }
        .firstNotNullOfOrNull { assignment(c, it)?.takeIf { a -> a.str("id") !in swapped } }
}

private fun Call.template(code: String?): JsonObject? = db.rows("shift_templates").firstOrNull { it.str("code") == code }

private fun Call.shiftView(a: JsonObject): JsonObject {
    val t = template(a.str("shift_code"))
    return obj(
        "code" to a.str("shift_code"), "date" to a.str("date"), "start_time" to t?.str("start_time"), "end_time" to t?.str("end_time"),
        "is_overnight" to (t?.bool("is_overnight") == true), "shift_name_en" to t?.str("name_en"), "shift_name_ar" to t?.str("name_ar"),
    )
}

/** A ward lead: a head nurse, or one marked `can_lead`. */
private fun lead(e: JsonObject): Boolean = e.str("job_code") == "HN" || e.bool("can_lead") == true

private fun name(e: JsonObject): Pair<String, String> = e.str("name_en").orEmpty() to e.str("name_ar").orEmpty()

private fun person(e: JsonObject): JsonObject = obj("display_name_en" to e.str("name_en"), "display_name_ar" to e.str("name_ar"))

private fun fit(en: String, ar: String) = obj("kind" to "OK", "en" to en, "ar" to ar)
private fun block(en: String, ar: String) = obj("kind" to "BLOCKING", "en" to en, "ar" to ar)

private fun Call.rosterView(r: JsonObject): JsonObject =
    r.pick("id", "kind", "state", "date_from", "date_to", "shift_code", "note", "in_roster", "decision_reason", "created_at")
        .with("attachments" to r.list("files"))

private fun Call.wish(e: JsonObject, day: LocalDate): JsonObject? =
    db.rows("availability").firstOrNull { it.str("employee_id") == e.str("id") && it.str("date") == day.toString() }

// ——— leave ———

private class LeaveInput(val type: JsonObject, val from: LocalDate, val to: LocalDate, val assignment: JsonObject?, val replacing: String?) {
    val days: Int get() = ChronoUnit.DAYS.between(from, to).toInt() + 1
}

/** The leave the body asks for, checked for its form; [replacing] is the request a resubmit changes. */
private fun Call.leaveInput(e: JsonObject, replacing: String?): LeaveInput {
    val type = db.find("leave_types", body.str("leave_type_id"))
        ?: fail(422, "VALIDATION_FAILED", say("Choose a leave type.", "اختر نوع الإجازة."), mapOf("leave_type_id" to "required"))
    val from = date("date_from")
    val to = date("date_to")
    if (to < from) fail(422, "VALIDATION_FAILED", say("The last day is before the first.", "اليوم الأخير قبل اليوم الأول."), mapOf("date_to" to "before_start"))
    val assignment = body.str("assignment_id")?.let { id ->
        db.find("assignments", id)?.takeIf { it.str("employee_id") == e.str("id") }
            ?: fail(422, "NOT_ON_ROSTER", say("This shift isn't yours.", "هذه المناوبة ليست لك."))
    }
    return LeaveInput(type, from, to, assignment, replacing)
}

/** The impact preview; its blocking warnings are what a send refuses. */
private fun Call.preview(e: JsonObject, input: LeaveInput): JsonObject {
    val code = input.type.str("code")!!
    val shifts = db.rows("assignments").filter {
        it.str("employee_id") == e.str("id") && LocalDate.parse(it.str("date")) in input.from..input.to
    }.sortedBy { it.str("date") }
    val balance = if (db.rows("leave_balances").any { it.str("employee_id") == e.str("id") && it.str("leave_type_code") == code }) {
        remaining(e, code, input.replacing) - input.days
    } else null
    val overlap = db.rows("leave_requests").any {
        it.str("employee_id") == e.str("id") && it.str("id") != input.replacing && it.str("state") in LIVE_LEAVE &&
            LocalDate.parse(it.str("date_from")) <= input.to && LocalDate.parse(it.str("date_to")) >= input.from
    }
    val started = input.assignment?.let {
        LocalDateTime.of(LocalDate.parse(it.str("date")), LocalTime.parse(template(it.str("shift_code"))?.str("start_time") ?: "00:00")) <= LocalDateTime.now(db.zone)
    } == true
    val warnings = buildList {
        if (started) add(warning("SHIFT_ALREADY_STARTED", "This shift has already started.", "بدأت هذه المناوبة بالفعل."))
        if (input.assignment == null && input.from < db.today()) add(warning("VALIDATION_FAILED", "Leave can't start before today.", "لا يمكن أن تبدأ الإجازة قبل اليوم."))
        if (overlap) add(warning("LEAVE_OVERLAP", "You already have leave on some of these days.", "لديك إجازة في بعض هذه الأيام."))
        if (balance != null && balance < 0) add(warning("INSUFFICIENT_BALANCE", "Not enough balance for ${input.days} days.", "الرصيد لا يكفي لـ ${input.days} أيام."))
        if (shifts.isNotEmpty()) add(obj("message_en" to "${shifts.size} shift(s) will need cover.", "message_ar" to "${shifts.size} مناوبة تحتاج إلى تغطية.", "blocking" to false))
    }
    return obj(
        "leave_type_id" to input.type.str("id"), "leave_type_code" to code,
        "leave_type_name_en" to input.type.str("name_en"), "leave_type_name_ar" to input.type.str("name_ar"),
        "date_from" to input.from.toString(), "date_to" to input.to.toString(), "total_days" to input.days,
        "affected_shifts" to shifts.map { a -> shiftView(a).let { it.pick("date", "code").with("name_en" to it.str("shift_name_en"), "name_ar" to it.str("shift_name_ar")) } },
        "balance_after" to balance,
        "warnings" to warnings,
        "blocked" to warnings.any { it.bool("blocking") == true },
    )
}

private fun warning(code: String, en: String, ar: String) = obj("code" to code, "message_en" to en, "message_ar" to ar, "blocking" to true)

/** Refuses a send whose preview is blocked, with the first blocking warning's code. */
private fun Call.refuse(preview: JsonObject) {
    val w = preview.list("warnings").firstOrNull { it.bool("blocking") == true } ?: return
    fail(if (w.str("code") == "LEAVE_OVERLAP") 409 else 422, w.str("code")!!, say(w.str("message_en")!!, w.str("message_ar")!!))
}

private fun Call.leaveRow(e: JsonObject, input: LeaveInput, id: String): JsonObject {
    val p = preview(e, input)
    val shifts = p.list("affected_shifts").size
    return obj(
        "id" to id, "state" to "SUBMITTED", "employee_id" to e.str("id"), "department_id" to e.str("department_id"),
        "leave_type_id" to input.type.str("id"), "leave_type_code" to input.type.str("code"),
        "date_from" to input.from.toString(), "date_to" to input.to.toString(), "total_days" to input.days,
        "reason" to body.str("reason")?.trim()?.take(1000), "assignment_id" to input.assignment?.str("id"),
        "submitted_at" to db.now().toString(), "files" to emptyList<Any>(),
        "impact_snapshot" to obj(
            "affected_shifts" to shifts,
            "summary_en" to if (shifts == 0) "No shifts of yours fall in this leave." else "$shifts of your shifts need cover.",
            "summary_ar" to if (shifts == 0) "لا تقع أي من مناوباتك في هذه الإجازة." else "$shifts من مناوباتك تحتاج إلى تغطية.",
        ),
    )
}

/** The leave request in the path: the caller's own, or, when only [readable], one they review. */
private fun Call.leave(readable: Boolean): JsonObject {
    val account = account()
    val row = db.find("leave_requests", param("id")) ?: notFound()
    val mine = row.str("employee_id") == account.str("employee_id")
    if (!mine && !(readable && (holds(account, "leave.review", row.str("department_id")) || holds(account, "leave.approve", row.str("department_id"))))) notFound()
    return row
}

private fun Call.leaveView(r: JsonObject): JsonObject {
    val type = db.find("leave_types", r.str("leave_type_id"))
    val e = db.find("employees", r.str("employee_id"))
    return r.with(
        "returns_on" to (r.str("returns_on") ?: r.str("date_to")?.let { LocalDate.parse(it).plusDays(1).toString() }),
        "leave_type_name_en" to type?.str("name_en"), "leave_type_name_ar" to type?.str("name_ar"),
        "employee_name_en" to e?.str("name_en"), "employee_name_ar" to e?.str("name_ar"),
        // Emergency leave is urgent: the head finds cover for the shifts it frees.
        "urgent" to (r.str("leave_type_code") == "EL"),
    )
}

/** Days of [code] used before the seed and by approved requests ([except] one), and what is left. */
private fun Call.used(e: JsonObject, code: String, except: String? = null): Int =
    (db.rows("leave_balances").firstOrNull { it.str("employee_id") == e.str("id") && it.str("leave_type_code") == code }?.int("used") ?: 0) +
        db.rows("leave_requests").filter {
            it.str("employee_id") == e.str("id") && it.str("leave_type_code") == code && it.str("state") == "APPROVED" && it.str("id") != except
        }.sumOf { it.int("total_days") ?: 0 }

private fun Call.remaining(e: JsonObject, code: String, except: String? = null): Int =
    (db.rows("leave_balances").firstOrNull { it.str("employee_id") == e.str("id") && it.str("leave_type_code") == code }?.int("entitled") ?: 0) - used(e, code, except)

// ——— swaps and cover ———

/**
 * A row as it is now: a seeded swap or open shift that names a colleague's day off
 * (`on_day_off_of`) instead of a date gets the first such day from its `from` day on, once (for a
 * swap, one the requester works).
 */
fun Call.settled(table: String, id: String?): JsonObject? {
    val row = db.find(table, id) ?: return null
    val off = row.str("on_day_off_of") ?: return row
    if (row.str(if (table == "swap_requests") "shift_date" else "date") != null) return row
    val colleague = db.find("employees", off)!!
    val day = generateSequence(row.str("from")?.let { LocalDate.parse(it) } ?: db.today().plusDays(1)) { it.plusDays(1) }.take(60)
        .first { assignment(colleague, it) == null && (table != "swap_requests" || assignment(db.find("employees", row.str("requester_employee_id"))!!, it) != null) }
    return db.update(table, id!!) {
        if (table == "swap_requests") {
            val a = assignment(db.find("employees", row.str("requester_employee_id"))!!, day)!!
            it.with("shift_date" to day.toString(), "shift_code" to a.str("shift_code"), "assignment_id" to a.str("id"), "decide_by" to day.minusDays(1).toString())
        } else {
            it.with("date" to day.toString())
        }
    }
}

private fun Call.swapView(r: JsonObject): JsonObject {
    val requester = db.find("employees", r.str("requester_employee_id"))
    val counterpart = db.find("employees", r.str("counterpart_employee_id"))
    fun side(a: JsonObject?, e: JsonObject?) = a?.let { shiftView(it).with("employee_name_en" to e?.str("name_en"), "employee_name_ar" to e?.str("name_ar")) }
    return r.with(
        "requester_name_en" to requester?.str("name_en"), "requester_name_ar" to requester?.str("name_ar"),
        "counterpart_name_en" to counterpart?.str("name_en"), "counterpart_name_ar" to counterpart?.str("name_ar"),
        "requester_side" to side(db.find("assignments", r.str("assignment_id")), requester),
        "counterpart_side" to side(db.find("assignments", r.str("counterpart_assignment_id")), counterpart),
    )
}

/**
 * Cover offers, in one shape for every area (the desk and `/m/coverage` make them; the offer page,
 * the nurse's home, the coverage chain and the head's queue read them): a `coverage_offers` row is
 * one nurse's (`employee_id`) offer of one open shift (`open_shift_id`: ward, date, shift, OPEN or
 * FILLED, `needs_head_approval`), in state SENT, ACCEPTED (`awaiting_head` while the head decides),
 * CONFIRMED or DECLINED (with the head's `decision_reason` when she rejected it).
 */
fun Call.openShifts(): List<JsonObject> = db.rows("open_shifts").toList().mapNotNull { settled("open_shifts", it.str("id")) }

/** Whether [offer] still waits, for its nurse's answer or the head's. */
fun liveOffer(offer: JsonObject): Boolean = offer.str("state") == "SENT" || offer.bool("awaiting_head") == true

private fun Call.offer(id: String): JsonObject =
    db.find("coverage_offers", id)?.also { settled("open_shifts", it.str("open_shift_id")) } ?: notFound()

private fun Call.shiftOf(offer: JsonObject): JsonObject = db.find("open_shifts", offer.str("open_shift_id"))!!

/** The signed-in recipient, their live offer in the path and its open shift; else the refusal. */
private fun Call.answering(): Triple<JsonObject, JsonObject, JsonObject> {
    val e = staff("schedule.view")
    val offer = offer(param("id")).takeIf { it.str("employee_id") == e.str("id") } ?: notFound()
    val open = shiftOf(offer)
    val starts = LocalDateTime.of(LocalDate.parse(open.str("date")), LocalTime.parse(template(open.str("shift_code"))?.str("start_time") ?: "00:00"))
    if (offer.str("state") != "SENT" || open.str("state") != "OPEN" || starts <= LocalDateTime.now(db.zone)) {
        fail(409, "OFFER_CLOSED", say("This offer is closed.", "هذا العرض مغلق."))
    }
    return Triple(e, offer, open)
}

private fun Call.offerView(o: JsonObject): JsonObject {
    val open = shiftOf(o)
    val e = db.find("employees", o.str("employee_id"))!!
    val day = LocalDate.parse(open.str("date"))
    val t = template(open.str("shift_code"))
    val dept = db.find("departments", open.str("department_id"))
    // A confirmed cover's own shift is hers now: no clash, and not counted again among her week's.
    val own = o.str("state") == "CONFIRMED"
    val week = db.rows("assignments").count {
        it.str("employee_id") == e.str("id") && !(own && it.str("date") == open.str("date") && it.str("shift_code") == open.str("shift_code")) &&
            LocalDate.parse(it.str("date")).let { d -> d >= day.minusDays(day.dayOfWeek.value % 7L) && d < day.plusDays(7L - day.dayOfWeek.value % 7L) }
    }
    val nightBefore = assignment(e, day.minusDays(1))?.str("shift_code") == "N" && t?.str("code") != "N"
    val works = assignment(e, day) != null && !own
    val marked = wish(e, day)?.str("state") in setOf("AVOID", "UNAVAILABLE")
    return o.with(
        "open_shift_state" to open.str("state"),
        "needs_head_approval" to (open.bool("needs_head_approval") == true),
        "other_recipients_count" to db.rows("coverage_offers").count { it.str("open_shift_id") == open.str("id") && it.str("id") != o.str("id") },
        "night_off_days" to if (t?.str("code") == "N") 1 else 0,
        "overtime" to obj("is_overtime" to (week >= 5), "counts_as_paid_overtime" to true),
        // Availability warns of a day she marked; rest is named only when it holds. A night shift the
        // day before leaves rest out, and a shift she works that day leaves out both.
        "reasons" to listOfNotNull(
            obj("kind" to "OK", "code" to "QUALIFICATION"),
            obj("kind" to if (marked) "WARNING" else "OK", "code" to "AVAILABILITY").takeIf { marked || !works },
            obj("kind" to "OK", "code" to "REST_HOURS").takeIf { !nightBefore && !works },
            obj("kind" to if (week >= 5) "WARNING" else "OK", "code" to "OVERTIME",
                "en" to "This would be shift ${week + 1} of the week.".takeIf { week >= 5 }, "ar" to "ستكون المناوبة رقم ${week + 1} هذا الأسبوع.".takeIf { week >= 5 }),
        ),
        "shift" to obj(
            "code" to open.str("shift_code"), "date" to open.str("date"), "start_time" to t?.str("start_time"), "end_time" to t?.str("end_time"),
            "is_overnight" to (t?.bool("is_overnight") == true), "duration_hours" to t?.int("hours"),
            "department_name_en" to dept?.str("name_en"), "department_name_ar" to dept?.str("name_ar"), "department_id" to dept?.str("id"),
        ),
    )
}
