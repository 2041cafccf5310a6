/*
 * Runs the onboarding flow (profile, workplace, then a job verification request) on top of a
 * shared session whose onboarding block is read again on every access, so each successful save
 * followed by a session reload moves the stage and the prefilled values forward. Registry lookups
 * turn the server's JSON rows into choices, marking rows that are not yet available as coming
 * soon. The save methods validate locally first and return field errors without calling the
 * server. Server field errors are mapped back onto form rows, and the session is reloaded after
 * every successful save. Companion helpers sanitise input as it is typed and decide which
 * onboarding path a stage may open.
 */
package net.zalledor.shared.onboarding

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Account
import net.zalledor.shared.profile.Country
import net.zalledor.shared.requests.Answer
import net.zalledor.shared.requests.bool
import net.zalledor.shared.requests.str

/**
 * Onboarding drives the steps an account goes through before the main app:
 * profile, workplace, then the verification request.
 *
 * The current stage comes from the session's onboarding block. A stage the app
 * does not know routes to the status screen, never to a form.
 */
class Onboarding(
    private val session: Session,
    private val s: Strings,
) {
    /** Account editing for the same session. */
    val account: Account = Account(session, s)

    /**
     * A getter, not a stored value, so a session reload changes what every derived property below
     * reports.
     */
    private val block: JsonObject? get() = session.current.onboarding

    /** WAITING when no block or no stage is present. */
    val stage: String get() = stageOf(block)

    /**
     * A missing block, missing key or non-object value all yield null, and the form prefills then
     * fall back to empty.
     */
    private val profile: JsonObject? get() = block?.get("profile") as? JsonObject

    private val hospital: JsonObject? get() = block?.get("hospital") as? JsonObject

    /**
     * Delegates to the account editor, which shares this session.
     */
    @Throws(Failure::class, CancellationException::class)
    suspend fun countries(): List<Country> = account.countries()

    /** Every country except Oman: an Omani's nationality follows from the residency answer. */
    fun nationalities(all: List<Country>): List<Country> =
        all.filter { it.code != "OM" }

    /** A governorate without a directory is marked as coming soon. */
    @Throws(Failure::class, CancellationException::class)
    suspend fun governorates(country: String): List<Choice> {
        val rows = session.api.get("/registry/governorates", mapOf("country" to country))
        return rows(rows).map {
            // The coming-soon flag is set unless has_directory is exactly true, so a missing or
            // null flag also counts as coming soon.
            Choice(str(it, "code").orEmpty(), name(it), soon = bool(it, "has_directory") != true)
        }
    }

    @Throws(Failure::class, CancellationException::class)
    suspend fun areas(governorate: String): List<Choice> {
        val rows = session.api.get("/registry/areas", mapOf("governorate" to governorate))
        // Areas are keyed by their English name, not by a code, and that key is what sectors and
        // hospitals later send as the area parameter.
        return rows(rows).map { Choice(str(it, "name_en").orEmpty(), name(it)) }
    }

    /**
     * Hospital types in a governorate, narrowed to an area when one is given.
     * A type that is not available is marked as coming soon.
     */
    @Throws(Failure::class, CancellationException::class)
    suspend fun sectors(governorate: String, area: String?): List<Choice> {
        // The area parameter is left out entirely when no area is chosen, rather than sent empty.
        val params = buildMap {
            put("governorate", governorate)
            area?.let { put("area", it) }
        }
        val rows = session.api.get("/registry/hospital-types", params)
        return rows(rows).map {
            Choice(str(it, "code").orEmpty(), name(it), soon = bool(it, "available") != true)
        }
    }

    /** Pages through the registry while has_next is true, stopping after page 50. */
    @Throws(Failure::class, CancellationException::class)
    suspend fun hospitals(governorate: String, area: String?, sector: String): List<Choice> {
        // Rows from every page are gathered here, in the order the server returned them.
        val all = mutableListOf<Choice>()
        var page = 1
        while (true) {
            val out = session.api.get(
                "/registry/hospitals",
                buildMap {
                    put("governorate", governorate)
                    area?.let { put("area", it) }
                    put("type", sector)
                    put("page", page.toString())
                    // With 200 rows per page and the 50-page cap below, one call returns at most
                    // 10,000 hospitals.
                    put("page_size", "200")
                },
            )
            rows((out as? JsonObject)?.get("data")).forEach {
                // The third value is the wilaya name, or null when none is given, so a blank
                // wilaya is never shown.
                all.add(Choice(str(it, "id").orEmpty(), name(it), name(it, "wilaya").ifEmpty { null }))
            }
            val pagination = (out as? JsonObject)?.get("pagination") as? JsonObject
            // A missing pagination object or has_next field counts as the last page, which stops
            // the loop.
            val hasMore = (pagination?.get("has_next") as? JsonPrimitive)?.content == "true"
            // Checked after the rows are added, so the final page is always included; when
            // has_next stays true the loop stops after fetching page 50.
            if (!hasMore || page >= 50) return all
            page++
        }
    }

    @Throws(Failure::class, CancellationException::class)
    suspend fun jobs(): List<Choice> {
        // Jobs take no governorate or hospital; the same list is offered at every workplace.
        val rows = session.api.get("/registry/jobs")
        return rows(rows).map { Choice(str(it, "code").orEmpty(), name(it), soon = bool(it, "active") != true) }
    }

    @Throws(Failure::class, CancellationException::class)
    suspend fun departments(hospitalId: String): List<Choice> {
        val rows = session.api.get("/registry/hospitals/$hospitalId/departments")
        // Departments are keyed by id and, like jobs, count as coming soon unless active is
        // exactly true.
        return rows(rows).map { Choice(str(it, "id").orEmpty(), name(it), soon = bool(it, "active") != true) }
    }

    /**
     * With listSoon every row is listed. Otherwise the coming-soon rows are
     * dropped, and the flag tells whether any were there.
     */
    fun shown(rows: List<Choice>, listSoon: Boolean): ChoiceList {
        // The flag is false here because nothing is hidden.
        if (listSoon) return ChoiceList(rows, false)
        val open = rows.filter { !it.soon }
        // For example, rows A and B where B is coming soon return just A, with the flag set to
        // true.
        return ChoiceList(open, rows.any { it.soon })
    }

    /** The area to preselect when there is exactly one. */
    fun onlyArea(areas: List<Choice>): String? = areas.singleOrNull()?.key

    /**
     * Prefills the saved gender, names and employee number; residency,
     * nationality, civil number and phone start empty.
     */
    fun savedProfile(): ProfileForm = ProfileForm(
        gender = profile?.let { str(it, "gender") },
        first = profile?.let { str(it, "first_name") }.orEmpty(),
        middle = profile?.let { str(it, "middle_name") }.orEmpty(),
        last = profile?.let { str(it, "last_name") }.orEmpty(),
        residency = null,
        nationality = null,
        civil = "",
        employee = profile?.let { str(it, "employee_number") }.orEmpty(),
        phoneCountry = null,
        phone = "",
    )

    /** The saved phone's country, or null when none is saved. */
    val savedPhoneCountry: String?
        get() = profile?.let { str(it, "phone_country") }?.takeIf { it.isNotEmpty() }

    /** The saved phone without its country's dial prefix, or null when it cannot be split. */
    fun splitPhone(countries: List<Country>): String? {
        // Each of the three lookups bails out with null, so a phone with no country, no saved
        // number or an unknown country is never split.
        val code = savedPhoneCountry ?: return null
        val saved = profile?.let { str(it, "phone_e164") }?.takeIf { it.isNotEmpty() } ?: return null
        // For example, a dial of "+968" and a saved "+96891234567" yield "91234567"; a number that
        // does not start with the dial returns null.
        val digits = countries.firstOrNull { it.code == code }?.dial ?: return null
        if (!saved.startsWith(digits)) return null
        return saved.removePrefix(digits)
    }

    /** An Omani's nationality follows from the residency answer; anyone else picks one. */
    fun nationalityFor(residency: String): String? =
        if (residency == "OMANI") "OM" else null

    /** Collects every problem in the form, not just the first one. */
    fun validateProfile(f: ProfileForm): Map<String, String> {
        // A LinkedHashMap keeps errors in insertion order, but firstError uses PROFILE_ORDER
        // rather than this order.
        val out = LinkedHashMap<String, String>()
        if (f.gender == null) out["gender"] = s.get(K.profileRequired)
        listOf("first_name" to f.first, "middle_name" to f.middle, "last_name" to f.last)
            .forEach { (key, value) -> if (!NAME.matches(value.trim())) out[key] = partError(value) }
        if (f.residency == null) {
            out["residency"] = s.get(K.profileRequired)
        } else if (f.nationality == null) {
            out["nationality_code"] = s.get(K.profileRequired)
        }
        // The digits are converted first, so "١٢٣٤٥٦" becomes "123456" and passes the 6 to 10
        // digit rule.
        val civil = asciiDigits(f.civil.trim())
        // The emptiness check uses the raw trimmed text; only the rule check uses the converted
        // digits.
        if (f.civil.trim().isEmpty()) {
            out["civil_number"] = s.get(K.profileRequired)
        } else if (!CIVIL.matches(civil)) {
            out["civil_number"] = s.get(K.profileCivilNumberRule)
        }
        // Only presence is checked here; the characters allowed are limited as they are typed, by
        // employeeInput.
        if (f.employee.trim().isEmpty()) out["employee_number"] = s.get(K.profileRequired)
        // A number without its country is refused here, not after the send.
        if (f.phone.trim().isNotEmpty() && f.phoneCountry == null) {
            out["phone"] = s.get(K.profilePhoneInvalid)
        }
        return out
    }

    /** The first invalid field in on-screen order. */
    fun firstError(errors: Map<String, String>): String? =
        PROFILE_ORDER.firstOrNull { errors.containsKey(it) }

    /** The first invalid of the three name rows, in order. */
    fun nameError(errors: Map<String, String>): String? =
        errors["first_name"] ?: errors["middle_name"] ?: errors["last_name"]

    /**
     * Validates, then saves the profile. Field errors the server returns are
     * mapped back onto the form's fields.
     */
    suspend fun saveProfile(f: ProfileForm): FormAnswer {
        // Nothing is sent while any local error remains.
        val errors = validateProfile(f)
        if (errors.isNotEmpty()) return FormAnswer(false, fieldErrors = errors)

        // The trimmed phone decides whether the phone fields are sent at all.
        val phone = f.phone.trim()
        val body = JsonObject(buildMap {
            put("first_name", JsonPrimitive(f.first.trim()))
            // Always sent; an absent part goes as an empty field.
            put("middle_name", JsonPrimitive(f.middle.trim()))
            put("last_name", JsonPrimitive(f.last.trim()))
            // Residency is sent as chosen; validation above guarantees it is set.
            put("residency", JsonPrimitive(f.residency))
            // Only a resident sends a nationality.
            if (f.residency == "RESIDENT") put("nationality_code", JsonPrimitive(f.nationality))
            // Sent with Latin digits whichever numerals were typed.
            put("civil_number", JsonPrimitive(asciiDigits(f.civil.trim())))
            // Gender is sent as stored, and validation has required it.
            put("gender", JsonPrimitive(f.gender))
            // The employee number is sent trimmed, as typed, without the digit conversion used for
            // the civil number.
            put("employee_number", JsonPrimitive(f.employee.trim()))
            // Both phone fields are left out together when no phone was typed.
            if (phone.isNotEmpty()) {
                put("phone_country", JsonPrimitive(f.phoneCountry))
                put("phone_national", JsonPrimitive(phone))
            }
        })

        return try {
            // Any non-domain failure of the put, such as a network error, is turned into its error
            // text by the last catch.
            session.api.put("/accounts/me/profile", body)
            // The reload happens only after the put has succeeded.
            saved(K.profileSavedToast)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown before the catch-all, so a cancelled save is never reported
            // as a failed one.
            throw cause
        } catch (e: Failure.Domain) {
            // Only the keys of the server's field errors are used; the server's per-field messages
            // are replaced by local texts.
            val fields = profileFieldErrors(f, e.fieldErrors.keys, e.code)
            FormAnswer(
                ok = false,
                fieldErrors = fields,
                error = if (fields.isEmpty()) e.serverMessage.ifEmpty { s.get(K.errorGeneric) } else null,
            )
        } catch (e: Throwable) {
            // Any other failure gives a message and no field errors.
            FormAnswer(false, error = failureText(e, s))
        }
    }

    /**
     * Maps the fields the server rejected to messages shown on those fields.
     * A civil number that is already taken gets its own message.
     */
    internal fun profileFieldErrors(f: ProfileForm, keys: Set<String>, code: String): Map<String, String> {
        // Keys not listed in the when below are dropped, so a domain error naming only unknown
        // fields falls back to the overall message in saveProfile.
        val out = LinkedHashMap<String, String>()
        // Both phone keys write the same "phone" entry, so a later one overwrites an earlier one
        // with the same text.
        keys.forEach { key ->
            when (key) {
                "first_name" -> out[key] = partError(f.first)
                "middle_name" -> out[key] = partError(f.middle)
                "last_name" -> out[key] = partError(f.last)
                "civil_number" -> out[key] =
                    s.get(
                        if (code == "CIVIL_NUMBER_TAKEN") K.profileCivilNumberTaken
                        else K.profileCivilNumberRule,
                    )
                // The phone arrives as two fields; both map to the one phone row.
                "phone_national", "phone_country" -> out["phone"] = s.get(K.profilePhoneInvalid)
                "employee_number" -> out[key] = s.get(
                    if (code == "EMPLOYEE_NUMBER_REQUIRED") K.profileRequired
                    else K.errorGeneric,
                )
                "gender", "residency", "nationality_code" -> out[key] = s.get(K.profileRequired)
            }
        }
        // The map follows the order of the server's keys, not the on-screen order.
        return out
    }

    /**
     * Blank text gets the profileRequired text; any other rejected text gets the English-letters
     * text.
     */
    private fun partError(text: String): String = s.get(
        if (text.trim().isEmpty()) K.profileRequired
        else K.profileEnglishLettersOnly,
    )

    /**
     * Unlike the profile save, nothing is checked locally and domain errors are not mapped to
     * fields.
     */
    suspend fun saveWorkplace(hospitalId: String): FormAnswer = try {
        // Only the hospital id is sent; the governorate, area and type are used only to pick it.
        session.api.put("/accounts/me/workplace", JsonObject(mapOf("hospital_id" to JsonPrimitive(hospitalId))))
        saved(K.workplaceSavedToast)
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Failure.Domain) {
        // The server's message is shown when it has one, and the generic text otherwise.
        FormAnswer(false, error = e.serverMessage.ifEmpty { s.get(K.errorGeneric) })
    } catch (e: Throwable) {
        // Non-domain failures, such as network errors, are turned into text through failureText.
        FormAnswer(false, error = failureText(e, s))
    }

    /**
     * Reloads the session after a save. The save itself went through, so a
     * failed reload still answers as saved, with the failure as its message.
     */
    private suspend fun saved(toast: K): FormAnswer = try {
        // A reload is what moves the stage forward, so a screen routing by stage sees the new step
        // only after this call.
        session.reload()
        // The answer counts as saved and carries the given toast text.
        FormAnswer(true, s.get(toast))
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Throwable) {
        // The save itself went through, so the answer stays saved even when the reload failed.
        FormAnswer(true, s.get(toast), error = failureText(e, s))
    }

    /** Where Back leads from the workplace screen; null when there is nowhere to go back to. */
    fun workplaceBack(): String? = when (stage) {
        "JOB" -> "/onboarding/job"
        "REJECTED" -> "/onboarding/status"
        else -> null
    }

    /**
     * Read from the session's hospital block; null until a workplace has been saved.
     */
    val hospitalId: String? get() = hospital?.let { str(it, "id") }

    /**
     * Empty rather than null when no hospital is on file, so the headings still fill.
     */
    val hospitalName: String get() = hospital?.let { name(it) }.orEmpty()

    /** True when no employee number is on file yet; it is then asked for in the job step. */
    val owesEmployeeNumber: Boolean
        get() = profile?.let { str(it, "employee_number") }.isNullOrEmpty()

    /**
     * Only the job heading names the hospital; the other two steps have fixed texts.
     */
    fun jobHeading(step: JobStep): String = when (step) {
        // The hospital name is isolated so that an Arabic name does not reorder the sentence
        // around it.
        JobStep.Job -> s.fill(K.jobQuestion, "hospital" to isolate(hospitalName))
        JobStep.Department -> s.get(K.jobDepartmentQuestion)
        JobStep.Details -> s.get(K.jobDetailsTitle)
    }

    /**
     * Filled the same way as the job heading, including the isolation marks.
     */
    val changeHospital: String
        get() = s.fill(K.jobChangeHospital, "hospital" to isolate(hospitalName))

    /** Files the verification request for the chosen job and department. */
    suspend fun submitJob(
        jobCode: String,
        departmentId: String,
        employee: String,
        phoneCountry: String?,
        phone: String,
    ): FormAnswer {
        // As in validateProfile, every problem is collected before the early return.
        val errors = LinkedHashMap<String, String>()
        // The employee number is only demanded while none is on file.
        if (owesEmployeeNumber && employee.trim().isEmpty()) {
            errors["employee_number"] = s.get(K.profileRequired)
        }
        // The phone and its country are both required.
        if (phone.trim().isEmpty() || phoneCountry == null) {
            // Both halves of the phone fall under the one phone row.
            errors["phone"] = s.get(K.profileRequired)
        }
        // The request is only posted when no local error remains.
        if (errors.isNotEmpty()) return FormAnswer(false, fieldErrors = errors)

        // Trimmed once and reused for the check and the value sent below.
        val employeeNumber = employee.trim()
        return try {
            // A post, so each submit files a new request, and a pending one is reported by the
            // server through the VERIFICATION_PENDING code handled below.
            session.api.post(
                "/accounts/me/verification-requests",
                JsonObject(buildMap {
                    put("job_code", JsonPrimitive(jobCode))
                    put("department_id", JsonPrimitive(departmentId))
                    // An employee number already on file is never sent again.
                    if (owesEmployeeNumber && employeeNumber.isNotEmpty()) put("employee_number", JsonPrimitive(employeeNumber))
                    put("phone_country", JsonPrimitive(phoneCountry))
                    // The phone is sent trimmed, as in the profile save.
                    put("phone_national", JsonPrimitive(phone.trim()))
                }),
            )
            // Success reloads the session, which carries the new stage.
            saved(K.verificationSentToast)
        } catch (cause: CancellationException) {
            // Cancellation is rethrown before the catch-all.
            throw cause
        } catch (e: Failure.Domain) {
            // Only the phone and employee keys are mapped to fields; department and job errors set
            // backTo instead.
            val fields = LinkedHashMap<String, String>()
            e.fieldErrors.keys.forEach { key ->
                when (key) {
                    "phone_national", "phone_country" -> fields["phone"] = s.get(K.profilePhoneInvalid)
                    "employee_number" -> fields[key] = s.get(K.profileRequired)
                }
            }
            // A field the server names is shown on that field.
            FormAnswer(
                ok = false,
                fieldErrors = fields,
                error = if (fields.isEmpty()) {
                    // The overall message is chosen only when no field error was mapped.
                    s.get(
                        if (e.code == "VERIFICATION_PENDING") K.jobAlreadyWaiting
                        else K.errorGeneric,
                    )
                } else {
                    null
                },
                // A rejected department or job sends the person back to that step.
                backTo = when {
                    // The department is checked first, so when both are rejected the person
                    // returns to the department step.
                    e.fieldErrors.containsKey("department_id") -> JobStep.Department
                    "job_code" in e.fieldErrors -> JobStep.Job
                    else -> null
                },
            )
        } catch (e: Throwable) {
            // Other failures give a message and no field errors.
            FormAnswer(false, error = failureText(e, s))
        }
    }

    /**
     * Builds the view model for the status screen from the current block.
     */
    fun status(): StatusView {
        // The stage is read once here so that the title, body and reason all agree with each
        // other.
        val stage = stageOf(block)
        val verified = stage == "VERIFIED"
        val rejected = stage == "REJECTED"
        // All request fields below tolerate a missing request and fall back to empty or null.
        val request = block?.get("request") as? JsonObject

        // Falls back to the raw job_code when no localized job name is present.
        val job = request?.let { name(it, "job_name") }.orEmpty().ifEmpty { request?.let { str(it, "job_code") }.orEmpty() }
        // Trimmed, so a blank reason is treated as no reason.
        val reason = request?.let { str(it, "decision_reason") }?.trim().orEmpty()

        // Any stage other than verified or rejected gets the waiting title, including an unknown
        // stage.
        val title = s.get(
            when {
                // Verified is tested first, and a stage cannot be both.
                verified -> K.onboardingVerifiedTitle
                // Used only when the stage is exactly REJECTED.
                rejected -> K.onboardingRejectedTitle
                else -> K.onboardingWaitingTitle
            },
        )

        // A rejection shows no body; its reason is shown instead when one was given.
        return StatusView(
            verified = verified,
            rejected = rejected,
            title = title,
            body = if (rejected) null else s.get(if (verified) K.onboardingVerifiedBody else K.onboardingWaitingBody),
            hasRequest = request != null,
            hospital = hospital?.let { name(it) }.orEmpty(),
            line = Format.dotLine(listOf(job, request?.let { name(it, "department_name") })),
            reason = if (rejected && reason.isNotEmpty()) reason else null,
            submitted = request?.let { str(it, "submitted_at") }?.let { at ->
                Format.parseDay(at)?.let {
                    // The date is only shown when parseDay accepts the timestamp, but the text is
                    // formatted from the raw string by dateIso.
                    s.fill(K.onboardingSubmittedOn, "date" to Format.dateIso(at, s))
                }
            },
        )
    }

    /** Reloads the session from the server; null on success, the error text otherwise. */
    suspend fun check(): String? = try {
        // A reload that succeeds returns null, leaving the caller to read the new stage.
        session.reload()
        // A null result means the reload succeeded.
        null
    } catch (cause: CancellationException) {
        // Cancellation propagates instead of being shown as text.
        throw cause
    } catch (e: Throwable) {
        // Any failure is returned as display text instead of being thrown.
        failureText(e, s)
    }

    /**
     * The unread notices, at most MAX_NOTICES of them. A failed load shows
     * nothing.
     */
    suspend fun notices(): List<AccountNotice> {
        // The getOrElse below returns from notices itself, so a failed fetch ends the method with
        // an empty list.
        val unable = runCatching {
            session.api.get("/notifications", mapOf("unread_only" to "true", "page_size" to "20"))
        }.getOrElse { cause ->
            if (cause is CancellationException) throw cause
            // A failed load shows no notices and no error.
            return emptyList()
        }
        // Parsed under its own guard: a shape it did not expect shows nothing rather than a crash.
        return runCatching {
            // Accepts both an object with a data array and a bare array.
            val rows = rows((unable as? JsonObject)?.get("data") ?: unable)
            // Every row is mapped before take trims the list, so a bad row anywhere among the
            // fetched ones empties the whole list.
            rows.map {
                AccountNotice(
                    id = str(it, "id").orEmpty(),
                    title = str(it, "title").orEmpty(),
                    body = str(it, "body").orEmpty(),
                    date = Format.dateIso(str(it, "created_at"), s),
                )
            }.take(MAX_NOTICES)
        }.getOrElse { cause ->
            if (cause is CancellationException) throw cause
            // Empty on any parsing failure, the same as on a failed load.
            emptyList()
        }
    }

    /** Marks a notice read on the server. */
    suspend fun markRead(id: String): Answer = try {
        // The id is placed straight into the path.
        session.api.post("/notifications/$id/read")
        // The answer carries the noticeMarkedRead text.
        Answer(true, s.get(K.noticeMarkedRead))
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Throwable) {
        // A failure keeps the answer unsaved and carries the error text.
        Answer(false, failureText(e, s))
    }

    /**
     * A non-array gives an empty list, and non-object entries are skipped, so malformed rows never
     * reach the mappers.
     */
    private fun rows(e: JsonElement?): List<JsonObject> = (e as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

    /** The row's localized name, read from the field's _en, _ar and plain values. */
    private fun name(row: JsonObject, field: String = "name"): String =
        Format.localizedName(str(row, "${field}_en"), str(row, "${field}_ar"), str(row, field)).orEmpty()

    /**
     * The helpers here are stateless, so screens can filter input and route without an Onboarding
     * instance.
     */
    companion object {
        /** How many notices are shown at most. */
        const val MAX_NOTICES = 2

        // Uses the same keys that validateProfile writes, with the single "phone" key standing for
        // both phone fields.
        val PROFILE_ORDER: List<String> =
            listOf("gender", "first_name", "middle_name", "last_name", "residency", "nationality_code", "civil_number", "employee_number", "phone")

        /**
         * Keeps only the characters a name may hold, so what the person types is
         * what could be saved.
         */
        fun nameInput(t: String): String = t.filter { it in 'A'..'Z' || it in 'a'..'z' || it in " .'-" }

        /** Latin, Arabic-Indic and Persian digits only, turned into Latin ones, at most ten. */
        fun civilInput(t: String): String =
            t.filter { it in '0'..'9' || (it in '\u0660'..'\u0669') || (it in '\u06F0'..'\u06F9') }
                .map { asciiDigits(it.toString()) }
                .joinToString("")
                .take(10)

        // Letters, digits, spaces and the characters " /._-" pass; anything else is dropped as
        // typed.
        fun employeeInput(t: String): String =
            t.filter { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it in " /._-" }

        /** Turns Arabic-Indic and Persian digits into Latin ones. */
        fun asciiDigits(t: String): String = t.map { c ->
            when (c) {
                in '\u0660'..'\u0669' -> '0' + (c - '\u0660')
                in '\u06F0'..'\u06F9' -> '0' + (c - '\u06F0')
                else -> c
            }
        }.joinToString("")

        // The first character must be a letter; spaces, dots, apostrophes and hyphens may only
        // follow it, and an empty string fails.
        private val NAME = Regex("^[A-Za-z][A-Za-z .'\\-]*$")

        // Applied after digit conversion, so only Latin digits reach it.
        private val CIVIL = Regex("^[0-9]{6,10}$")

        /**
         * Wraps the value in first-strong isolate marks, so a right-to-left name
         * does not reorder the sentence around it.
         */
        fun isolate(value: String): String = "\u2068$value\u2069"

        /** The screen for a stage; an unknown stage goes to the status screen. */
        fun route(stage: String): String = when (stage) {
            "PROFILE" -> "/onboarding/profile"
            "WORKPLACE" -> "/onboarding/workplace"
            "JOB" -> "/onboarding/job"
            else -> "/onboarding/status"
        }

        /**
         * Whether a path may be opened at a stage: the stage's own screen and the
         * close screen always, plus the steps a person may go back to.
         */
        fun allows(stage: String, path: String): Boolean {
            // A stage's own screen is always allowed; for an unknown stage that is the status
            // screen.
            if (path == route(stage)) return true
            // The close screen can be opened at any stage.
            if (path == "/profile/close") return true
            // Earlier steps stay reachable at the job step and after a rejection.
            return when (stage) {
                "JOB" -> path == "/onboarding/workplace"
                "REJECTED" -> path == "/onboarding/job" || path == "/onboarding/workplace"
                else -> false
            }
        }

        /** The step number shown for the screen the person is on. */
        fun stepOf(path: String): Int = when (path) {
            "/onboarding/profile" -> 1
            "/onboarding/workplace" -> 2
            "/onboarding/job" -> 3
            else -> 4
        }

        /** The block's stage, or WAITING when the block or its stage is missing. */
        fun stageOf(block: JsonObject?): String = block?.let { str(it, "stage") } ?: "WAITING"
    }
}
