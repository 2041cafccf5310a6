/*
 * Onboarding for the server stand-in: a new account saves its profile, then its workplace (a
 * hospital of the registry), then files a verification request for a job and a department. The
 * stage `/auth/me` reports follows from what is stored: PROFILE, WORKPLACE, JOB, then WAITING
 * while the request is pending, REJECTED or VERIFIED once it is decided. The block is left out of
 * `/auth/me` once the account is `onboarded`. Refusals carry the codes and field names the app
 * maps to its form (VALIDATION_FAILED, CIVIL_NUMBER_TAKEN, EMPLOYEE_NUMBER_REQUIRED,
 * VERIFICATION_PENDING, PROFILE_REQUIRED, WORKPLACE_REQUIRED).
 */
package net.zalledor.stubs.server

import kotlinx.serialization.json.JsonObject

private val NAME = Regex("^[A-Za-z][A-Za-z .'\\-]*$")
private val CIVIL = Regex("^[0-9]{6,10}$")
private val PHONE = Regex("^[0-9]{6,12}$")

fun Router.onboarding() {
    put("/accounts/me/profile") {
        val account = account()
        val errors = LinkedHashMap<String, String>()
        listOf("first_name", "last_name").forEach { if (!NAME.matches(body.str(it)?.trim().orEmpty())) errors[it] = "english_letters" }
        body.str("middle_name")?.trim()?.takeIf { it.isNotEmpty() && !NAME.matches(it) }?.let { errors["middle_name"] = "english_letters" }
        if (body.str("gender").isNullOrBlank()) errors["gender"] = "required"
        val residency = body.str("residency")
        val nationality = when (residency) {
            "OMANI" -> "OM"
            "RESIDENT" -> body.str("nationality_code")?.takeIf { country(it) != null }
                .also { if (it == null) errors["nationality_code"] = "required" }
            else -> null.also { errors["residency"] = "required" }
        }
        val civil = body.str("civil_number")?.trim().orEmpty()
        if (!CIVIL.matches(civil)) errors["civil_number"] = "invalid"
        val phone = phoneOf(errors)
        if (body.str("employee_number").isNullOrBlank() && errors.isEmpty()) {
            fail(422, "EMPLOYEE_NUMBER_REQUIRED", say("Enter your employee number.", "أدخل رقمك الوظيفي."), mapOf("employee_number" to "required"))
        }
        if (errors.isNotEmpty()) fail(422, "VALIDATION_FAILED", say("Some fields need a change.", "بعض الحقول تحتاج إلى تعديل."), errors)
        val taken = db.rows("accounts").any { it.str("id") != account.str("id") && it.obj("profile")?.str("civil_number") == civil }
        if (taken) fail(409, "CIVIL_NUMBER_TAKEN", say("This civil number is already registered.", "الرقم المدني هذا مسجل مسبقًا."), mapOf("civil_number" to "taken"))
        val profile = obj(
            "gender" to body.str("gender"),
            "first_name" to body.str("first_name")!!.trim(),
            "middle_name" to body.str("middle_name")?.trim().orEmpty(),
            "last_name" to body.str("last_name")!!.trim(),
            "residency" to residency,
            "nationality_code" to nationality,
            "civil_number" to civil,
            "employee_number" to body.str("employee_number")!!.trim(),
            "phone_country" to phone?.first,
            "phone_e164" to phone?.second,
        )
        val name = listOf(profile.str("first_name"), profile.str("last_name")).joinToString(" ")
        db.update("accounts", account.str("id")!!) { it.with("profile" to profile, "name_en" to name) }
        ok(profileView(profile))
    }

    put("/accounts/me/workplace") {
        val account = account()
        if (account.obj("profile") == null) fail(409, "PROFILE_REQUIRED", say("Save your profile first.", "احفظ ملفك الشخصي أولًا."))
        if (pending(account) != null) fail(409, "VERIFICATION_PENDING", say("Your request is being reviewed.", "طلبك قيد المراجعة."))
        val hospital = db.find("hospitals", required("hospital_id"))
            ?: fail(422, "VALIDATION_FAILED", say("Choose a hospital from the list.", "اختر مستشفى من القائمة."), mapOf("hospital_id" to "unknown"))
        if (db.rows("hospital_types").none { it.str("code") == hospital.str("type") && it.bool("available") == true }) {
            fail(422, "HOSPITAL_NOT_AVAILABLE", say("This hospital is not served yet.", "هذا المستشفى غير مشمول بعد."), mapOf("hospital_id" to "not_available"))
        }
        db.update("accounts", account.str("id")!!) { it.with("hospital_id" to hospital.str("id")) }
        ok(obj("hospital" to hospital.pick("id", "name_en", "name_ar")))
    }

    post("/accounts/me/verification-requests") {
        val account = account()
        val hospitalId = account.str("hospital_id") ?: fail(409, "WORKPLACE_REQUIRED", say("Choose your workplace first.", "اختر مكان عملك أولًا."))
        if (pending(account) != null) fail(409, "VERIFICATION_PENDING", say("Your request is being reviewed.", "طلبك قيد المراجعة."))
        val errors = LinkedHashMap<String, String>()
        val job = db.rows("jobs").firstOrNull { it.str("code") == body.str("job_code") && it.bool("active") == true }
        if (job == null) errors["job_code"] = "unknown"
        val department = db.find("departments", body.str("department_id"))?.takeIf { it.str("hospital_id") == hospitalId && it.bool("active") == true }
        if (department == null) errors["department_id"] = "unknown"
        val profile = account.obj("profile") ?: JsonObject(emptyMap())
        val employee = profile.str("employee_number")?.ifEmpty { null } ?: body.str("employee_number")?.trim()?.ifEmpty { null }
        if (employee == null) errors["employee_number"] = "required"
        val phone = phoneOf(errors)
        if (phone == null && "phone_national" !in errors) errors["phone_national"] = "required"
        if (errors.isNotEmpty()) fail(422, "VALIDATION_FAILED", say("Some fields need a change.", "بعض الحقول تحتاج إلى تعديل."), errors)
        val request = db.insert("verification_requests", obj(
            "id" to db.newId("vr"),
            "account_id" to account.str("id"),
            "hospital_id" to hospitalId,
            "department_id" to department!!.str("id"),
            "job_code" to job!!.str("code"),
            "employee_number" to employee,
            "phone_e164" to phone!!.second,
            "state" to "PENDING",
            "submitted_at" to db.now().toString(),
        ))
        db.update("accounts", account.str("id")!!) {
            it.with("profile" to profile.with("employee_number" to employee, "phone_country" to phone.first, "phone_e164" to phone.second))
        }
        notify(account.str("id")!!, "account", "VerificationSubmitted",
            "Request received" to "تم استلام طلبك",
            "Your hospital will review your request to join." to "ستراجع المستشفى طلب انضمامك.",
            "/onboarding/status")
        ok(requestView(request), 201)
    }
}

/** The onboarding block of `/auth/me`; its stage follows from what the account has saved. */
fun Call.onboardingBlock(account: JsonObject): JsonObject {
    val profile = account.obj("profile")
    val hospital = db.find("hospitals", account.str("hospital_id"))
    val request = db.rows("verification_requests").lastOrNull { it.str("account_id") == account.str("id") }
    val stage = when {
        profile == null -> "PROFILE"
        hospital == null -> "WORKPLACE"
        request == null -> "JOB"
        request.str("state") == "PENDING" -> "WAITING"
        request.str("state") == "REJECTED" -> "REJECTED"
        else -> "VERIFIED"
    }
    return obj(
        "stage" to stage,
        "profile" to profile?.let(::profileView),
        "hospital" to hospital?.pick("id", "name_en", "name_ar"),
        "request" to request?.let { requestView(it) },
    )
}

private fun profileView(p: JsonObject) =
    p.pick("gender", "first_name", "middle_name", "last_name", "residency", "nationality_code", "employee_number", "phone_country", "phone_e164")

private fun Call.requestView(r: JsonObject): JsonObject {
    val job = db.rows("jobs").firstOrNull { it.str("code") == r.str("job_code") }
    val department = db.find("departments", r.str("department_id"))
    return r.pick("id", "state", "job_code", "department_id", "hospital_id", "submitted_at", "decided_at", "decision_reason").with(
        "job_name_en" to job?.str("name_en"),
        "job_name_ar" to job?.str("name_ar"),
        "department_name_en" to department?.str("name_en"),
        "department_name_ar" to department?.str("name_ar"),
    )
}

private fun Call.pending(account: JsonObject): JsonObject? =
    db.rows("verification_requests").firstOrNull { it.str("account_id") == account.str("id") && it.str("state") == "PENDING" }

private fun Call.country(code: String): JsonObject? = db.rows("countries").firstOrNull { it.str("code") == code }

/**
 * The body's phone as (country, E.164 number), null when none was sent; a bad one adds
 * `phone_national` to [errors].
 */
private fun Call.phoneOf(errors: MutableMap<String, String>): Pair<String, String>? {
    val national = body.str("phone_national")?.trim()?.ifEmpty { null } ?: return null
    val country = body.str("phone_country")?.let { country(it) }
    val digits = national.filter { it.isDigit() }.trimStart('0')
    if (country == null || !PHONE.matches(digits)) {
        errors["phone_national"] = "invalid"
        return null
    }
    return country.str("code")!! to country.str("dial_code") + digits
}
