/*
 * Turns announcement drafts into the request bodies the announcements API expects, and turns its
 * replies into display text. Ward-level drafts go through target, blocked and sendDraft. Platform
 * broadcasts go through platformTarget, platformBlocked and platformSend. Both paths share reach
 * for the preview count and send for the actual post. Draft state lives in immutable Draft and
 * PlatformDraft values that the UI replaces through the with* and pick helpers. Permissions and
 * the API client are read from the session on every access.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlin.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.admin.AdminAccounts
import net.zalledor.shared.admin.AdminOptions
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.store.Telemetry

/**
 * Composes, previews and sends announcements: the ward-level audiences for managers and the
 * PLATFORM_* broadcasts for callers allowed to send platform-wide.
 */
class Announcements(private val session: Session, private val strings: Strings) {
    /**
     * These are getters, so each use reads the session again and a changed login or principal is
     * seen without rebuilding this object.
     */
    private val api get() = session.api
    /**
     * A null principal makes every permission check below false, so no audiences or platform
     * features are offered.
     */
    private val principal get() = session.current.principal

    /** Human label for an audience code; an unknown code falls back to the selected-people label. */
    fun audienceLabel(audience: String?): String = strings.get(
        when (audience) {
            "HOSPITAL" -> K.audienceHospital
            "DEPARTMENT" -> K.audienceDepartment
            "ROLE" -> K.audienceRole
            "SELECTED_EMPLOYEES" -> K.audienceSelected
            "PLATFORM_ALL" -> K.opsAudAll
            "PLATFORM_DEPARTMENT" -> K.opsAudDepartment
            "PLATFORM_ROLE" -> K.opsAudRole
            "PLATFORM_HOSPITAL" -> K.opsAudHospital
            "PLATFORM_UNVERIFIED" -> K.opsAudUnverified
            else -> K.audienceSelected
        },
    )

    /** Announcements already sent or still pending, as history cards. */
    suspend fun sent(): List<SentCard> = objects(api.get("/announcements")).map { item ->
        fun n(key: String): Int = item.i(key) ?: 0

        // A missing sent_at marks the announcement as pending. That sets the preliminary flag,
        // shows the pending text instead of the audience, and hides the delivered and read counts.
        val at = item.t("sent_at")
        // A missing id becomes the empty string rather than dropping the row.
        val id = item.t("id").orEmpty()

        // Platform broadcasts also show the hospital, department and role codes they aimed at.
        val platform = item.t("audience").orEmpty().startsWith("PLATFORM_")
        // The displayed time comes from created_at, not sent_at, so pending items still show when
        // they were made.
        SentCard(
            id = id,
            title = item.t("title").orEmpty(),
            chip = if (at != null) audienceLabel(item.t("audience")) else strings.get(K.announcementPending),
            pending = at == null,
            scope = if (platform) Format.dotLine(
                listOf(
                    item.name("hospital_name"),
                    item.name("department_name"),
                    (item["role_codes"] as? JsonArray)
                        ?.joinToString(" · ") { (it as JsonPrimitive).content },
                ),
            ) else null,
            message = item.t("message").orEmpty(),
            // Recipients always; delivered and read only once the announcement went out.
            counts = Format.dotLine(
                listOfNotNull(
                    strings.fill(K.announcementRecipients, "count" to n("recipient_count")),
                    if (at != null) strings.fill(K.announcementDelivered, "count" to n("delivered_count")) else null,
                    if (at != null) strings.fill(K.announcementRead, "count" to n("read_count")) else null,
                ),
            ),
            sender = item.name("sender_name").orEmpty(),
            stamp = item.t("created_at")?.let {
                // If created_at doesn't parse as an ISO instant, the raw string is shown instead
                // of failing the whole list.
                runCatching { Instant.parse(it) }.getOrNull()?.let { instant -> Format.stamp(instant, strings) } ?: it
            }.orEmpty(),
        )
    }

    /**
     * The department to send to: the one the caller may send department announcements for,
     * or else the active one.
     */
    fun ward(active: String?): String? =
        principal?.departmentFor("notification.send_department")
            ?: active

    /** The audience options offered for the caller's permissions, in a fixed order. */
    fun audiences(): List<Labeled> {
        // The principal is read once, so all checks below use the same snapshot.
        val p = principal
        // The order is fixed: HOSPITAL, ROLE, then DEPARTMENT, SELECTED_EMPLOYEES. A caller with
        // both permissions gets all four, and a caller with neither gets an empty list.
        val offered = buildList {
            if (p?.can("notification.send_hospital") == true) {
                add("HOSPITAL")
                add("ROLE")
            }
            if (p?.can("notification.send_department") == true) {
                add("DEPARTMENT")
                add("SELECTED_EMPLOYEES")
            }
        }
        return offered.map { Labeled(it, audienceLabel(it)) }
    }

    /** Urgency options, NORMAL first. */
    val urgencies: List<Labeled>
        get() = listOf(
            Labeled("NORMAL", strings.get(K.urgencyNormal)),
            Labeled("HIGH", strings.get(K.urgencyHigh)),
            Labeled("CRITICAL", strings.get(K.urgencyCritical)),
        )

    /** The roles for the ROLE audience picker; a role without a name is labelled by its code. */
    suspend fun roles(): List<Labeled> = objects(api.get("/announcements/roles")).map { r ->
        Labeled(r.t("code").orEmpty(), r.name() ?: r.t("code").orEmpty())
    }

    /** The department's people for the selected-people audience, optionally filtered by a query. */
    suspend fun people(ward: String?, query: String): List<Labeled> {
        // Only one request is made with page_size 100, so the picker lists at most what that first
        // page returns.
        val params = buildMap {
            ward?.let { put("department_id", it) }
            put("page_size", "100")
            // An empty query adds no q parameter, so the whole department is requested.
            if (query.isNotEmpty()) put("q", query)
        }
        // Each row becomes an id and display name pair, and missing values become empty strings.
        return listRows(api.get("/employees", params)).map { p ->
            Labeled(p.t("id").orEmpty(), p.name("display_name").orEmpty())
        }
    }

    /**
     * Draft to the wire target (audience and audience_ref), or null when the draft can't be
     * sent yet. ROLE needs roles; DEPARTMENT and SELECTED_EMPLOYEES need a department.
     */
    fun target(d: Draft, ward: String?): JsonObject? = when {
        // HOSPITAL needs no reference, so it is sendable as soon as it is chosen.
        d.audience == "HOSPITAL" -> buildJsonObject { put("audience", "HOSPITAL") }
        d.audience == "ROLE" && d.roles.isNotEmpty() -> buildJsonObject {
            put("audience", "ROLE")
            // Codes are sorted, so the same selection always yields the same body whatever order
            // the roles were toggled in.
            put("audience_ref", buildJsonObject { put("role_codes", buildJsonArray { d.roles.sorted().forEach { add(JsonPrimitive(it)) } }) })
        }

        d.audience == "DEPARTMENT" && ward != null -> buildJsonObject {
            put("audience", "DEPARTMENT")
            put("audience_ref", buildJsonObject { put("department_id", ward) })
        }
        // For example, ward w1 and people {b, a} give audience SELECTED_EMPLOYEES with
        // audience_ref {department_id: w1, employee_ids: [a, b]}. With no ward or no people the
        // result is null.
        d.audience == "SELECTED_EMPLOYEES" && ward != null && d.people.isNotEmpty() -> buildJsonObject {
            put("audience", "SELECTED_EMPLOYEES")
            put(
                "audience_ref",
                buildJsonObject {
                    put("department_id", ward)
                    put("employee_ids", buildJsonArray { d.people.sorted().forEach { add(JsonPrimitive(it)) } })
                },
            )
        }
        else -> null
    }

    /** How many people a target reaches, resolved by POST /announcements/preview. */
    suspend fun reach(target: JsonObject): Int =
        (api.post("/announcements/preview", target) as JsonObject).i("recipient_count") ?: 0

    /** The reach sentence for a count. */
    fun reachLine(count: Int): String =
        strings.fill(K.announcementReach, "count" to count)

    /** Whether the draft has a sendable target. */
    fun ready(d: Draft, ward: String?) = target(d, ward) != null

    /** Reach of the draft's target, 0 when it has none. */
    suspend fun reachOf(d: Draft, ward: String?): Int =
        target(d, ward)?.let { reach(it) } ?: 0

    /**
     * Builds the target from the draft and applies the same ordered checks as blocked.
     */
    fun blockedFor(d: Draft, ward: String?, count: Int?, countFailed: Boolean): String? =
        blocked(d, target(d, ward), count, countFailed)

    /** Sends the draft to its target. null = sent; otherwise the reason in words. */
    suspend fun sendDraft(d: Draft, ward: String?): String? {
        // Only a missing target is reported here. Blank text is left for blocked, and send trims
        // whatever text it gets.
        val t = target(d, ward) ?: return strings.get(K.announcementNeedsAudience)
        return send(d, t)
    }

    /**
     * Why the draft can't be sent yet, checked in order: text, audience, recipients, a count
     * still loading. null = may send.
     */
    fun blocked(d: Draft, target: JsonObject?, count: Int?, countFailed: Boolean): String? = when {
        // Text is checked first. A draft with a blank title and no audience reports the text
        // reason, not the audience one.
        d.title.isBlank() || d.message.isBlank() -> strings.get(K.announcementNeedsText)
        target == null -> strings.get(K.announcementNeedsAudience)
        // A count of exactly 0 blocks sending, and the reach sentence for 0 serves as the reason.
        count == 0 -> reachLine(0)
        // A count still loading blocks sending. A failed count (null with countFailed true) falls
        // through to null, so a preview failure does not stop the send.
        count == null && !countFailed -> strings.get(K.announcementCounting)
        else -> null
    }

    /** The confirm dialog's title with the recipient count. */
    fun confirmTitle(count: Int): String =
        strings.fill(K.announcementConfirm, "count" to count)

    /** The confirm dialog's body line: a warning for CRITICAL urgency, else null. */
    fun confirmBody(d: Draft): String? =
        if (d.urgency == "CRITICAL") strings.get(K.announcementOverridesQuiet) else null

    /**
     * Sends the trimmed title and message with the urgency to the target. Returns the failure
     * in words, or null on success; cancellation is rethrown.
     */
    suspend fun send(d: Draft, target: JsonObject): String? = try {
        // The body is the target's audience and audience_ref keys plus title, message and urgency.
        // The key sets don't overlap, so nothing is overwritten by the map merge.
        api.post(
            "/announcements",
            JsonObject(
                target + mapOf(
                    "title" to JsonPrimitive(d.title.trim()),
                    "message" to JsonPrimitive(d.message.trim()),
                    "urgency" to JsonPrimitive(d.urgency),
                ),
            ),
        )
        // Reached only if the post returned without throwing. No event is recorded when no
        // telemetry instance is set.
        Telemetry.current?.feature("announcement_sent")
        null
    } catch (e: CancellationException) {
        // Cancellation is rethrown before the Throwable catch, so a cancelled coroutine stops
        // instead of being reported as a send failure.
        throw e
    } catch (e: Throwable) {
        failureText(e, strings)
    }

    /** The localized line for an API failure. */
    fun failure(e: Throwable): String = failureText(e, strings)

    /** Whether the caller may send platform broadcasts. */
    val platform: Boolean
        get() = principal?.can("notification.send_platform") == true

    /**
     * Callers who may broadcast platform-wide see the broadcast wording for the screen title and
     * the new button.
     */
    val title: String
        get() = strings.get(if (platform) K.opsBcTitle else K.announcementsTitle)

    val newLabel: String
        get() = strings.get(if (platform) K.opsBcNew else K.announcementNew)

    // Platform broadcasts: the PLATFORM_* audiences.
    val platformAudiences: List<Labeled>
        get() = PLATFORM.map { Labeled(it, audienceLabel(it)) }

    /** Platform urgencies: NORMAL and HIGH only. */
    val platformUrgencies: List<Labeled>
        get() = listOf(
            Labeled("NORMAL", strings.get(K.urgencyNormal)),
            Labeled("HIGH", strings.get(K.urgencyHigh)),
        )

    /**
     * A fresh broadcast starts on PLATFORM_ALL with NORMAL urgency. That audience needs no
     * hospital, department or roles, so only text is missing.
     */
    fun platformDraft() = PlatformDraft("PLATFORM_ALL", null, null, emptySet(), "", "", "NORMAL")

    /**
     * Switching audience drops what the new audience can't use: the hospital unless it targets
     * a hospital or department, always the department, and the roles unless it is PLATFORM_ROLE.
     */
    fun pick(d: PlatformDraft, audience: String) = d.copy(
        audience = audience,
        hospital = if (audience in listOf("PLATFORM_HOSPITAL", "PLATFORM_DEPARTMENT")) d.hospital else null,
        ward = null,
        roles = if (audience == "PLATFORM_ROLE") d.roles else emptySet(),
    )

    /**
     * Changing the hospital clears the department, since the department is looked up among that
     * hospital's wards.
     */
    fun withHospital(d: PlatformDraft, hospital: String?) = d.copy(hospital = hospital, ward = null)

    fun withWard(d: PlatformDraft, ward: String) = d.copy(ward = ward)

    /**
     * Toggling adds a missing code or removes a present one. Toggling twice restores the set.
     */
    fun toggleRole(d: PlatformDraft, code: String) =
        d.copy(roles = if (code in d.roles) d.roles - code else d.roles + code)

    // Title and message are cut to 200 and 4000 characters.
    fun withText(d: PlatformDraft, title: String, message: String) = d.copy(
        title = title.take(200),
        message = message.take(4000),
    )

    fun withUrgency(d: PlatformDraft, urgency: String) = d.copy(urgency = urgency)

    /** Hospital, department and role audiences need the hospital/department options loaded. */
    fun needsOptions(d: PlatformDraft) =
        d.audience == "PLATFORM_DEPARTMENT" || d.audience == "PLATFORM_ROLE" || d.audience == "PLATFORM_HOSPITAL"

    /** The hospital and department options, read through [AdminAccounts]. */
    suspend fun options(): AdminOptions = AdminAccounts(session, strings).options()

    /**
     * Platform draft to the wire target, or null when the chosen audience still lacks the
     * hospital, department or roles it needs.
     */
    fun platformTarget(d: PlatformDraft): JsonObject? = when {
        // PLATFORM_ALL and PLATFORM_UNVERIFIED carry no audience_ref at all.
        d.audience == "PLATFORM_ALL" || d.audience == "PLATFORM_UNVERIFIED" -> buildJsonObject { put("audience", d.audience) }
        d.audience == "PLATFORM_HOSPITAL" && d.hospital != null -> buildJsonObject {
            put("audience", d.audience)
            put("audience_ref", buildJsonObject { put("hospital_id", d.hospital) })
        }
        // The department audience needs both ids. With a hospital but no department it stays null.
        d.audience == "PLATFORM_DEPARTMENT" && d.hospital != null && d.ward != null -> buildJsonObject {
            put("audience", d.audience)
            put("audience_ref", buildJsonObject { put("hospital_id", d.hospital); put("department_id", d.ward) })
        }
        // The role audience needs at least one role. The hospital is optional and narrows it when
        // set, for example roles {RN} with hospital h1 gives audience_ref {role_codes: [RN],
        // hospital_id: h1}.
        d.audience == "PLATFORM_ROLE" && d.roles.isNotEmpty() -> buildJsonObject {
            put("audience", d.audience)
            put(
                "audience_ref",
                buildJsonObject {
                    put("role_codes", buildJsonArray { d.roles.sorted().forEach { add(JsonPrimitive(it)) } })
                    d.hospital?.let { put("hospital_id", it) }
                },
            )
        }
        else -> null
    }

    /**
     * True exactly when platformTarget produces a body.
     */
    fun platformReady(d: PlatformDraft) = platformTarget(d) != null

    /** Reach of the platform target through the same preview, 0 when it has none. */
    suspend fun platformReach(d: PlatformDraft): Int = platformTarget(d)?.let { reach(it) } ?: 0

    fun platformReachLine(count: Int): String = strings.fill(K.opsBcReach, "count" to count)

    fun platformConfirm(count: Int): String = strings.fill(K.opsBcConfirm, "count" to count)

    /**
     * Uses the same order as blocked, but the missing-target reason is picked per audience.
     */
    fun platformBlocked(d: PlatformDraft, count: Int?, countFailed: Boolean): String? = when {
        d.title.isBlank() || d.message.isBlank() -> strings.get(K.announcementNeedsText)
        // For example, PLATFORM_DEPARTMENT with a hospital but no department gives the
        // needs-department text. Without a hospital it gives needs-hospital. Any other audience
        // lacking its target gives needs-hospital.
        platformTarget(d) == null -> strings.get(
            when (d.audience) {
                "PLATFORM_DEPARTMENT" -> if (d.hospital == null) K.opsBcNeedsHospital else K.opsBcNeedsDepartment
                "PLATFORM_ROLE" -> K.opsBcNeedsRoles
                else -> K.opsBcNeedsHospital
            },
        )
        // A preview of zero recipients blocks the broadcast, shown as the reach sentence for 0.
        count == 0 -> platformReachLine(0)
        count == null && !countFailed -> strings.get(K.announcementCounting)
        else -> null
    }

    /**
     * The audience card's subline: the audience label, then the hospital and department names
     * found in the loaded options, then the role codes.
     */
    fun platformAudienceName(d: PlatformDraft, options: AdminOptions?): String {
        // With no options loaded, or no hospital matching the draft's id, hospital is null. The
        // department name is then null too.
        val hospital = options?.hospitals?.firstOrNull { it.id == d.hospital }
        // The roles are joined into one string, which is empty when no roles are chosen.
        return Format.dotLine(
            listOf(
                audienceLabel(d.audience),
                hospital?.name,
                hospital?.wards?.firstOrNull { it.id == d.ward }?.name,
                d.roles.joinToString(" · "),
            ),
        )
    }

    /** Sends a platform broadcast. null = sent; otherwise the reason in words. */
    suspend fun platformSend(d: PlatformDraft): String? {
        // A missing target returns the needs-hospital text whatever the audience. platformBlocked
        // gives the audience-specific reason.
        val t = platformTarget(d) ?: return strings.get(K.opsBcNeedsHospital)
        // The broadcast is sent through the shared send. Only text and urgency are copied into a
        // Draft, while the audience comes entirely from the target.
        return send(Draft(title = d.title, message = d.message, urgency = d.urgency), t)
    }

    companion object {
        /**
         * A default Draft that callers can start from.
         */
        val empty = Draft()
        /**
         * This list order is the order platformAudiences offers the broadcast audiences.
         */
        val PLATFORM = listOf("PLATFORM_ALL", "PLATFORM_HOSPITAL", "PLATFORM_DEPARTMENT", "PLATFORM_ROLE", "PLATFORM_UNVERIFIED")
    }
}
