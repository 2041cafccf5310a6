/*
 * The admin centre for the server stand-in (platform admins: `verification.review`, broadcasts
 * `notification.send_platform`). The overview, hospitals and their wards, service health and the
 * activity log are counted from the tables as they stand; the join requests of every hospital
 * (`/verification-requests`, also a head nurse's for her own ward) are approved or rejected, and
 * a hospital's manager places the same waiting registrants with a role and a ward (`/registrations`);
 * accounts are searched, opened, unverified, closed, moved, given another job and edited; the
 * reports people file (`POST /reports`, from a chat) are judged, and "remove message" deletes the
 * message for everyone; the app errors that telemetry stored are grouped by fingerprint and
 * resolved; pilot statistics are counted from the requests and their decisions, with baselines
 * kept per hospital and a CSV export; announcements are sent to the audience they name and leave
 * a notification for each person reached. Each act of an admin lands in the activity log.
 *
 * The app stores are plain stand-ins: their reviews are seed rows (`store_feed` in
 * seed-admin.json) that a sync copies in, a reply is kept as sent ("pending_publish"), and the
 * suggested reply is a fixed thank-you text in the review's language. Seed rows: seed-admin.json.
 */
package net.zalledor.stubs.server

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

/**
 * Handlers are kept in the in-memory tables reached through db, and several figures that a running
 * service would measure are fixed here. The health list, the stores' listing state, today's gaps
 * and delivery counts are set values, and the only time that changes is the process start.
 */
fun Router.admin() {
    // ——— The centre ———
    get("/admin/overview") {
        need("verification.review")
        val accounts = db.rows("accounts").map { stateOf(it) }
        val pending = db.rows("verification_requests").filter { it.str("state") == "PENDING" }
        val decided = decisions()
        val openReports = db.rows("reports").count { it.str("status") == "OPEN" }
        ok(obj(
            "kpis" to obj(
                "hospitals" to db.rows("hospitals").size,
                "departments" to db.rows("departments").count { it.bool("active") == true },
                "active_today" to db.auth.sessions.values.map { it.accountId }.distinct().size,
                "new_7d" to db.rows("accounts").count { (it.str("created_at") ?: "") >= db.now().minus(7, ChronoUnit.DAYS).toString() },
                "accounts" to listOf("verified", "waiting", "preliminary", "rejected", "closed").associateWith { s -> accounts.count { it == s } },
            ),
            "requests" to obj(
                "pending" to pending.size,
                "oldest_pending_at" to pending.mapNotNull { it.str("submitted_at") }.minOrNull(),
                "avg_decision_minutes" to decided.takeIf { it.isNotEmpty() }?.map { it.second }?.average(),
                "reason" to (if (decided.isEmpty()) "no_decisions" else null),
                "window_days" to 30,
                "decided" to decided.size,
            ),
            "alerts" to listOfNotNull(
                pending.takeIf { it.isNotEmpty() }?.let { p ->
                    obj("code" to "request_waiting", "count" to p.size, "tone" to "warn", "link" to "/admin/verifications",
                        "items" to p.take(2).map { obj("name_en" to nameOf(db.find("accounts", it.str("account_id")))) })
                },
                openReports.takeIf { it > 0 }?.let { obj("code" to "reports_open", "count" to it, "tone" to "bad", "link" to "/admin/reports") },
            ),
        ))
    }

    get("/admin/hospitals") {
        need("verification.review")
        ok(db.rows("hospitals").map { hospitalCard(it) })
    }

    get("/admin/hospitals/{id}") {
        need("verification.review")
        val h = db.find("hospitals", param("id")) ?: fail(404, "NOT_FOUND", say("This hospital was not found.", "لم يُعثر على هذا المستشفى."))
        val staff = staffOf(h.str("id")!!)
        ok(hospitalCard(h).with(
            "staff_by_job" to staff.groupBy { it.str("job_code") }.map { (code, list) ->
                val job = db.rows("jobs").firstOrNull { it.str("code") == code }
                obj("name_en" to job?.str("name_en"), "name_ar" to job?.str("name_ar"), "count" to list.size.toString())
            },
            "wards" to wardsOf(h.str("id")!!).map { w ->
                val wardStaff = db.rows("employees").filter { it.str("department_id") == w.str("id") }
                obj(
                    "name_en" to w.str("name_en"), "name_ar" to w.str("name_ar"),
                    "directory_department_id" to w.str("id"),
                    "staff" to wardStaff.size,
                    "heads" to wardStaff.filter { it.str("job_code") == "HN" }.map { it.pick("name_en", "name_ar") },
                    "pending_joins" to db.rows("verification_requests").count { it.str("department_id") == w.str("id") && it.str("state") == "PENDING" },
                    "current" to roster(w.str("id")!!),
                    "gaps_reason" to "no_roster".takeIf { roster(w.str("id")!!) == null },
                    "gaps_today" to roster(w.str("id")!!)?.let { 0 },
                )
            },
        ))
    }

    get("/admin/health") {
        need("verification.review")
        ok(listOf(
            obj("service" to "api", "state" to "ok", "workers" to 1, "requests_per_second" to 0.0, "error_5xx_rate" to 0.0),
            obj("service" to "database", "state" to "ok", "latency_ms" to 0.0,
                "connections" to "1", "max_connections" to "1", "migration" to "stand-in"),
            obj("service" to "push", "state" to "unknown", "reason" to "not_configured"),
            obj("service" to "email", "state" to "unknown", "reason" to "not_configured"),
            obj("service" to "version", "state" to "ok", "release_sha" to "stand-in", "started_at" to started.toString(), "migration" to "stand-in"),
        ))
    }

    get("/admin/audit-events") {
        need("verification.review")
        // The platform trail: the hospital trail (Team.kt) shares the table, and its rows carry an action.
        paged(db.rows("audit_events").filter { it.str("action") == null }.sortedByDescending { it.str("occurred_at") }, 30)
    }

    // ——— Join requests ———
    get("/verification-requests") {
        val wards = reviewScope()
        val state = query["state"]?.uppercase()?.ifEmpty { null }
        paged(db.rows("verification_requests")
            .filter { (wards == null || it.str("department_id") in wards) && (state == null || it.str("state") == state) }
            .sortedByDescending { it.str("submitted_at") }
            .map { joinView(it) })
    }

    post("/verification-requests/{id}/{verb}") {
        val wards = reviewScope()
        val me = account()
        val request = db.find("verification_requests", param("id"))?.takeIf { wards == null || it.str("department_id") in wards }
            ?: fail(404, "NOT_FOUND", say("This request was not found.", "لم يُعثر على هذا الطلب."))
        if (request.str("state") != "PENDING") fail(409, "ALREADY_DECIDED", say("This request was already decided.", "تم البت في هذا الطلب من قبل."))
        val approve = when (param("verb")) { "approve" -> true; "reject" -> false; else -> fail(404, "NOT_FOUND", "No such verb") }
        val reason = body.str("reason")?.trim()?.ifEmpty { null }
        if (!approve && reason == null) fail(422, "VALIDATION_FAILED", say("Give a reason.", "اذكر السبب."), mapOf("reason" to "required"))
        ok(joinView(decideJoin(me, request, approve, reason)))
    }

    // ——— Registrations: the same waiting requests, placed by the hospital's manager with a role and a ward ———
    get("/registrations") {
        val hospitals = registrationScope()
        val state = query["state"]?.uppercase()?.ifEmpty { null }
        paged(db.rows("verification_requests").filter { it.str("hospital_id") in hospitals && (state == null || it.str("state") == state) }
            .sortedBy { it.str("submitted_at") }.map { registrationView(it) })
    }

    post("/registrations/{id}/{verb}") {
        val request = db.find("verification_requests", param("id"))?.takeIf { it.str("hospital_id") in registrationScope() }
            ?: fail(404, "NOT_FOUND", say("This request was not found.", "لم يُعثر على هذا الطلب."))
        if (request.str("state") != "PENDING") fail(409, "ALREADY_DECIDED", say("This request was already decided.", "تم البت في هذا الطلب من قبل."))
        val approve = when (param("verb")) { "approve" -> true; "reject" -> false; else -> fail(404, "NOT_FOUND", "No such verb") }
        val reason = body.str("reason")?.trim()?.ifEmpty { null }
        if (!approve && reason == null) fail(422, "VALIDATION_FAILED", say("Give a reason.", "اذكر السبب."), mapOf("reason" to "required"))
        val role = body.str("role_id")?.takeIf { it in setOf("nurse", "head_nurse") }
        val ward = db.find("departments", body.str("department_id"))?.takeIf { it.str("hospital_id") == request.str("hospital_id") }
        if (approve && (role == null || ward == null)) fail(422, "VALIDATION_FAILED", say("Choose a role and a ward.", "اختر دورًا وقسمًا."), mapOf("role_id" to "required"))
        val placed = if (approve) db.update("verification_requests", request.str("id")!!) { it.with("department_id" to ward!!.str("id"), "role" to role) } else request
        ok(registrationView(decideJoin(account(), placed, approve, reason)))
    }

    // ——— Accounts ———
    get("/admin/accounts/options") {
        if (!can("verification.review") && !can("notification.send_platform")) need("verification.review")
        ok(obj(
            "hospitals" to db.rows("hospitals").map { h ->
                h.pick("id", "name_en", "name_ar").with("departments" to wardsOf(h.str("id")!!).map { it.pick("id", "name_en", "name_ar", "active") })
            },
            "jobs" to db.rows("jobs").map { it.pick("code", "name_en", "name_ar", "active") },
        ))
    }

    get("/admin/accounts") {
        val me = need("verification.review")
        val q = query["q"]?.trim()?.lowercase().orEmpty()
        paged(db.rows("accounts").map { accountView(it, me) }.filter { a ->
            (q.isEmpty() || listOf("email", "name_en", "name_ar", "employee_number").any { a.str(it)?.lowercase()?.contains(q) == true }) &&
                (query["state"].isNullOrEmpty() || a.str("state") == query["state"]) &&
                (query["hospital_id"] == null || a.obj("hospital")?.str("id") == query["hospital_id"]) &&
                (query["department_id"] == null || a.obj("department")?.str("id") == query["department_id"]) &&
                (query["job_code"] == null || a.obj("job")?.str("code") == query["job_code"])
        })
    }

    get("/admin/accounts/{id}") {
        val me = need("verification.review")
        ok(accountView(anyAccount(), me))
    }

    post("/admin/accounts/{id}/{verb}") {
        val me = need("verification.review")
        val a = anyAccount()
        val verb = param("verb")
        val why = actions(a, me)[verb] ?: if (verb in ACTS) null else fail(404, "NOT_FOUND", "No such verb")
        if (why != null) fail(409, why, say("This can't be done for this account.", "لا يمكن تنفيذ ذلك لهذا الحساب."))
        val reason = required("reason")
        val id = a.str("id")!!
        when (verb) {
            "unverify" -> {
                db.update("accounts", id) { it.with("onboarded" to false, "grants" to emptyList<Any>()) }
                notify(id, "account", "AccountUnverified", "Your account needs verifying again" to "حسابك يحتاج إلى التحقق مجددًا", reason to reason, "/onboarding/status")
            }
            "close" -> {
                if (required("confirm").isBlank()) fail(422, "CONFIRMATION_MISMATCH", say("Type the word to confirm.", "اكتب الكلمة للتأكيد."))
                db.update("accounts", id) { it.with("closed" to true, "grants" to emptyList<Any>()) }
                db.auth.sessions.values.filter { it.accountId == id }.map { it.id }.forEach { endSession(it) }
            }
            "move" -> {
                val ward = db.find("departments", required("department_id"))?.takeIf { it.bool("active") == true }
                    ?: fail(422, "VALIDATION_FAILED", say("Choose a ward from the list.", "اختر قسمًا من القائمة."), mapOf("department_id" to "unknown"))
                db.update("employees", a.str("employee_id")!!) { it.with("department_id" to ward.str("id")) }
                db.update("accounts", id) { acc -> acc.with("grants" to acc.list("grants").map { g -> if (g.str("role") in WARD_ROLES) g.with("scope_id" to ward.str("id")) else g }) }
                notify(id, "account", "AccountMoved", "You were moved to another ward" to "تم نقلك إلى قسم آخر", ward.str("name_en").orEmpty() to ward.str("name_ar").orEmpty(), "/schedule")
            }
            "role" -> {
                val job = db.rows("jobs").firstOrNull { it.str("code") == required("job_code") && it.bool("active") == true }
                    ?: fail(422, "VALIDATION_FAILED", say("Choose a job from the list.", "اختر وظيفة من القائمة."), mapOf("job_code" to "unknown"))
                db.update("employees", a.str("employee_id")!!) { it.with("job_code" to job.str("code")) }
            }
        }
        audit(me, "Account: $verb" to "الحساب: $verb", id, a.let { db.find("employees", it.str("employee_id"))?.str("department_id") }, reason)
        ok(accountView(db.find("accounts", id)!!, me))
    }

    patch("/admin/accounts/{id}/profile") {
        val me = need("verification.review")
        val a = anyAccount()
        actions(a, me)["edit"]?.let { fail(409, it, say("This can't be done for this account.", "لا يمكن تنفيذ ذلك لهذا الحساب.")) }
        val reason = required("reason")
        val names = listOf("first_name", "middle_name", "last_name")
        // The names as shown (a seeded nurse's come from her staff record) stay unless changed.
        val shown = JsonObject((a.obj("profile") ?: JsonObject(emptyMap())) + accountView(a, me).pick(*names.toTypedArray()))
        val profile = shown.with(*PROFILE_FIELDS.filter { it in body }.map { it to body.str(it) }.toTypedArray())
        db.update("accounts", a.str("id")!!) { it.with("profile" to profile) }
        a.str("employee_id")?.let { e ->
            db.update("employees", e) { emp ->
                // The staff name is the first and family name, as nameOf and admit make it.
                val full = listOf("first_name", "last_name").mapNotNull { profile.str(it)?.ifEmpty { null } }.joinToString(" ")
                emp.with("employee_number" to (body.str("employee_number") ?: emp.str("employee_number")), "name_en" to full.ifEmpty { emp.str("name_en") }, "gender" to (profile.str("gender") ?: emp.str("gender")))
            }
        }
        audit(me, "Account: edit" to "الحساب: تعديل", a.str("id")!!, null, reason)
        ok(accountView(db.find("accounts", a.str("id"))!!, me))
    }

    // ——— Reports ———
    post("/reports") {
        val reporter = account()
        val message = body.str("message_id")?.let { db.find("messages", it) ?: fail(404, "NOT_FOUND", say("This message was not found.", "لم يُعثر على هذه الرسالة.")) }
        val subjectEmployee = message?.str("sender_employee_id") ?: body.str("employee_id") ?: fail(422, "VALIDATION_FAILED", "message_id or employee_id is required.")
        if (db.rows("reports").any { it.str("status") == "OPEN" && it.str("reporter_account_id") == reporter.str("id") && it.str("message_id") == message?.str("id") && it.str("subject_employee_id") == subjectEmployee }) {
            fail(409, "REPORT_ALREADY_OPEN", say("You already reported this.", "سبق أن أبلغت عن هذا."))
        }
        val report = db.insert("reports", obj(
            "id" to db.newId("rep"), "status" to "OPEN", "reason_code" to required("reason_code"), "note" to body.str("note"),
            "reporter_account_id" to reporter.str("id"), "subject_employee_id" to subjectEmployee,
            "message_id" to message?.str("id"), "target_kind" to if (message != null) "MESSAGE" else "EMPLOYEE", "created_at" to db.now().toString(),
        ))
        db.rows("accounts").filter { a -> db.permissions(a).any { it.str("permission") == "verification.review" } }.forEach {
            notify(it.str("id")!!, "account", "ReportFiled", "New report" to "بلاغ جديد", "A person filed a report." to "قدّم شخص بلاغًا.", "/admin/reports")
        }
        ok(obj("id" to report.str("id")), 201)
    }

    get("/admin/reports") {
        need("verification.review")
        val closed = query["status"] == "closed"
        paged(db.rows("reports").filter { (it.str("status") != "OPEN") == closed }.sortedByDescending { it.str("created_at") }.map { reportView(it) })
    }

    get("/admin/reports/{id}") {
        need("verification.review")
        val report = anyReport()
        ok(reportView(report).with("files" to (db.find("messages", report.str("message_id"))?.list("attachments").orEmpty().map {
            obj("file_id" to it.str("file_id"), "content_type" to it.str("content_type"), "url" to "/api/v1/files/${it.str("file_id")}")
        })))
    }

    post("/admin/reports/{id}/{verb}") {
        val me = need("verification.review")
        val report = anyReport()
        if (report.str("status") != "OPEN") fail(409, "REPORT_ALREADY_DECIDED", say("This report was already decided.", "تم البت في هذا البلاغ من قبل."))
        val status = when (param("verb")) {
            "dismiss" -> "DISMISSED"
            "resolve" -> "RESOLVED"
            "remove-message" -> {
                val m = db.find("messages", report.str("message_id"))?.takeIf { it.bool("deleted") != true }
                    ?: fail(409, "MESSAGE_GONE", say("This message is no longer there.", "لم تعد هذه الرسالة موجودة."))
                db.update("messages", m.str("id")!!) { it.with("deleted" to true, "body" to "", "pinned" to false) }
                "RESOLVED"
            }
            else -> fail(404, "NOT_FOUND", "No such verb")
        }
        db.update("reports", report.str("id")!!) { it.with("status" to status, "decided_at" to db.now().toString(), "decision_note" to body.str("note")) }
        audit(me, "Report: ${param("verb")}" to "بلاغ: ${param("verb")}", report.str("reporter_account_id"), null, body.str("note"))
        notify(report.str("reporter_account_id")!!, "account", "ReportDecided", "Your report was reviewed" to "تمت مراجعة بلاغك",
            "Thank you for telling us." to "شكرًا لإبلاغنا.", db.find("messages", report.str("message_id"))?.let { "/messages/${it.str("conversation_id")}" })
        ok(reportView(db.find("reports", report.str("id"))!!))
    }

    // ——— App errors ———
    get("/admin/telemetry/errors/groups") {
        need("verification.review")
        val since = db.now().minus((query["since_days"]?.toLongOrNull() ?: 7), ChronoUnit.DAYS).toString()
        paged(db.rows("telemetry_errors").filter { it.bool("resolved") != true && (it.str("received_at") ?: "") >= since }
            .groupBy { it.str("fingerprint") }.values.map { g ->
                obj("fingerprint" to g[0].str("fingerprint"), "error_type" to g[0].str("error_type"), "message" to g[0].str("message"),
                    "count" to g.size, "users_affected" to g.mapNotNull { it.str("install_id") }.distinct().size,
                    "first_seen" to g.mapNotNull { it.str("received_at") }.min(), "last_seen" to g.mapNotNull { it.str("received_at") }.max())
            }.sortedByDescending { it.str("last_seen") }, 30)
    }

    get("/admin/telemetry/errors") {
        need("verification.review")
        ok(db.rows("telemetry_errors").filter { it.str("fingerprint") == query["fingerprint"] }.sortedByDescending { it.str("received_at") }.take(20).map {
            it.pick("app_version", "build", "platform", "os_version", "route", "stack", "signed_in").with("created_at" to it.str("received_at"))
        })
    }

    post("/admin/telemetry/errors/resolve") {
        val me = need("verification.review")
        val type = required("error_type")
        val open = db.rows("telemetry_errors").filter { it.str("error_type") == type && it.bool("resolved") != true }
        open.forEach { e -> db.update("telemetry_errors", e.str("id")!!) { it.with("resolved" to true) } }
        audit(me, "Resolved app error $type" to "حل خطأ التطبيق $type", null, null, type)
        ok(obj("affected" to open.size))
    }

    // ——— Pilot statistics ———
    get("/admin/pilot-stats/scopes") {
        need("verification.review")
        ok(db.rows("hospitals").map { h -> h.pick("id", "name_en", "name_ar").with("wards" to wardsOf(h.str("id")!!).map { it.pick("id", "name_en", "name_ar") }) })
    }

    get("/admin/pilot-stats") {
        need("verification.review")
        ok(pilot())
    }

    get("/admin/pilot-stats/export.csv") {
        need("verification.review")
        val p = pilot()
        val lines = listOf("section,metric,value") + p.list("sections").flatMap { s ->
            s.list("metrics").map { m -> "${s.str("label")},${m.str("label")},${m["value"]?.let { (it as? JsonPrimitive)?.doubleOrNull } ?: ""}" }
        }
        file(lines.joinToString("\n", postfix = "\n"), "text/csv")
    }

    put("/admin/pilot-stats/baseline/{key}") {
        val me = need("verification.review")
        val key = BASELINES.firstOrNull { it.first == param("key") }?.first ?: fail(404, "NOT_FOUND", "No such baseline")
        val number = (body["value"] as? JsonPrimitive)?.doubleOrNull
        val day = body.str("value_date")
        if (number == null && day == null) fail(422, "VALIDATION_FAILED", say("Enter a value.", "أدخل قيمة."), mapOf("value" to "required"))
        if (number != null && number < 0) fail(422, "VALIDATION_FAILED", say("Enter a value of zero or more.", "أدخل قيمة صفرًا أو أكثر."), mapOf("value" to "min"))
        val hospital = query["hospital_id"].orEmpty()
        db.rows("pilot_baselines").removeAll { it.str("key") == key && it.str("hospital_id") == hospital }
        db.insert("pilot_baselines", obj("key" to key, "hospital_id" to hospital, "value_number" to number, "value_date" to day, "note" to body.str("note")))
        audit(me, "Saved a pilot baseline" to "حفظ خط أساس", null, null, key)
        ok(obj("key" to key))
    }

    delete("/admin/pilot-stats/baseline/{key}") {
        val me = need("verification.review")
        db.rows("pilot_baselines").removeAll { it.str("key") == param("key") && it.str("hospital_id") == query["hospital_id"].orEmpty() }
        audit(me, "Cleared a pilot baseline" to "مسح خط أساس", null, null, param("key"))
        noContent()
    }

    // ——— Store reviews (stand-in stores) ———
    get("/admin/store-reviews/new-counts") {
        need("verification.review")
        ok(JsonObject(STORES.associateWith { p ->
            val seen = (db.find("store_state", p)?.int("seen_version")) ?: 0
            val rows = db.rows("store_reviews").filter { it.str("platform") == p }
            // The state is always known and the listing always LIVE here, as no store is asked.
            // The version is simply the number of stored reviews for that platform, so with 5 rows
            // and seen_version 3 the count is 2, and a seen_version above the row count gives 0.
            obj("state" to "known", "version" to rows.size, "count" to rows.size - seen.coerceAtMost(rows.size), "listing_state" to "LIVE")
        }))
    }

    get("/admin/store-reviews/summary") {
        need("verification.review")
        val rows = reviews()
        val ratings = rows.mapNotNull { it.int("rating") }
        fun since(days: Long) = rows.count { (it.str("written_at") ?: "") >= db.now().minus(days, ChronoUnit.DAYS).toString() }
        ok(obj(
            "count" to rows.size,
            "average" to ratings.takeIf { it.isNotEmpty() }?.average(),
            "received" to obj("last_7_days" to since(7).toString(), "last_30_days" to since(30).toString(), "total" to rows.size.toString()),
            "distribution" to (1..5).associate { n -> n.toString() to ratings.count { it == n } },
            "trend" to weeks(rows),
            "versions" to rows.groupBy { it.str("platform") to it.str("app_version") }.map { (k, g) ->
                obj("platform" to k.first, "version" to k.second, "count" to g.size, "average" to g.mapNotNull { it.int("rating") }.average())
            },
            "filters" to obj("versions" to db.rows("store_reviews").mapNotNull { it.str("app_version") }.distinct(), "languages" to db.rows("store_reviews").mapNotNull { it.str("language") }.distinct()),
            "prompts_enabled" to (db.find("store_state", "prompts")?.bool("enabled") ?: true),
            "prompts" to obj("total" to db.rows("review_prompts").size),
            "stores" to JsonObject(STORES.associateWith { p ->
                val s = db.find("store_state", p)
                // Every store is reported as configured and LIVE, and attempted_at and
                // succeeded_at are both the last sync time, since a sync here cannot fail; both
                // are null before the first sync.
                obj("configured" to true, "attempted_at" to s?.str("synced_at"), "succeeded_at" to s?.str("synced_at"), "listing_state" to "LIVE")
            }),
            "windows" to obj("7" to obj("from" to db.today().minusDays(7).toString(), "to" to db.today().toString()), "30" to obj("from" to db.today().minusDays(30).toString(), "to" to db.today().toString())),
        ))
    }

    get("/admin/store-reviews") {
        need("verification.review")
        // The reply limits are fixed per platform here and every review may be replied to; a
        // second reply simply overwrites the first.
        paged(reviews().sortedByDescending { it.str("written_at") }.map { it.with("can_reply" to true, "reply_limit" to if (it.str("platform") == "ios") 5970 else 350) }, 20)
    }

    post("/admin/store-reviews/sync") {
        need("verification.review")
        ok(JsonObject(STORES.filter { query["platform"] == null || it == query["platform"] }.associateWith { p ->
            val fresh = db.rows("store_feed").filter { f -> f.str("platform") == p && db.find("store_reviews", f.str("id")) == null }
            fresh.forEach { db.insert("store_reviews", it) }
            val state = db.find("store_state", p)
            if (state == null) db.insert("store_state", obj("id" to p, "synced_at" to db.now().toString()))
            else db.update("store_state", p) { it.with("synced_at" to db.now().toString()) }
            // Updated is always 0 here: a sync only copies feed rows whose id is not yet stored,
            // so a review that changed in the feed keeps its first copy.
            obj("added" to fresh.size, "updated" to 0)
        }))
    }

    post("/admin/store-reviews/seen") {
        need("verification.review")
        body.obj("versions")?.forEach { (p, v) ->
            val n = (v as? JsonPrimitive)?.content?.toIntOrNull() ?: 0
            if (db.find("store_state", p) == null) db.insert("store_state", obj("id" to p))
            db.update("store_state", p) { it.with("seen_version" to n) }
        }
        noContent()
    }

    post("/admin/store-reviews/prompts/{verb}") {
        val me = need("verification.review")
        val on = when (param("verb")) { "enable" -> true; "disable" -> false; else -> fail(404, "NOT_FOUND", "No such verb") }
        if (db.find("store_state", "prompts") == null) db.insert("store_state", obj("id" to "prompts"))
        db.update("store_state", "prompts") { it.with("enabled" to on) }
        audit(me, "Review prompts: ${param("verb")}" to "طلبات التقييم: ${param("verb")}", null, null, null)
        noContent()
    }

    post("/admin/store-reviews/{id}/reply") {
        val me = need("verification.review")
        val review = db.find("store_reviews", param("id")) ?: fail(404, "NOT_FOUND", say("This review was not found.", "لم يُعثر على هذه المراجعة."))
        val text = required("text")
        val limit = if (review.str("platform") == "ios") 5970 else 350
        if (text.length > limit) fail(422, "REPLY_TOO_LONG", say("This reply is too long.", "هذا الرد طويل جدًا."), details = obj("limit" to limit))
        audit(me, "Replied to a store review" to "رد على مراجعة", null, null, review.str("id"))
        ok(db.update("store_reviews", review.str("id")!!) { it.with("developer_reply" to text, "reply_state" to "pending_publish") })
    }

    post("/admin/store-reviews/{id}/reply-suggestion") {
        need("verification.review")
        val review = db.find("store_reviews", param("id")) ?: fail(404, "NOT_FOUND", say("This review was not found.", "لم يُعثر على هذه المراجعة."))
        val ar = (body.str("target_language") ?: review.str("language")) == "ar"
        val text = if (ar) "شكرًا لك على مراجعتك. نعمل على تحسين التطبيق باستمرار، ويسعدنا سماع رأيك."
            else "Thank you for your review. We keep improving the app and are glad to hear from you."
        ok(obj("text" to text, "gloss" to if (ar) "Thank you for your review. We keep improving the app and are glad to hear from you." else null))
    }

    // ——— Announcements ———
    get("/announcements") {
        val me = account()
        ok(db.rows("announcements").filter { it.str("sender_account_id") == me.str("id") }.sortedByDescending { it.str("created_at") })
    }

    post("/announcements/preview") {
        ok(obj("recipient_count" to audience(senderFor()).size))
    }

    post("/announcements") {
        val me = senderFor()
        val title = required("title")
        val message = required("message")
        val reached = audience(me)
        if (reached.isEmpty()) fail(422, "NO_RECIPIENTS", say("No one is in this audience.", "لا يوجد أحد في هذا الجمهور."))
        val now = db.now().toString()
        val ref = body.obj("audience_ref") ?: JsonObject(emptyMap())
        val hospital = db.find("hospitals", ref.str("hospital_id"))
        val ward = db.find("departments", ref.str("department_id"))
        val sent = db.insert("announcements", obj(
            "id" to db.newId("ann"), "sender_account_id" to me.str("id"), "sender_name_en" to nameOf(me), "title" to title, "message" to message,
            "audience" to body.str("audience"), "urgency" to body.str("urgency"), "hospital_name_en" to hospital?.str("name_en"), "hospital_name_ar" to hospital?.str("name_ar"),
            "department_name_en" to ward?.str("name_en"), "department_name_ar" to ward?.str("name_ar"), "role_codes" to ref["role_codes"],
            "recipient_count" to reached.size, "delivered_count" to reached.size, "read_count" to 0, "created_at" to now, "sent_at" to now,
        ))
        reached.forEach { notify(it, "announcements", "AnnouncementPublished", title to title, message to message, "/notifications") }
        audit(me, "Sent an announcement" to "أرسل إعلانًا", null, null, title)
        audit("announcement.send", "announcement", sent.str("id"), obj("name_en" to title, "name_ar" to title), ward?.str("id"))
        ok(sent, 201)
    }
}

private val started: Instant = Instant.now()
private val ACTS = setOf("unverify", "close", "move", "role")
private val WARD_ROLES = setOf("nurse", "head_nurse")
private val STORES = listOf("ios", "android")
private const val GO_LIVE = "go_live"
private val PROFILE_FIELDS = listOf("first_name", "middle_name", "last_name", "civil_number", "employee_number", "gender", "residency", "nationality_code", "phone_country", "phone_national")
/** The baselines an admin may enter before go-live: key, English label, unit (the go-live date is a day). */
private val BASELINES = listOf(
    Triple("leave_decision_days", "Days to decide a leave request", "days"),
    Triple("roster_build_days", "Days to build a month's roster", "days"),
    Triple("swaps_per_month", "Swaps arranged per month", "per_month"),
    Triple(GO_LIVE, "Go-live date", ""),
)

private fun Call.can(permission: String): Boolean = db.permissions(account()).any { it.str("permission") == permission }

/** The wards whose join requests the caller may see; null for all (a platform reviewer). */
private fun Call.reviewScope(): Set<String>? {
    val held = db.permissions(account())
    if (held.any { it.str("permission") == "verification.review" }) return null
    val wards = held.filter { it.str("permission") == "verification.review_department" }.mapNotNull { it.str("scope_id") }.toSet()
    if (wards.isEmpty()) fail(403, "FORBIDDEN", say("You do not have access to this.", "ليس لديك صلاحية لهذا."))
    return wards
}

/** Each decided join request's time to decide, in minutes. */
private fun Call.decisions(): List<Pair<String, Double>> = db.rows("verification_requests").mapNotNull { r ->
    val at = r.str("decided_at") ?: return@mapNotNull null
    r.str("id")!! to ChronoUnit.SECONDS.between(Instant.parse(r.str("submitted_at")), Instant.parse(at)) / 60.0
}

private fun Call.nameOf(a: JsonObject?): String {
    val e = db.find("employees", a?.str("employee_id"))
    val p = a?.obj("profile")
    return e?.str("name_en") ?: a?.str("name_en") ?: listOfNotNull(p?.str("first_name"), p?.str("last_name")).joinToString(" ").ifEmpty { a?.str("email").orEmpty() }
}

private fun Call.wardsOf(hospital: String) = db.rows("departments").filter { it.str("hospital_id") == hospital }
private fun Call.staffOf(hospital: String) = db.rows("employees").filter { e -> wardsOf(hospital).any { it.str("id") == e.str("department_id") } }

/** A ward's current roster: its published schedule when the ward has assignments. */
private fun Call.roster(ward: String): JsonObject? {
    val days = db.rows("assignments").filter { a -> db.find("employees", a.str("employee_id"))?.str("department_id") == ward }.mapNotNull { it.str("date") }
    if (days.isEmpty()) return null
    // The state is always PUBLISHED here: no stored schedule is read, and the period runs from the
    // earliest to the latest assignment date of the ward's staff, so a ward with a single assigned
    // day gives a one-day period.
    return obj("state" to "PUBLISHED", "period_start" to days.min(), "period_end" to days.max())
}

private fun Call.hospitalCard(h: JsonObject): JsonObject {
    val wards = wardsOf(h.str("id")!!)
    val staff = staffOf(h.str("id")!!)
    val rostered = wards.count { roster(it.str("id")!!) != null }
    return h.pick("id", "name_en", "name_ar").with(
        "staff" to staff.size, "departments" to wards.size, "heads" to staff.count { it.str("job_code") == "HN" },
        "wards_with_roster" to rostered, "wards_without_roster" to wards.size - rostered,
        "gaps_today" to (if (rostered > 0) 0 else null), "gaps_reason" to (if (rostered > 0) null else "no_roster"),
        "pending_joins" to db.rows("verification_requests").count { it.str("hospital_id") == h.str("id") && it.str("state") == "PENDING" },
    )
}

fun Call.audit(actor: JsonObject, label: Pair<String, String>, target: String?, ward: String?, detail: String? = null) {
    val hospital = db.find("hospitals", db.find("departments", ward)?.str("hospital_id"))
    db.insert("audit_events", obj(
        "id" to db.newId("aud"), "label_en" to label.first, "label_ar" to label.second, "actor_en" to nameOf(actor), "target_account_id" to target, "detail" to detail,
        "hospital" to hospital?.pick("id", "name_en", "name_ar"), "occurred_at" to db.now().toString(),
    ))
}

/** An approved registrant joins the ward: an employee record and the nurse's role there. */
/** Decides the waiting join [request] for [me]: an approval admits the registrant; either leaves her a notification. */
private fun Call.decideJoin(me: JsonObject, request: JsonObject, approve: Boolean, reason: String?): JsonObject {
    val accountId = request.str("account_id")!!
    db.update("verification_requests", request.str("id")!!) {
        it.with("state" to if (approve) "APPROVED" else "REJECTED", "decided_at" to db.now().toString(), "decision_reason" to reason, "decided_by" to me.str("id"))
    }
    if (approve) admit(accountId, request)
    audit(me, if (approve) "Approved a join request" to "وافق على طلب انضمام" else "Rejected a join request" to "رفض طلب انضمام", accountId, request.str("department_id"))
    notify(accountId, "account", if (approve) "VerificationApproved" else "VerificationRejected",
        (if (approve) "Your request was approved" else "Your request was not approved") to (if (approve) "تمت الموافقة على طلبك" else "لم تتم الموافقة على طلبك"),
        (reason ?: "Open the app to continue.") to (reason ?: "افتح التطبيق للمتابعة."), if (approve) "/home" else "/onboarding/status")
    return db.find("verification_requests", request.str("id"))!!
}

/** The hospitals whose registrations the signed-in manager places (registration.approve). */
private fun Call.registrationScope(): Set<String> = db.permissions(account()).filter { it.str("permission") == "registration.approve" }
    .mapNotNull { it.str("scope_id") }.toSet().ifEmpty { fail(403, "FORBIDDEN", say("You do not have access to this.", "ليس لديك صلاحية لهذا.")) }

/** A join request as the manager's registrations list reads it: who, what she claims, where. */
private fun Call.registrationView(r: JsonObject): JsonObject {
    val a = db.find("accounts", r.str("account_id"))
    val job = db.rows("jobs").firstOrNull { it.str("code") == r.str("job_code") }
    val hospital = db.find("hospitals", r.str("hospital_id"))
    val ward = db.find("departments", r.str("department_id"))
    return r.pick("id", "state", "employee_number", "department_id", "decision_reason").with(
        "display_name" to nameOf(a), "email" to a?.str("email"),
        "claimed_role_code" to if (r.str("job_code") == "HN") "head_nurse" else "nurse", "claimed_role_name_en" to job?.str("name_en"), "claimed_role_name_ar" to job?.str("name_ar"),
        "facility_id" to r.str("hospital_id"), "facility_name" to say(hospital?.str("name_en").orEmpty(), hospital?.str("name_ar").orEmpty()),
        "department_name" to say(ward?.str("name_en").orEmpty(), ward?.str("name_ar").orEmpty()), "created_at" to r.str("submitted_at"),
    )
}

private fun Call.admit(accountId: String, request: JsonObject) {
    val a = db.find("accounts", accountId)!!
    val p = a.obj("profile") ?: JsonObject(emptyMap())
    val employeeId = a.str("employee_id") ?: db.insert("employees", obj(
        "id" to db.newId("emp"), "employee_number" to request.str("employee_number"), "name_en" to nameOf(a), "name_ar" to nameOf(a),
        "gender" to p.str("gender"), "job_code" to request.str("job_code"), "role" to (request.str("role") ?: "nurse"), "department_id" to request.str("department_id"),
    )).str("id")
    db.update("accounts", accountId) { it.with("employee_id" to employeeId, "onboarded" to true, "grants" to listOf(obj("role" to (request.str("role") ?: "nurse"), "scope_id" to request.str("department_id")))) }
}

private fun Call.joinView(r: JsonObject): JsonObject {
    val a = db.find("accounts", r.str("account_id"))
    val p = a?.obj("profile") ?: JsonObject(emptyMap())
    val ward = db.find("departments", r.str("department_id"))
    val job = db.rows("jobs").firstOrNull { it.str("code") == r.str("job_code") }
    val hospital = db.find("hospitals", r.str("hospital_id"))
    val governorate = db.rows("governorates").firstOrNull { it.str("code") == hospital?.str("governorate") }
    val country = db.rows("countries").firstOrNull { it.str("code") == p.str("nationality_code") }
    return r.pick("id", "state", "submitted_at", "decided_at", "decision_reason", "employee_number", "phone_e164").with(
        "first_name" to (p.str("first_name") ?: nameOf(a)), "middle_name" to p.str("middle_name"), "last_name" to p.str("last_name"),
        "email" to a?.str("email"), "gender" to p.str("gender"), "residency" to p.str("residency"), "nationality_code" to p.str("nationality_code"),
        "nationality_name_en" to country?.str("name_en"), "nationality_name_ar" to country?.str("name_ar"), "civil_number" to p.str("civil_number"),
        // The Ministry of Health's hospitals are the government sector the app names.
        "hospital" to hospital?.pick("id", "name_en", "name_ar", "wilaya_en", "wilaya_ar")?.with(
            "hospital_type" to if (hospital.str("type") == "MOH") "GOVERNMENT" else hospital.str("type"),
            "governorate_name_en" to governorate?.str("name_en"), "governorate_name_ar" to governorate?.str("name_ar")),
        "department_name_en" to ward?.str("name_en"), "department_name_ar" to ward?.str("name_ar"),
        "job_name_en" to job?.str("name_en"), "job_name_ar" to job?.str("name_ar"),
    )
}

/** verified, waiting, preliminary, rejected or closed, from what the account holds. */
private fun Call.stateOf(a: JsonObject): String {
    val last = db.rows("verification_requests").filter { it.str("account_id") == a.str("id") }.maxByOrNull { it.str("submitted_at").orEmpty() }
    return when {
        a.bool("closed") == true -> "closed"
        a.bool("onboarded") == true -> "verified"
        last?.str("state") == "PENDING" -> "waiting"
        last?.str("state") == "REJECTED" -> "rejected"
        else -> "preliminary"
    }
}

private fun Call.anyAccount(): JsonObject = db.find("accounts", param("id")) ?: fail(404, "NOT_FOUND", say("This account was not found.", "لم يُعثر على هذا الحساب."))
private fun Call.anyReport(): JsonObject = db.find("reports", param("id")) ?: fail(404, "NOT_FOUND", say("This report was not found.", "لم يُعثر على هذا البلاغ."))

/** Why each act is refused for [a] (absent: allowed). */
private fun Call.actions(a: JsonObject, me: JsonObject): Map<String, String> = buildMap {
    val state = stateOf(a)
    val admin = db.permissions(a).any { it.str("permission") == "verification.review" }
    if (state == "closed") listOf("edit", "move", "role", "unverify", "close").forEach { put(it, "ALREADY_CLOSED") }
    if (a.str("id") == me.str("id")) listOf("move", "role", "unverify", "close").forEach { putIfAbsent(it, "SELF") }
    if (admin) listOf("move", "role", "unverify").forEach { putIfAbsent(it, "ROLE_NOT_MANAGEABLE") }
    if (state != "verified") putIfAbsent("unverify", "NOT_VERIFIED")
    if (a.str("employee_id") == null) { putIfAbsent("move", "EMPLOYEE_NOT_ACTIVE"); putIfAbsent("role", "EMPLOYEE_NOT_ACTIVE") }
    if (a.obj("profile") == null && a.str("employee_id") == null) putIfAbsent("edit", "NO_PROFILE")
}

private fun Call.accountView(a: JsonObject, me: JsonObject): JsonObject {
    val e = db.find("employees", a.str("employee_id"))
    val p = a.obj("profile") ?: JsonObject(emptyMap())
    val requests = db.rows("verification_requests").filter { it.str("account_id") == a.str("id") }
    val wardId = e?.str("department_id") ?: requests.lastOrNull()?.str("department_id")
    val ward = db.find("departments", wardId)
    val hospital = db.find("hospitals", ward?.str("hospital_id") ?: a.str("hospital_id"))
    val job = db.rows("jobs").firstOrNull { it.str("code") == (e?.str("job_code") ?: requests.lastOrNull()?.str("job_code")) }
    val names = (e?.str("name_en") ?: nameOf(a)).split(" ", limit = 2)
    return obj(
        "id" to a.str("id"), "email" to a.str("email"), "state" to stateOf(a),
        "name_en" to nameOf(a), "name_ar" to (e?.str("name_ar") ?: a.str("name_ar")),
        "first_name" to (p.str("first_name") ?: names[0]), "middle_name" to p.str("middle_name"), "last_name" to (p.str("last_name") ?: names.getOrNull(1)),
        "gender" to (p.str("gender") ?: e?.str("gender")), "residency" to p.str("residency"), "civil_number" to p.str("civil_number"),
        "employee_number" to (e?.str("employee_number") ?: p.str("employee_number")),
        "nationality" to p.str("nationality_code")?.let { c -> db.rows("countries").firstOrNull { it.str("code") == c }?.pick("code", "name_en", "name_ar") ?: obj("code" to c) },
        "phone_country" to p.str("phone_country"), "phone_e164" to p.str("phone_e164"),
        "hospital" to hospital?.pick("id", "name_en", "name_ar"), "department" to ward?.pick("id", "name_en", "name_ar"), "job" to job?.pick("code", "name_en", "name_ar"),
        "is_me" to (a.str("id") == me.str("id")), "is_platform_admin" to db.permissions(a).any { it.str("permission") == "verification.review" },
        "created_at" to a.str("created_at"),
        "verified_at" to requests.lastOrNull { it.str("state") == "APPROVED" }?.str("decided_at"),
        "actions" to actions(a, me),
        "requests" to requests.map { r ->
            val w = db.find("departments", r.str("department_id"))
            val h = db.find("hospitals", r.str("hospital_id"))
            r.pick("state", "submitted_at", "decided_at", "decision_reason").with("hospital_name_en" to h?.str("name_en"), "hospital_name_ar" to h?.str("name_ar"),
                "department_name_en" to w?.str("name_en"), "department_name_ar" to w?.str("name_ar"))
        },
    )
}

private fun Call.reportView(r: JsonObject): JsonObject {
    fun person(employee: JsonObject?, account: JsonObject?) = obj(
        "name_en" to (employee?.str("name_en") ?: account?.let { nameOf(it) }), "name_ar" to (employee?.str("name_ar") ?: account?.str("name_ar")),
        "user_account_id" to (account?.str("id") ?: db.rows("accounts").firstOrNull { it.str("employee_id") == employee?.str("id") }?.str("id")),
    )
    val reporter = db.find("accounts", r.str("reporter_account_id"))
    val subject = db.find("employees", r.str("subject_employee_id"))
    val message = db.find("messages", r.str("message_id"))
    val ward = db.find("departments", subject?.str("department_id"))
    return r.pick("id", "status", "reason_code", "note", "created_at", "decided_at", "decision_note", "target_kind").with(
        "reporter" to person(db.find("employees", reporter?.str("employee_id")), reporter),
        "subject" to person(subject, null),
        "hospital" to db.find("hospitals", ward?.str("hospital_id"))?.pick("id", "name_en", "name_ar"), "department" to ward?.pick("id", "name_en", "name_ar"),
        "excerpt" to message?.str("body")?.take(280), "message_available" to (message != null && message.bool("deleted") != true),
        "file_count" to message?.list("attachments").orEmpty().size,
    )
}

/** The reviews the summary and the list show, narrowed by the filter's query. */
private fun Call.reviews(): List<JsonObject> {
    val stars = query["stars"]?.split(',')?.mapNotNull { it.toIntOrNull() }.orEmpty()
    return db.rows("store_reviews").filter { r ->
        (query["platform"] == null || r.str("platform") == query["platform"]) &&
            (stars.isEmpty() || r.int("rating") in stars) &&
            (query["version"] == null || r.str("app_version") == query["version"]) &&
            (query["language"] == null || r.str("language") == query["language"]) &&
            (query["from"] == null || r.str("written_at").orEmpty().take(10) >= query["from"]!!) &&
            (query["to"] == null || r.str("written_at").orEmpty().take(10) <= query["to"]!!)
    }
}

/** The reviews by week (starting Monday), from the first review's week to this week; a week without reviews counts none. */
private fun Call.weeks(rows: List<JsonObject>): List<JsonObject> {
    fun weekOf(r: JsonObject) = Instant.parse(r.str("written_at")).atZone(db.zone).toLocalDate().with(DayOfWeek.MONDAY)
    val first = rows.filter { it.str("written_at") != null }.minOfOrNull(::weekOf) ?: return emptyList()
    return generateSequence(first) { it.plusWeeks(1) }.takeWhile { it <= db.today() }.map { week ->
        val ratings = rows.filter { it.str("written_at") != null && weekOf(it) == week }.mapNotNull { it.int("rating") }
        obj("week_start" to week.toString(), "count" to ratings.size, "average" to ratings.takeIf { it.isNotEmpty() }?.average())
    }.toList()
}

/** The pilot figures for the asked period and scope, counted from the requests and their decisions. */
private fun Call.pilot(): JsonObject {
    val today = db.today()
    val (from, to) = when (query["preset"]) {
        "custom" -> {
            val f = query["date_from"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            val t = query["date_to"]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            if (f == null || t == null) fail(422, "PERIOD_REQUIRED", say("Choose a period.", "اختر فترة."))
            if (t < f) fail(422, "PERIOD_REVERSED", say("The period ends before it starts.", "تنتهي الفترة قبل أن تبدأ."))
            if (t > today) fail(422, "PERIOD_IN_FUTURE", say("The period is in the future.", "الفترة في المستقبل."))
            f to t
        }
        "this_month" -> today.withDayOfMonth(1) to today
        "last_30" -> today.minusDays(29) to today
        "last_90" -> today.minusDays(89) to today
        "since_go_live" -> goLive() to today
        else -> fail(422, "PERIOD_UNKNOWN", say("Choose a period.", "اختر فترة."))
    }
    val wards = (query["department_id"]?.let { setOf(it) } ?: query["hospital_id"]?.let { h -> wardsOf(h).mapNotNull { it.str("id") }.toSet() })
    fun sent(r: JsonObject) = (r.str("submitted_at") ?: r.str("created_at")).orEmpty().take(10)
    fun inScope(r: JsonObject): Boolean {
        val ward = r.str("department_id") ?: db.find("employees", r.str("employee_id"))?.str("department_id")
        val day = sent(r)
        return (wards == null || ward in wards) && day >= from.toString() && day <= to.toString()
    }
    val leave = db.rows("leave_requests").filter(::inScope)
    val swaps = db.rows("swap_requests").filter(::inScope)
    val joins = db.rows("verification_requests").filter(::inScope)
    fun avgDays(rows: List<JsonObject>) = rows.filter { it.str("decided_at") != null }.mapNotNull { runCatching { ChronoUnit.MINUTES.between(Instant.parse(it.str("submitted_at") ?: it.str("created_at")), Instant.parse(it.str("decided_at"))) / 1440.0 }.getOrNull() }.takeIf { it.isNotEmpty() }?.average()
    // A metric's figure over the period, and month by month over each month of it (partial: the period covers only some of its days).
    val months = generateSequence(from.withDayOfMonth(1)) { it.plusMonths(1) }.takeWhile { it <= to }.map { it.toString().take(7) }.toList()
    fun metric(key: String, label: String, rows: List<JsonObject>, figure: (List<JsonObject>) -> Number?, kind: String, definition: String) = figure(rows).let { value -> obj(
        "key" to key, "label" to label, "kind" to kind, "value" to value, "reason" to (if (value == null) "no_data" else null), "definition" to definition,
        "trend" to months.map { m -> obj("month" to m, "value" to figure(rows.filter { sent(it).startsWith(m) }),
            "partial" to YearMonth.parse(m).let { from > it.atDay(1) || to < it.atEndOfMonth() }) },
    ) }
    val hospital = query["hospital_id"].orEmpty()
    val base = db.rows("pilot_baselines").filter { it.str("hospital_id") == hospital }
    return obj(
        "period" to obj("date_from" to from.toString(), "date_to" to to.toString()),
        "sections" to listOf(
            obj("label" to say("Requests", "الطلبات"), "metrics" to listOf(
                metric("leave_requests", say("Leave requests", "طلبات الإجازة"), leave, { it.size }, "count", say("Leave requests sent in the period.", "طلبات الإجازة المرسلة في الفترة.")),
                metric("leave_decision_days", say("Days to decide leave", "أيام البت في الإجازة"), leave, ::avgDays, "count", say("Average days from sending to decision.", "متوسط الأيام من الإرسال إلى القرار.")),
                metric("swaps", say("Swap requests", "طلبات التبديل"), swaps, { it.size }, "count", say("Swap requests sent in the period.", "طلبات التبديل المرسلة في الفترة.")),
            )),
            obj("label" to say("Accounts", "الحسابات"), "metrics" to listOf(
                metric("joins", say("Join requests", "طلبات الانضمام"), joins, { it.size }, "count", say("Join requests sent in the period.", "طلبات الانضمام المرسلة في الفترة.")),
            )),
        ),
        "baseline" to obj(
            "hospital_id" to hospital.ifEmpty { null },
            "entries" to BASELINES.map { (key, label, unit) ->
                val b = base.firstOrNull { it.str("key") == key }
                obj("key" to key, "label" to label, "unit" to unit, "type" to if (key == GO_LIVE) "date" else "number", "value_number" to b?.get("value_number"), "value_date" to b?.str("value_date"), "note" to b?.str("note"))
            },
            "comparisons" to base.filter { it.str("value_date") == null }.mapNotNull { b ->
                val (key, label, unit) = BASELINES.firstOrNull { it.first == b.str("key") } ?: return@mapNotNull null
                val before = (b["value_number"] as? JsonPrimitive)?.doubleOrNull
                // Swaps per month: the period's swap requests over its length in 30-day months.
                val now = when (key) { "leave_decision_days" -> avgDays(leave); "swaps_per_month" -> swaps.size * 30.0 / (ChronoUnit.DAYS.between(from, to) + 1); else -> null }
                obj("label" to label, "unit" to unit, "baseline" to before, "current" to now,
                    "change_percent" to if (before != null && now != null && before > 0) (now - before) / before * 100 else null)
            },
        ),
    )
}

/** The asked hospital's go-live date (the earliest of all, for every hospital), a baseline the admin enters. */
private fun Call.goLive(): LocalDate = db.rows("pilot_baselines")
    .filter { it.str("key") == GO_LIVE && (query["hospital_id"].isNullOrEmpty() || it.str("hospital_id") == query["hospital_id"]) }
    .mapNotNull { it.str("value_date")?.let { d -> runCatching { LocalDate.parse(d) }.getOrNull() } }.minOrNull()
    ?: fail(422, "GO_LIVE_NOT_SET", say("Set this hospital's go-live date first.", "حدد تاريخ بدء التشغيل لهذا المستشفى أولًا."))

/** The sender of an announcement, when they hold the send permission for its audience. */
private fun Call.senderFor(): JsonObject = when {
    body.str("audience").orEmpty().startsWith("PLATFORM_") -> need("notification.send_platform")
    body.str("audience") in setOf("HOSPITAL", "ROLE") -> need("notification.send_hospital")
    else -> need("notification.send_department", body.obj("audience_ref")?.str("department_id"))
}

/** The accounts an announcement reaches (never the sender). */
private fun Call.audience(sender: JsonObject): List<String> {
    val ref = body.obj("audience_ref") ?: JsonObject(emptyMap())
    val roles = ref.texts("role_codes").toSet()
    fun wardOf(a: JsonObject) = db.find("departments", db.find("employees", a.str("employee_id"))?.str("department_id"))
    return db.rows("accounts").filter { a ->
        val ward = wardOf(a)
        a.bool("closed") != true && a.str("id") != sender.str("id") && when (body.str("audience")) {
            "PLATFORM_ALL" -> true
            "PLATFORM_UNVERIFIED" -> a.bool("onboarded") != true
            "PLATFORM_HOSPITAL", "HOSPITAL" -> ward != null && ward.str("hospital_id") == (ref.str("hospital_id") ?: ward.str("hospital_id"))
            "PLATFORM_DEPARTMENT", "DEPARTMENT" -> ward?.str("id") == ref.str("department_id")
            "PLATFORM_ROLE", "ROLE" -> db.find("employees", a.str("employee_id"))?.str("job_code") in roles && (ref.str("hospital_id") == null || ward?.str("hospital_id") == ref.str("hospital_id"))
            "SELECTED_EMPLOYEES" -> a.str("employee_id") in ref.texts("employee_ids")
            else -> fail(422, "VALIDATION_FAILED", say("Choose who receives it.", "اختر من يستلمها."), mapOf("audience" to "unknown"))
        }
    }.mapNotNull { it.str("id") }
}
