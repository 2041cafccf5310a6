/*
 * Profile and settings for the server stand-in. The signed-in person's employee record
 * (/employees/me with its credentials and skills, the language preference, what closing the
 * account would touch, and the closure itself); the account's settings (phone, photo, linked
 * sign-in providers, the email change confirmed by a code "mailed" to the new address, the
 * signed-in devices, privacy; notification preferences are Notifications.kt's); data exports
 * (built at once, as a zip of what the stand-in holds about the person, kept seven days, three a
 * day); and support tickets with their replies, close and reopen (admins list and answer every
 * ticket under /admin/support; screenshots go through Files.kt). Seed rows: seed-profile.json.
 *
 * Refusals carry the codes the app maps: PHONE_INVALID, NO_GOOGLE_PICTURE, GOOGLE_NOT_LINKED,
 * PROVIDER_ALREADY_LINKED, PROVIDER_TOKEN_INVALID, EMAIL_IN_USE, SAME_EMAIL, OTP_INVALID,
 * OTP_EXPIRED, NO_EMAIL_CHANGE, QUIET_HOURS_INVALID, TYPE_NOT_SILENCEABLE, EXPORT_IN_PROGRESS,
 * EXPORT_NOT_READY, export limit (429 with Retry-After), CONFIRMATION_MISMATCH, SOLE_APPROVER,
 * TICKET_CLOSED, TICKET_NOT_CLOSED, SUPPORT_EMPTY_MESSAGE, SUPPORT_FILE_INVALID, support limit
 * (429), FILE_TOO_LARGE.
 */
package net.zalledor.stubs.server

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

private val random = SecureRandom()
private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
private val PHONE = Regex("^[0-9]{6,12}$")
private val CLOCK = Regex("^([01][0-9]|2[0-3]):[0-5][0-9]$")
private val EXPORT_LIFE: Duration = Duration.ofDays(7)
private val CATEGORIES = setOf("TECHNICAL", "ACCOUNT", "ROSTER_LEAVE", "SUGGESTION", "COMPLAINT", "OTHER")
/** The requests that closing an account withdraws: their tables and the states still open. */
private val REQUEST_TABLES = listOf("leave_requests", "swap_requests")
private val OPEN_STATES = setOf("PENDING", "SUBMITTED", "RETURNED", "ACCEPTED")

fun Router.profile() {
    // ——— the employee record ———

    get("/employees/me") { ok(employeeView(account())) }

    patch("/employees/me/preferences") {
        val account = account()
        val locale = required("locale")
        if (locale !in setOf("ar", "en")) fail(422, "VALIDATION_FAILED", say("Choose Arabic or English.", "اختر العربية أو الإنجليزية."), mapOf("locale" to "unknown"))
        db.update("accounts", account.str("id")!!) { it.with("locale" to locale) }
        ok(obj("locale" to locale))
    }

    get("/employees/me/closure") {
        val account = account()
        val employee = account.str("employee_id")
        val today = db.today().toString()
        ok(obj(
            "future_shifts" to db.rows("assignments").count { it.str("employee_id") == employee && it.str("date").orEmpty() >= today },
            "open_requests" to REQUEST_TABLES.sumOf { t -> db.rows(t).count { it.str("employee_id") == employee && it.str("state") in OPEN_STATES } },
            "sole_approver" to soleApprover(account),
        ))
    }

    post("/employees/me/closure") {
        val account = account()
        val word = body.str("confirm")
        if (word != "CLOSE" && word != "إغلاق") fail(422, "CONFIRMATION_MISMATCH", say("Type CLOSE to confirm.", "اكتب إغلاق للتأكيد."))
        if (soleApprover(account)) {
            fail(409, "SOLE_APPROVER", say("You're the only approver for your ward. Ask your manager to name another approver first.",
                "أنت المعتمد الوحيد لقسمك. اطلب من مديرك تعيين معتمد آخر أولًا."))
        }
        val id = account.str("id")!!
        db.update("accounts", id) { it.with("grants" to emptyList<Any>(), "closed_at" to db.now().toString()) }
        // The other devices are signed out now; this one signs itself out after the answer.
        val current = signedIn().id
        db.auth.sessions.values.filter { it.accountId == id && it.id != current }.map { it.id }.forEach { endSession(it) }
        db.rows("device_sessions").removeAll { it.str("account_id") == id }
        noContent()
    }

    // ——— account settings ———

    get("/accounts/me/settings") { ok(settingsView(account())) }

    put("/accounts/me/phone") {
        val account = account()
        val country = body.str("country")?.trim()?.ifEmpty { null }
        val number = body.str("number")?.trim()?.ifEmpty { null }
        val dial = db.rows("countries").firstOrNull { it.str("code") == country }?.str("dial_code")
        if (number != null && dial == null) fail(422, "PHONE_INVALID", say("Choose the phone number's country.", "اختر دولة رقم الهاتف."))
        if (number != null && !PHONE.matches(number)) fail(422, "PHONE_INVALID", say("Enter a valid phone number.", "أدخل رقم هاتف صحيحًا."))
        val phone = arrayOf("phone_country" to country, "phone_national" to number, "phone_e164" to number?.let { dial + it })
        val saved = db.update("accounts", account.str("id")!!) { it.with(*phone) }
        // The ward reads the number from the employee record.
        account.str("employee_id")?.let { e -> if (db.find("employees", e) != null) db.update("employees", e) { it.with(*phone) } }
        ok(saved.pick("phone_country", "phone_national", "phone_e164"))
    }

    put("/accounts/me/photo") {
        val account = account()
        val part = parts()["file"] ?: fail(422, "VALIDATION_FAILED", say("Choose a photo.", "اختر صورة."), mapOf("file" to "required"))
        if (part.type !in setOf("image/jpeg", "image/png", "image/webp")) fail(422, "UNSUPPORTED_FILE_TYPE", say("Choose a JPEG or PNG picture.", "اختر صورة JPEG أو PNG."))
        val file = storeFile(account, part, "PHOTO")
        val saved = db.update("accounts", account.str("id")!!) { it.with("photo_file" to file.str("id")) }
        ok(obj("photo_url" to photoUrl(saved)))
    }

    // No picture can be fetched from Google here: a linked Google account has none to give.
    post("/accounts/me/photo/google") {
        val account = account()
        if (identities(account).none { it.str("provider") == "GOOGLE" }) {
            fail(409, "GOOGLE_NOT_LINKED", say("Link your Google account first.", "اربط حساب Google أولًا."))
        }
        fail(409, "NO_GOOGLE_PICTURE", say("Your Google account has no profile photo.", "لا توجد صورة في حساب Google."))
    }

    delete("/accounts/me/photo") {
        val account = account()
        db.update("accounts", account.str("id")!!) { it.with("photo_file" to null) }
        noContent()
    }

    // Like the sign-in stand-in, no provider token can be checked here, so a link is refused.
    post("/accounts/me/identities/{provider}") {
        val account = account()
        val provider = provider()
        if (identities(account).any { it.str("provider") == provider.uppercase() }) {
            fail(409, "PROVIDER_ALREADY_LINKED", say("A ${provider.cap()} account is already linked.", "حساب ${provider.cap()} مرتبط مسبقًا."))
        }
        if (body.str("id_token").isNullOrBlank() && body.str("identity_token").isNullOrBlank()) {
            fail(422, "VALIDATION_FAILED", "id_token is required.", mapOf("id_token" to "required"))
        }
        fail(422, "PROVIDER_TOKEN_INVALID", say("The ${provider.cap()} sign-in could not be verified.", "تعذّر التحقق من تسجيل الدخول عبر ${provider.cap()}."))
    }

    delete("/accounts/me/identities/{provider}") {
        val account = account()
        val provider = provider().uppercase()
        val removed = db.rows("identities").removeAll { it.str("account_id") == account.str("id") && it.str("provider") == provider }
        if (!removed) fail(404, "NOT_FOUND", say("This sign-in is not linked.", "طريقة الدخول هذه غير مرتبطة."))
        noContent()
    }

    post("/accounts/me/email-change") {
        val account = account()
        val email = required("new_email").lowercase()
        if (!EMAIL.matches(email)) fail(422, "INVALID_EMAIL", say("Enter a valid email address.", "أدخل بريدًا إلكترونيًا صحيحًا."), mapOf("new_email" to "invalid"))
        if (email.equals(account.str("email"), true)) fail(422, "SAME_EMAIL", say("That's already your sign-in email.", "هذا بريدك الحالي."))
        if (db.rows("accounts").any { it.str("email").equals(email, true) }) fail(409, "EMAIL_IN_USE", say("This email is already in use.", "هذا البريد مستخدم."))
        val code = (random.nextInt(900_000) + 100_000).toString()
        val expires = db.now() + Duration.ofMinutes(10)
        db.update("accounts", account.str("id")!!) {
            it.with("email_change" to obj("new_email" to email, "code" to code, "expires_at" to expires.toString(), "tries_left" to 5))
        }
        // The six-digit code (100000 to 999999) is only printed to the server console here, not
        // mailed to the new address, so whoever is testing reads it from the log before calling
        // the verify route.
        println("[mail] email-change code for $email: $code")
        ok(obj("new_email" to email, "expires_at" to expires.toString()), 202)
    }

    post("/accounts/me/email-change/verify") {
        val account = account()
        val id = account.str("id")!!
        val change = account.obj("email_change") ?: fail(409, "NO_EMAIL_CHANGE", say("No email change is waiting.", "لا يوجد تغيير بريد قيد الانتظار."))
        if (db.now() >= Instant.parse(change.str("expires_at"))) {
            db.update("accounts", id) { it.with("email_change" to null) }
            fail(400, "OTP_EXPIRED", say("This code has expired. Ask for a new one.", "انتهت صلاحية هذا الرمز. اطلب رمزًا جديدًا."))
        }
        if (required("code") != change.str("code")) {
            val left = (change.int("tries_left") ?: 1) - 1
            db.update("accounts", id) { it.with("email_change" to if (left <= 0) null else change.with("tries_left" to left)) }
            fail(400, "OTP_INVALID", say("That code is not right.", "هذا الرمز غير صحيح."), details = obj("attempts_left" to left))
        }
        val email = change.str("new_email")!!
        if (db.rows("accounts").any { it.str("id") != id && it.str("email").equals(email, true) }) {
            fail(409, "EMAIL_IN_USE", say("This email is already in use.", "هذا البريد مستخدم."))
        }
        db.update("accounts", id) { it.with("email" to email, "email_change" to null) }
        // The notice to the old address is likewise only printed to the console, not sent.
        println("[mail] to ${account.str("email")}: your sign-in email was changed to $email")
        ok(obj("email" to email))
    }

    delete("/accounts/me/email-change") {
        val account = account()
        db.update("accounts", account.str("id")!!) { it.with("email_change" to null) }
        noContent()
    }

    // Live sign-ins of the account, then the seeded sign-ins of its other devices.
    get("/accounts/me/sessions") {
        val me = signedIn()
        val live = db.auth.sessions.values.filter { it.accountId == me.accountId }.map { s ->
            val current = s.id == me.id
            obj(
                "id" to s.id,
                "device_label" to if (current) headers["x-device-model"] else null,
                "device_os" to if (current) headers["x-os-version"] else null,
                "app_version" to if (current) headers["x-app-version"] else null,
                "last_seen_at" to if (current) db.now().toString() else null,
                "current" to current,
            )
        }
        val others = db.rows("device_sessions").filter { it.str("account_id") == me.accountId }
            .map { it.pick("id", "device_label", "device_os", "app_version", "last_seen_at").with("current" to false) }
        ok(live + others)
    }

    post("/accounts/me/sessions/{id}/revoke") {
        val me = signedIn()
        val id = param("id")
        when {
            db.auth.sessions[id]?.accountId == me.accountId -> endSession(id)
            db.rows("device_sessions").removeAll { it.str("id") == id && it.str("account_id") == me.accountId } -> Unit
            else -> fail(404, "NOT_FOUND", say("No such device.", "لا يوجد جهاز بهذا المعرف."))
        }
        noContent()
    }

    post("/accounts/me/sessions/revoke-others") {
        val me = signedIn()
        db.auth.sessions.values.filter { it.accountId == me.accountId && it.id != me.id }.map { it.id }.forEach { endSession(it) }
        db.rows("device_sessions").removeAll { it.str("account_id") == me.accountId }
        noContent()
    }

    get("/accounts/me/privacy") { ok(privacyView(account())) }

    put("/accounts/me/privacy") {
        val account = account()
        val before = privacyView(account)
        val next = obj(
            "show_online" to (body.bool("show_online") ?: before.bool("show_online")),
            "show_last_seen" to (body.bool("show_last_seen") ?: before.bool("show_last_seen")),
        )
        db.update("accounts", account.str("id")!!) { it.with("privacy" to next) }
        ok(next)
    }

    // ——— data exports ———

    get("/accounts/me/exports") {
        val account = account()
        ok(db.rows("data_exports").filter { it.str("account_id") == account.str("id") }
            .sortedByDescending { it.str("requested_at") }.map { exportView(it) })
    }

    post("/accounts/me/exports") {
        val account = account()
        val mine = db.rows("data_exports").filter { it.str("account_id") == account.str("id") }
        if (mine.any { it.str("state") in setOf("QUEUED", "BUILDING") }) {
            fail(409, "EXPORT_IN_PROGRESS", say("A copy is being prepared.", "يجري تجهيز نسخة."))
        }
        val now = db.now()
        val recent = mine.filter { it.str("state") != "FAILED" }.map { Instant.parse(it.str("requested_at")) }
            .filter { it > now - Duration.ofDays(1) }.sorted()
        if (recent.size >= 3) {
            val wait = Duration.between(now, recent[recent.size - 3] + Duration.ofDays(1)).seconds.coerceAtLeast(1)
            fail(429, "EXPORT_LIMIT", say("You can request three copies a day.", "يمكنك طلب ثلاث نسخ في اليوم."), headers = mapOf("Retry-After" to wait.toString()))
        }
        // The export is stored as READY with its zip already built in this same request, so this
        // stub never writes the QUEUED or BUILDING states that the in-progress check above looks
        // for.
        val row = db.insert("data_exports", obj(
            "id" to db.newId("exp"),
            "account_id" to account.str("id"),
            "state" to "READY",
            "requested_at" to now.toString(),
            "expires_at" to (now + EXPORT_LIFE).toString(),
            "zip" to Base64.getEncoder().encodeToString(exportZip(account)),
        ))
        notify(account.str("id")!!, "account", "DataExportReady",
            "Your data is ready" to "بياناتك جاهزة",
            "Download your copy within 7 days." to "نزّل نسختك خلال 7 أيام.",
            "/profile/export")
        ok(exportView(row), 202)
    }

    get("/accounts/me/exports/{id}/download-url") {
        val row = readyExport()
        ok(obj("url" to "${Server.PREFIX}/accounts/me/exports/${row.str("id")}/file", "expires_in" to 300))
    }

    get("/accounts/me/exports/{id}/file") {
        val row = readyExport()
        Reply(200, null, mapOf("Content-Type" to "application/zip", "Content-Disposition" to "attachment; filename=\"zalledor-my-data.zip\""),
            Base64.getDecoder().decode(row.str("zip")))
    }

    // ——— support ———

    get("/support/tickets") {
        val account = account()
        paged(tickets(query["state"]).filter { it.str("account_id") == account.str("id") }.map { ticketView(it, false) })
    }

    get("/support/tickets/{id}") { ok(ticketView(ownTicket(), true)) }

    post("/support/tickets") {
        val account = account()
        val category = body.str("category")
        if (category !in CATEGORIES) fail(422, "VALIDATION_FAILED", say("Choose a topic.", "اختر موضوعًا."), mapOf("category" to "unknown"))
        val subject = required("subject")
        val since = db.now() - Duration.ofHours(1)
        if (db.rows("support_tickets").count { it.str("account_id") == account.str("id") && Instant.parse(it.str("created_at")) > since } >= 5) {
            fail(429, "SUPPORT_LIMIT", say("Too many requests. Try again later.", "طلبات كثيرة. حاول لاحقًا."), headers = mapOf("Retry-After" to "3600"))
        }
        val files = supportFiles(account)
        val now = db.now().toString()
        val ticket = db.insert("support_tickets", obj(
            "id" to db.newId("tkt"), "account_id" to account.str("id"), "category" to category, "subject" to subject,
            "state" to "OPEN", "created_at" to now, "updated_at" to now,
        ))
        addReply(ticket, account, false, files)
        admins().forEach { a ->
            notify(a.str("id")!!, "account", "SupportTicketOpened", "New support request" to "طلب دعم جديد", subject to subject, "/admin/support")
        }
        ok(ticketView(ticket, true), 201)
    }

    post("/support/tickets/{id}/replies") {
        val account = account()
        val ticket = ownTicket()
        if (ticket.str("state") == "CLOSED") fail(409, "TICKET_CLOSED", say("This request is closed.", "هذا الطلب مغلق."))
        addReply(ticket, account, false, supportFiles(account))
        val saved = db.update("support_tickets", ticket.str("id")!!) { it.with("state" to "OPEN", "updated_at" to db.now().toString()) }
        admins().forEach { a ->
            notify(a.str("id")!!, "account", "SupportTicketReplied", "New reply to a support request" to "رد جديد على طلب دعم",
                ticket.str("subject").orEmpty() to ticket.str("subject").orEmpty(), "/admin/support")
        }
        ok(ticketView(saved, true))
    }

    post("/support/tickets/{id}/{verb}") { ok(ticketView(act(ownTicket(), param("verb")), true)) }

    get("/admin/support/tickets") {
        need("verification.review")
        paged(tickets(query["state"]).map { ticketView(it, false) })
    }

    get("/admin/support/tickets/{id}") {
        need("verification.review")
        ok(ticketView(anyTicket(), true))
    }

    post("/admin/support/tickets/{id}/replies") {
        val admin = need("verification.review")
        val ticket = anyTicket()
        if (ticket.str("state") == "CLOSED") fail(409, "TICKET_CLOSED", say("This request is closed.", "هذا الطلب مغلق."))
        addReply(ticket, admin, true, supportFiles(admin))
        val saved = db.update("support_tickets", ticket.str("id")!!) { it.with("state" to "ANSWERED", "updated_at" to db.now().toString()) }
        notify(ticket.str("account_id")!!, "account", "SupportTicketAnswered", "Support replied" to "رد فريق الدعم",
            ticket.str("subject").orEmpty() to ticket.str("subject").orEmpty(), "/support/tickets/${ticket.str("id")}")
        audit(admin, "Answered a support request" to "رد على طلب دعم", ticket.str("account_id"), ticketView(ticket, false).obj("department")?.str("id"), ticket.str("subject"))
        ok(ticketView(saved, true))
    }

    post("/admin/support/tickets/{id}/{verb}") {
        val admin = need("verification.review")
        val ticket = act(anyTicket(), param("verb"))
        audit(admin, "Support request: ${param("verb")}" to "طلب دعم: ${param("verb")}", ticket.str("account_id"), ticketView(ticket, false).obj("department")?.str("id"), ticket.str("subject"))
        ok(ticketView(ticket, true))
    }

}

private fun String.cap() = replaceFirstChar { it.uppercase() }

private fun Call.provider(): String =
    param("provider").takeIf { it in setOf("google", "apple") } ?: fail(404, "NOT_FOUND", "Unknown sign-in provider ${param("provider")}")

private fun Call.identities(account: JsonObject) = db.rows("identities").filter { it.str("account_id") == account.str("id") }

/** Whether the account alone approves leave in one of its wards (a ward-scoped approver with no other). */
private fun Call.soleApprover(account: JsonObject): Boolean {
    fun wards(a: JsonObject) = db.permissions(a).filter { it.str("permission") == "leave.approve" && it.str("scope_type") == "department" }
        .mapNotNull { it.str("scope_id") }.toSet()
    val mine = wards(account)
    return mine.any { ward -> db.rows("accounts").none { it.str("id") != account.str("id") && ward in wards(it) } }
}

private fun Call.employeeView(account: JsonObject): JsonObject {
    val e = db.find("employees", account.str("employee_id"))
        ?: fail(404, "NOT_FOUND", say("No employee record is linked to this account.", "لا يوجد سجل موظف مرتبط بهذا الحساب."))
    val department = db.find("departments", e.str("department_id"))
    val job = db.rows("jobs").firstOrNull { it.str("code") == e.str("job_code") }
    val today = db.today()
    return obj(
        "id" to e.str("id"),
        "display_name_en" to e.str("name_en"), "display_name_ar" to e.str("name_ar"),
        "role_en" to job?.str("name_en"), "role_ar" to job?.str("name_ar"),
        "department_en" to department?.str("name_en"), "department_ar" to department?.str("name_ar"),
        "photo_url" to photoUrl(account),
        "gender" to e.str("gender"),
        "employee_number" to e.str("employee_number"),
        "employment_status" to (e.str("employment_status") ?: "ACTIVE"),
        "certifications" to db.rows("certifications").filter { it.str("employee_id") == e.str("id") }.map { c ->
            val expires = c.int("expires_in_days")?.let { today.plusDays(it.toLong()) }
            c.pick("code", "name_en", "name_ar", "status").with(
                "expires_at" to expires?.toString(),
                "days_until_expiry" to expires?.let { ChronoUnit.DAYS.between(today, it) },
            )
        },
        "skills" to db.rows("skills").filter { it.str("employee_id") == e.str("id") }.map { it.pick("code", "name_en", "name_ar") },
    )
}

private fun Call.settingsView(account: JsonObject): JsonObject = obj(
    "email" to account.str("email"),
    "gender" to (db.find("employees", account.str("employee_id"))?.str("gender") ?: account.obj("profile")?.str("gender")),
    "has_profile" to (account.str("employee_id") != null || account.obj("profile") != null),
    "phone_country" to account.str("phone_country"),
    "phone_national" to account.str("phone_national"),
    "photo_url" to photoUrl(account),
    "identities" to identities(account).map { it.pick("provider", "linked_at") },
    "pending_email" to account.obj("email_change")?.pick("new_email", "expires_at"),
)

private fun privacyView(account: JsonObject): JsonObject {
    val p = account.obj("privacy")
    return obj("show_online" to (p?.bool("show_online") ?: true), "show_last_seen" to (p?.bool("show_last_seen") ?: true))
}

/** The catalog's types by family, each on unless the account turned it off. */

/** An export as listed: a ready copy past its time reads as expired. */
private fun Call.exportView(row: JsonObject): JsonObject {
    val expired = row.str("state") == "READY" && row.str("expires_at")?.let { db.now() >= Instant.parse(it) } == true
    val state = if (expired) "EXPIRED" else row.str("state")
    return row.pick("id", "requested_at", "expires_at").with("state" to state, "downloadable" to (state == "READY"))
}

private fun Call.readyExport(): JsonObject {
    val account = account()
    val row = db.find("data_exports", param("id"))?.takeIf { it.str("account_id") == account.str("id") }
        ?: fail(404, "NOT_FOUND", say("No such export.", "لا يوجد تصدير بهذا المعرف."))
    if (exportView(row).bool("downloadable") != true) fail(409, "EXPORT_NOT_READY", say("This copy can't be downloaded.", "لا يمكن تنزيل هذه النسخة."))
    return row
}

/** A zip with one JSON file of what the stand-in holds about the account. */
private fun Call.exportZip(account: JsonObject): ByteArray {
    val id = account.str("id")
    val employee = account.str("employee_id")
    val data = obj(
        "account" to account.pick("id", "email", "phone_country", "phone_national", "locale", "privacy", "notification_prefs"),
        "employee" to db.find("employees", employee),
        "assignments" to db.rows("assignments").filter { it.str("employee_id") == employee },
        "notifications" to db.rows("notifications").filter { it.str("account_id") == id },
        "support_tickets" to db.rows("support_tickets").filter { it.str("account_id") == id },
    )
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry("my-data.json"))
        zip.write(data.toString().encodeToByteArray())
        zip.closeEntry()
    }
    return out.toByteArray()
}

private fun Call.tickets(state: String?) = db.rows("support_tickets")
    .filter { state.isNullOrEmpty() || it.str("state") == state }
    .sortedByDescending { it.str("updated_at") }

private fun Call.anyTicket(): JsonObject =
    db.find("support_tickets", param("id")) ?: fail(404, "NOT_FOUND", say("No such request.", "لا يوجد طلب بهذا المعرف."))

private fun Call.ownTicket(): JsonObject {
    val account = account()
    return anyTicket().takeIf { it.str("account_id") == account.str("id") } ?: fail(404, "NOT_FOUND", say("No such request.", "لا يوجد طلب بهذا المعرف."))
}

/** The body and file ids of a ticket message; an empty one is refused. */
private fun Call.supportFiles(account: JsonObject): List<String> {
    val ids = body.texts("file_ids")
    ids.forEach { f ->
        val file = db.find("files", f)
        if (file == null || file.str("account_id") != account.str("id") || file.str("classification") != "SUPPORT") {
            fail(422, "SUPPORT_FILE_INVALID", say("A screenshot could not be used.", "تعذّر استخدام لقطة شاشة."))
        }
    }
    if (body.str("body").isNullOrBlank() && ids.isEmpty()) fail(422, "SUPPORT_EMPTY_MESSAGE", say("Write a message or add a screenshot.", "اكتب رسالة أو أضف لقطة شاشة."))
    return ids
}

private fun Call.addReply(ticket: JsonObject, author: JsonObject, fromSupport: Boolean, files: List<String>) {
    db.insert("support_replies", obj(
        "id" to db.newId("rpl"), "ticket_id" to ticket.str("id"), "author_id" to author.str("id"), "from_support" to fromSupport,
        "body" to body.str("body")?.trim().orEmpty(), "files" to files, "created_at" to db.now().toString(),
    ))
}

private fun Call.act(ticket: JsonObject, verb: String): JsonObject {
    val closed = ticket.str("state") == "CLOSED"
    val state = when (verb) {
        "close" -> if (closed) fail(409, "TICKET_CLOSED", say("This request is closed.", "هذا الطلب مغلق.")) else "CLOSED"
        "reopen" -> if (!closed) fail(409, "TICKET_NOT_CLOSED", say("This request is still open.", "هذا الطلب ما زال مفتوحًا.")) else "OPEN"
        else -> fail(404, "NOT_FOUND", "No such endpoint: $verb")
    }
    return db.update("support_tickets", ticket.str("id")!!) { it.with("state" to state, "updated_at" to db.now().toString()) }
}

private fun Call.admins() = db.rows("accounts").filter { a -> db.permissions(a).any { it.str("permission") == "verification.review" } }

/** A ticket as the app reads it; [thread] adds the replies. */
private fun Call.ticketView(t: JsonObject, thread: Boolean): JsonObject {
    val opener = db.find("accounts", t.str("account_id"))
    val employee = db.find("employees", opener?.str("employee_id"))
    val department = db.find("departments", employee?.str("department_id"))
    val hospital = db.find("hospitals", department?.str("hospital_id"))
    return t.pick("id", "state", "subject", "category", "created_at", "updated_at").with(
        "opener" to opener?.let { obj("name_en" to (employee?.str("name_en") ?: it.str("name_en")), "name_ar" to (employee?.str("name_ar") ?: it.str("name_ar")), "email" to it.str("email")) },
        "hospital" to hospital?.pick("id", "name_en", "name_ar"),
        "department" to department?.pick("id", "name_en", "name_ar"),
        "replies" to if (!thread) null else db.rows("support_replies").filter { it.str("ticket_id") == t.str("id") }.sortedBy { it.str("created_at") }
            .map { r -> r.pick("id", "from_support", "body", "created_at").with("files" to r.texts("files").map { obj("file_id" to it) }) },
    )
}



private fun Call.photoUrl(account: JsonObject): String? = db.find("files", account.str("photo_file"))?.let(::contentUrl)

