/*
 * The head nurse's requests queue for the server stand-in: what waits in a ward (cover applications
 * as pending actions, in-roster wishes, join requests) and the decisions on leave (with its impact
 * on the roster), swaps and cover applications; next-roster wishes are listed and decided by
 * Roster.kt, which serves those paths. The requests
 * themselves live in the tables Requests.kt keeps (`leave_requests`, `swap_requests`,
 * `coverage_offers` over `open_shifts`, `temporary_constraints`); a decision moves a request to its
 * next state, changes the roster where it should (an approved leave takes the nurse off her shifts
 * in it and leaves them open shifts, an approved swap moves the shift, a confirmed cover puts the
 * nurse on the open shift) and
 * leaves a notification for the nurse.
 *
 * Rules: a head decides in the wards where she holds the permission (leave.approve, swap.approve,
 * coverage.manage, schedule.generate); only a request still waiting may be decided (else 409
 * INVALID_STATE); a rejection or a return needs a reason (422 VALIDATION_FAILED). A leave's impact
 * is its cover card's (`coverOf`, Home.kt): a shift is uncovered when fewer than it needs (Team.kt's
 * `required`) stay on it.
 */
package net.zalledor.stubs.server

import java.time.LocalDate
import java.util.Locale
import kotlinx.serialization.json.JsonObject

fun Router.queue() {
    get("/leave-requests/{id}/impact") {
        val leave = waiting("leave_requests", "leave.approve", null)
        val shifts = coverOf(leave)
        val uncovered = shifts.filter { (it.int("missing") ?: 0) > 0 }
        val eligible = shifts.flatMap { it.list("candidates") }.distinctBy { it.str("employee_id") }
        ok(obj(
            "affected_shifts" to shifts.size,
            "would_become_uncovered" to uncovered.size,
            "no_leader_left" to 0,
            "eligible_replacements" to eligible.size,
            "uncovered" to uncovered.map { it.pick("shift_code", "date", "start_time", "end_time").with("missing_count" to it.int("missing")) },
            "replacements" to eligible.map { it.pick("display_name_en", "display_name_ar") },
            "roster_state" to "PUBLISHED",
        ))
    }

    post("/leave-requests/{id}/{action}") {
        val action = param("action").takeIf { it in setOf("approve", "reject", "return") } ?: fail(404, "NOT_FOUND", "No such endpoint")
        val leave = waiting("leave_requests", "leave.approve", setOf("SUBMITTED", "UNDER_REVIEW"))
        val reason = if (action == "approve") null else reason()
        val next = mapOf("approve" to "APPROVED", "reject" to "REJECTED", "return" to "RETURNED").getValue(action)
        // The roster follows an approved leave: the nurse is off her shifts in it, and each is an open shift to cover.
        if (action == "approve") shiftsIn(leave).forEach { a ->
            db.rows("assignments").remove(a)
            db.insert("open_shifts", a.pick("department_id", "date", "shift_template_id", "shift_code").with(
                "id" to db.newId("os"), "state" to "OPEN", "leave_request_id" to leave.str("id")))
        }
        val row = db.update("leave_requests", leave.str("id")!!) {
            it.with("state" to next, "decision_reason" to reason, "decided_at" to db.now().toString(), "decided_by" to account().str("employee_id"))
        }
        val event = mapOf("approve" to "LeaveApproved", "reject" to "LeaveRejected", "return" to "LeaveReturned").getValue(action)
        val (title, body) = when (action) {
            "approve" -> ("Leave approved" to "اعتُمدت الإجازة") to ("Your leave request was approved." to "اعتُمد طلب إجازتك.")
            "reject" -> ("Leave not approved" to "لم تُعتمد الإجازة") to ("Your leave request was rejected: $reason" to "رُفض طلب إجازتك: $reason")
            else -> ("Leave returned" to "أُعيدت الإجازة") to ("Your head nurse asks for changes: $reason" to "تطلب رئيسة التمريض تعديلات: $reason")
        }
        tellNurse(leave.str("employee_id"), "leave", event, title, body, "/leave")
        ok(row)
    }

    post("/swap-requests/{id}/{action}") {
        val action = param("action").takeIf { it in setOf("approve", "reject") } ?: fail(404, "NOT_FOUND", "No such endpoint")
        val swap = waiting("swap_requests", "swap.approve", setOf("PEER_ACCEPTED"))
        val reason = if (action == "approve") null else reason()
        if (action == "approve") {
            // The shift goes to the colleague; an exchange gives the requester the colleague's.
            db.find("assignments", swap.str("assignment_id"))?.let { a ->
                db.update("assignments", a.str("id")!!) { it.with("employee_id" to swap.str("counterpart_employee_id")) }
            }
            db.find("assignments", swap.str("counterpart_assignment_id"))?.let { a ->
                db.update("assignments", a.str("id")!!) { it.with("employee_id" to swap.str("requester_employee_id")) }
            }
        }
        val row = db.update("swap_requests", swap.str("id")!!) {
            it.with("state" to if (action == "approve") "MANAGER_APPROVED" else "MANAGER_REJECTED", "decision_reason" to reason, "decided_at" to db.now().toString())
        }
        val (title, body) = if (action == "approve") ("Swap approved" to "اعتُمد التبديل") to ("Your head nurse approved the swap." to "اعتمدت رئيسة التمريض التبديل.")
        else ("Swap not approved" to "لم يُعتمد التبديل") to ("Your head nurse rejected the swap: $reason" to "رفضت رئيسة التمريض التبديل: $reason")
        listOf(swap.str("requester_employee_id"), swap.str("counterpart_employee_id")).forEach {
            tellNurse(it, "swaps", if (action == "approve") "SwapApproved" else "SwapRejected", title, body, "/swap/status/${row.str("id")}")
        }
        ok(row)
    }

    // The ward's covers that went to the head: waiting (PENDING) and decided (APPROVED, REJECTED), as her queue's tabs read them.
    get("/departments/{d}/pending-actions") {
        val dept = param("d")
        need("coverage.view", dept)
        ok(obj("cover_approvals" to headCovers(dept).map { (offer, open) ->
            val e = db.find("employees", offer.str("employee_id"))
            val state = when { offer.bool("awaiting_head") == true -> "PENDING"; offer.str("state") == "CONFIRMED" -> "APPROVED"; else -> "REJECTED" }
            obj("offer_id" to offer.str("id"), "state" to state, "shift_code" to open.str("shift_code"), "shift_date" to open.str("date"),
                "employee_name_en" to e?.str("name_en"), "employee_name_ar" to e?.str("name_ar"))
        }))
    }

    post("/coverage-offers/{id}/{action}") {
        val action = param("action").takeIf { it in setOf("confirm", "reject") } ?: fail(404, "NOT_FOUND", "No such endpoint")
        val offer = db.find("coverage_offers", param("id")) ?: gone()
        val open = db.find("open_shifts", offer.str("open_shift_id")) ?: gone()
        need("coverage.manage", open.str("department_id"))
        if (offer.str("state") != "ACCEPTED" || offer.bool("awaiting_head") != true || open.str("state") != "OPEN") refused()
        val confirm = action == "confirm"
        db.update("coverage_offers", offer.str("id")!!) {
            // A rejected cover reads as declined with the head's reason, as the offer page and the cover chain take it.
            it.with("state" to if (confirm) "CONFIRMED" else "DECLINED", "awaiting_head" to false, "decision_reason" to body.str("reason"), "decided_at" to db.now().toString())
        }
        if (confirm) {
            // The nurse takes the open shift on the roster.
            db.update("open_shifts", open.str("id")!!) { it.with("state" to "FILLED", "filled_by" to offer.str("employee_id")) }
            val t = db.rows("shift_templates").firstOrNull { it.str("code") == open.str("shift_code") }
            db.insert("assignments", obj("id" to "as-${offer.str("employee_id")}-${open.str("date")}", "employee_id" to offer.str("employee_id"),
                "department_id" to open.str("department_id"), "date" to open.str("date"), "shift_template_id" to t?.str("id"), "shift_code" to open.str("shift_code")))
        }
        val day = LocalDate.parse(open.str("date"))
        val (title, body) = if (confirm) ("Cover confirmed" to "تأكدت التغطية") to ("You work the ${open.str("shift_code")} shift on ${inWords(day, Locale.ENGLISH)}." to "ستعمل/ين مناوبة ${open.str("shift_code")} يوم ${inWords(day, Locale.forLanguageTag("ar"))}.")
        else ("Cover not confirmed" to "لم تتأكد التغطية") to ("Your head nurse did not confirm your cover for ${inWords(day, Locale.ENGLISH)}." to "لم تؤكد رئيسة التمريض تغطيتك يوم ${inWords(day, Locale.forLanguageTag("ar"))}.")
        tellNurse(offer.str("employee_id"), "coverage", if (confirm) "CoverageConfirmed" else "CoverageRejected", title, body, "/offer/${offer.str("id")}")
        ok(obj("id" to offer.str("id"), "state" to if (confirm) "CONFIRMED" else "REJECTED"))
    }

    get("/in-roster-requests") {
        val dept = query["department_id"]
        val account = account()
        val states = query["state"]?.split(',')?.map { if (it == "APPROVED") "ACCEPTED" else it }?.toSet()
        val rows = db.rows("temporary_constraints").filter {
            it.bool("in_roster") == true && (dept == null || it.str("department_id") == dept) && holds(account, "schedule.generate", it.str("department_id"))
        }
        paged(rows.filter { states == null || it.str("state") in states }.sortedByDescending { it.str("created_at") }.map { wishView(it, false) })
    }

    get("/in-roster-requests/{id}") {
        val row = db.find("temporary_constraints", param("id"))?.takeIf {
            it.bool("in_roster") == true && holds(account(), "schedule.generate", it.str("department_id"))
        } ?: gone()
        ok(wishView(row, true))
    }

    get("/join-requests") {
        val account = account()
        val states = query["status"]?.split(',')?.toSet()
        paged(db.rows("verification_requests").filter {
            holds(account, "verification.review_department", it.str("department_id")) && (states == null || it.str("state") in states)
        }.map { v ->
            val job = db.rows("jobs").firstOrNull { it.str("code") == v.str("job_code") }
            val person = db.find("accounts", v.str("account_id"))?.obj("profile")
            v.with("first_name" to person?.str("first_name"), "last_name" to person?.str("last_name"),
                "job_name_en" to job?.str("name_en"), "job_name_ar" to job?.str("name_ar"))
        })
    }
}

/** The request in the path of [table] the caller decides by [permission]; with [states], only while waiting. */
private fun Call.waiting(table: String, permission: String, states: Set<String>?): JsonObject {
    val row = db.find(table, param("id")) ?: gone()
    val account = account()
    if (!holds(account, permission, row.str("department_id"))) gone()
    if (row.str("employee_id") != null && row.str("employee_id") == account.str("employee_id") && states != null) {
        fail(403, "FORBIDDEN", say("You can't decide your own request.", "لا يمكنك البت في طلبك."))
    }
    if (states != null && row.str("state") !in states) refused()
    return row
}

private fun Call.reason(): String =
    body.str("reason")?.trim()?.ifEmpty { null } ?: fail(422, "VALIDATION_FAILED", say("Give a reason.", "اذكر السبب."), mapOf("reason" to "required"))

private fun Call.gone(): Nothing = fail(404, "NOT_FOUND", say("This request no longer exists.", "هذا الطلب لم يعد موجودًا."))
private fun Call.refused(): Nothing = fail(409, "INVALID_STATE", say("This request was already decided.", "تم البت في هذا الطلب."))

/** The nurse's shifts in the days of [leave]. */
private fun Call.shiftsIn(leave: JsonObject): List<JsonObject> = db.rows("assignments").filter {
    it.str("employee_id") == leave.str("employee_id") && (it.str("date") ?: "") in (leave.str("date_from") ?: "")..(leave.str("date_to") ?: "")
}

/** Cover applications of the ward's open shifts that wait for the head, or that she decided. */
private fun Call.headCovers(dept: String): List<Pair<JsonObject, JsonObject>> = db.rows("coverage_offers").mapNotNull { offer ->
    val open = db.find("open_shifts", offer.str("open_shift_id"))
    val waiting = offer.str("state") == "ACCEPTED" && offer.bool("awaiting_head") == true && open?.str("state") == "OPEN"
    if (open?.str("department_id") == dept && (waiting || offer.str("decided_at") != null)) offer to open else null
}

/** A roster wish as the head reads it; [withImpact] adds the check of its day for an in-roster one. */
private fun Call.wishView(w: JsonObject, withImpact: Boolean): JsonObject {
    val e = db.find("employees", w.str("employee_id"))
    val base = w.with("source" to if (w.str("source") == "REQUEST") "NURSE" else w.str("source"),
        "employee_name_en" to e?.str("name_en"), "employee_name_ar" to e?.str("name_ar"))
    if (!withImpact) return base
    val day = w.str("date_from")
    val mine = db.rows("assignments").firstOrNull { it.str("employee_id") == w.str("employee_id") && it.str("date") == day }
    val code = if (w.str("kind") == "OFF") mine?.str("shift_code") else w.str("shift_code")
    val on = db.rows("assignments").count { it.str("department_id") == w.str("department_id") && it.str("date") == day && it.str("shift_code") == code }
    val after = if (w.str("kind") == "OFF") on - 1 else on + 1
    val t = db.rows("shift_templates").firstOrNull { it.str("code") == code }
    val required = t?.let { db.required(w.str("department_id")!!, it.str("id")!!, LocalDate.parse(day!!)) } ?: 0
    return base.with("impact" to obj(
        "shift_code" to code, "start_time" to t?.str("start_time"), "end_time" to t?.str("end_time"), "is_overnight" to (t?.bool("is_overnight") == true),
        "staffed_before" to on, "staffed_after" to after, "required" to required,
        "short_after" to (after < required), "over_after" to (after > required + 1), "allowed" to (after >= required),
        "conflicts" to if (after < required) listOf(obj("severity" to "HARD", "text_en" to "The $code shift would fall below its $required nurse(s).",
            "text_ar" to "ستقل مناوبة $code عن الحد الأدنى ($required).")) else emptyList(),
    ))
}

/** Leaves a notification for the account of employee [employeeId]. */
private fun Call.tellNurse(employeeId: String?, family: String, event: String, title: Pair<String, String>, body: Pair<String, String>, link: String) {
    db.rows("accounts").filter { it.str("employee_id") == employeeId }.forEach { notify(it.str("id")!!, family, event, title, body, link) }
}
