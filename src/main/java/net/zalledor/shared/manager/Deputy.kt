/*
 * Runs the acting-head settings for one department: it reads and ends deputy appointments, loads
 * and searches candidate nurses, proposes a date range, builds the confirmation text and posts the
 * appointment. Every network call goes through the session's ApiClient, and every date decision
 * uses the injected today function, so a test can fix the day. The expected flow is dept, then
 * windows and nurses to fill the lists, then filter as the user types. After that, suggested or
 * the defaults seed a picker bounded by lastDay, and confirmTitle and confirmBody come before
 * appoint. The two calls that change data return an Answer instead of throwing, except that
 * coroutine cancellation is rethrown.
 */
package net.zalledor.shared.manager

import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/**
 * Logic behind the acting ward head (deputy) settings: listing and ending
 * current appointments, picking a nurse and a date range, and appointing.
 */
public class Deputy(
    private val session: Session,
    private val s: Strings,
    /** Source of today's date; defaults to the system time zone. */
    private val today: () -> LocalDate =
        { Clock.System.todayIn(TimeZone.currentSystemDefault()) },
) {
    // This is a getter, so the client is read from the session on every access rather than
    // captured at construction.
    private val api: ApiClient get() = session.api

    /** The department the user may generate schedules for, or null. */
    val dept: String?
        get() = session.current.principal?.departmentFor("schedule.generate")

    /** The department's deputy appointments. */
    public suspend fun windows(dept: String): List<DeputyWindow> =
        windowsOf(api.get("/departments/$dept/deputies").listRows())

    /** Maps deputy rows to windows; a window is running once its start day is today or earlier. */
    internal fun windowsOf(rows: List<JsonObject>): List<DeputyWindow> = rows.map { d ->
        val from = Format.parseDay(d.t("date_from"))
        // A missing or unparseable start day makes the window upcoming. A window starting today is
        // running, and one starting tomorrow is upcoming. today() is evaluated once per row.
        val running = from != null && from <= today()
        DeputyWindow(
            id = d.t("id").orEmpty(),
            name = d.name("display_name").orEmpty(),
            range = Format.dateRangeIso(
                d.t("date_from"), d.t("date_to"), s),
            running = running,
            state = s[if (running) K.settingsHeadDeputyRunning
            else K.settingsHeadDeputyUpcoming])
    }

    /** The line above the appointment's dates. */
    public fun absenceLabel(strings: Strings): String = strings[K.settingsHeadDeputyIntro]

    /** Body of the end confirmation. */
    public fun endBody(name: String): String = s.fill(K.settingsHeadDeputyEndBody, "name" to name)

    /** Ends an appointment early. */
    public suspend fun end(dept: String, id: String): Answer = try {
        // The response is ignored, so success means only that no exception was thrown.
        api.post("/departments/$dept/deputies/$id/end")
        Answer(true, s[K.settingsHeadDeputyEnded])
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
        // Rethrowing keeps the catch-all below from turning a cancelled scope into a failed
        // Answer.
        throw e
    } catch (e: Throwable) {
        // forbidden lets the caller tell a permission failure apart from other errors that share
        // the same fallback text.
        Answer(false, failureMessage(e, s, s[K.actionForbidden]),
            forbidden = e is Failure.Forbidden)
    }

    /**
     * The appointable staff of [dept]: rostered, not running a ward, and not
     * the signed-in user.
     */
    public suspend fun nurses(dept: String): List<DeputyNurse> {
        // Without a principal this is null, so the self-exclusion check only drops rows whose id
        // also reads as null.
        val me = session.current.principal?.employeeId
        val page = api.get(
            "/employees", mapOf("department_id" to dept, "page_size" to "100"))
        // Only one page of at most 100 employees is requested, so the filters and the search apply
        // to that page alone.
        return page.listRows()
            .filter { it.on("rostered") && !it.on("runs_ward") && it.t("id") != me }
            .map { e ->
                DeputyNurse(
                    id = e.t("id").orEmpty(),
                    name = e.name("display_name").orEmpty(),
                    hay = "${e.t("display_name_ar").orEmpty()} ${e.t("display_name_en").orEmpty()} ${e.t("employee_number").orEmpty()}"
                        .lowercase())
            }
    }

    /** Client-side filter on the nurses' names and staff numbers. */
    public fun filter(all: List<DeputyNurse>, query: String): List<DeputyNurse> {
        // The needle is lowercased because hay was lowercased when it was built in nurses.
        val needle = query.trim().lowercase()
        // A blank query returns the given list unchanged.
        if (needle.isEmpty()) return all
        return all.filter { it.hay.contains(needle) }
    }

    /** Empty-state copy — no nurses at all vs. "no matches" when searching. */
    public fun noneLine(query: String): String =
        if (query.isBlank()) s[K.settingsHeadDeputyNoNurses]
        else s[K.settingsHeadTeamNoMatch]

    /**
     * The suggested initial range: the user's own earliest approved or pending
     * leave that hasn't ended yet, clamped to start today. null on any
     * failure or when there is none.
     */
    public suspend fun suggested(): Pair<LocalDate, LocalDate>? {
        return try {
            // Today is read once, so every leave row is clamped against the same day.
            val today = today()
            // Only up to 20 of the user's own leave requests are considered.
            val rows = api.get("/leave-requests",
                mapOf("mine" to "true", "page_size" to "20")).listRows()
            // minByOrNull picks the range with the earliest clamped start and yields null when
            // nothing survives.
            rows.asSequence()
                .filter { it.t("state") in setOf("APPROVED", "SUBMITTED", "UNDER_REVIEW") }
                .mapNotNull {
                    val from = Format.parseDay(it.t("date_from"))
                    val to = Format.parseDay(it.t("date_to"))
                    // A leave that started three days ago and ends in two days becomes today to
                    // its end. A leave that ended yesterday is dropped.
                    if (from == null || to == null || to < today) null
                    else if (from < today) today to to else from to to
                }
                .minByOrNull { it.first }
        } catch (e: kotlin.coroutines.cancellation.CancellationException) {
            throw e
        } catch (_: Throwable) {
            // Any failure gives null, leaving the caller to fall back to defaultFrom and
            // defaultTo.
            null
        }
    }

    /** Default range: today → today + 6 days. */
    public fun defaultFrom(): LocalDate = today()

    // With today as the start, this gives an inclusive seven-day range.
    public fun defaultTo(): LocalDate = today().plus(DatePeriod(days = 6))

    /** Max pickable day: today + 400 days. */
    public fun lastDay(): LocalDate = today().plus(DatePeriod(days = 400))

    // confirmBody uses this, so the dates there follow the localized format.
    public fun day(d: LocalDate): String = Format.date(d, s)

    /** Title of the appoint confirmation. */
    public fun confirmTitle(name: String): String = s.fill(K.settingsHeadDeputyConfirmTitle, "name" to name)

    /** Body of the appoint confirmation, with the dates wrapped in bidi isolates. */
    public fun confirmBody(from: LocalDate, to: LocalDate, name: String): String = s.fill(
        K.settingsHeadDeputyConfirmBody,
        "dateFrom" to "\u2068${day(from)}\u2069",
        "dateTo" to "\u2068${day(to)}\u2069",
        "name" to name)

    /** Success copy after appointing. */
    public fun appointed(name: String): String = s.fill(K.settingsHeadDeputyAppointed, "name" to name)

    /** Appoints [employeeId] as acting head of [dept] from [from] to [to]. */
    public suspend fun appoint(
        dept: String,
        employeeId: String,
        from: LocalDate,
        to: LocalDate,
        name: String,
    ): Answer = try {
        // Nothing here checks that from is on or before to or within lastDay; the picker's bounds
        // are the only limits applied.
        api.post("/departments/$dept/deputies", buildJsonObject {
            put("employee_id", employeeId)
            // LocalDate.toString gives the ISO yyyy-MM-dd form.
            put("date_from", from.toString())
            put("date_to", to.toString())
        })
        // close is set only on success, since a new deputy changes the roster.
        Answer(true, appointed(name), close = true)
    } catch (e: kotlin.coroutines.cancellation.CancellationException) {
        throw e
    } catch (e: Throwable) {
        // Domain failures carry the server's message; fall back to the generic error when it is empty.
        val message = if (e is Failure.Domain) e.serverMessage.ifEmpty { s[K.errorGeneric] }
        else failureMessage(e, s, s[K.actionForbidden])
        // Domain failures show the server's text, while all other errors go through failureMessage
        // with the forbidden fallback.
        Answer(false, message, forbidden = e is Failure.Forbidden)
    }
}
