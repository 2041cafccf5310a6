/*
 * Fetches the admin operations endpoints through the session's API client and maps the JSON into
 * view models: overview alerts and figures, hospital and ward cards, service health rows, audit
 * activity pages, store-review lines and the open support count. Each suspend fetcher makes one
 * GET, casts the response or splits it into JSON objects, and passes the fields through shared
 * private helpers such as gaps, waiting, roster, stamp and num. Where the server leaves a value
 * out, the code shows reason text or null instead of inventing a figure. The class holds no state
 * besides the session and the strings. The companion's route and tab rules need no instance.
 */
package net.zalledor.shared.admin

import java.util.concurrent.CancellationException
import kotlin.math.round
import kotlin.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.auth.Principal
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.d
import net.zalledor.shared.manager.i
import net.zalledor.shared.manager.name
import net.zalledor.shared.manager.o
import net.zalledor.shared.manager.objects
import net.zalledor.shared.manager.on
import net.zalledor.shared.manager.rows
import net.zalledor.shared.manager.said
import net.zalledor.shared.manager.scheduleStateLabel
import net.zalledor.shared.manager.t
import net.zalledor.shared.requests.Tone

/**
 * Reads the admin operations endpoints and turns them into display rows. A
 * figure the server withheld renders as a reason, not a zero.
 */
class Ops(private val session: Session, private val s: Strings) {
    /**
     * Because this is a getter, session.api is read on every call, so a client replaced on the
     * session is used by the next request.
     */
    private val api: ApiClient get() = session.api

    /**
     * The words for a reason code the server sends. A missing or unknown code
     * reads as unavailable.
     */
    fun reason(code: String?): String = when (code) {
        "no_report_yet" -> s.get(K.opsReasonNoReport)
        "no_decisions" -> s.get(K.opsReasonNoDecisions)
        "probe_failed" -> s.get(K.opsReasonProbe)
        "timeout" -> s.get(K.opsReasonTimeout)
        "unreachable" -> s.get(K.opsReasonUnreachable)
        "model_missing" -> s.get(K.opsReasonModelMissing)
        "awaits_07_18" -> s.get(K.opsReasonAwaitsAi)
        "no_roster" -> s.get(K.opsReasonNoRoster)
        "not_configured" -> s.get(K.opsReasonNotConfigured)
        "redis_unreachable" -> s.get(K.opsReasonRedis)
        else -> s.get(K.opsUnavailable)
    }

    /**
     * A duration given in minutes, in the largest fitting unit, rounded to the
     * nearest whole number.
     */
    fun duration(minutes: Double): String {
        // Checks go from the smallest unit to the largest, so anything below one minute never
        // reaches rounding.
        if (minutes < 1) return s.get(K.opsUnderMinute)
        // The limit is checked on the raw value, so 89.6 minutes rounds to 90 and still reads in
        // minutes.
        if (minutes < 90) return s.fill(K.opsMinutes, "count" to round(minutes).toInt())
        // From 90 minutes up to just under two days, the value reads in hours. For example, 100
        // minutes gives 1.67, which reads as 2 hours, and 2879 minutes reads as 48 hours.
        // kotlin.math.round rounds ties to even, so 150 minutes (2.5) reads as 2 hours.
        if (minutes < 48 * 60) return s.fill(K.opsHours, "count" to round(minutes / 60).toInt())
        // From 2880 minutes on, the value reads in days. For example, 2880 minutes reads as 2 days
        // and 3600 minutes (2.5 days) also reads as 2 days.
        return s.fill(K.opsDays, "count" to round(minutes / (24 * 60)).toInt())
    }

    /**
     * Returns null for a missing timestamp and also for one that fails to parse, because
     * runCatching absorbs the parse exception, so callers can drop the line.
     */
    private fun stamp(iso: String?): String? =
        iso?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { Format.stamp(it, s) }

    /**
     * Some codes ignore the count. An unknown code shows as its raw text, so a new server alert
     * still appears without a matching string.
     */
    private fun alertText(code: String, n: Int) = when (code) {
        "push_failing" -> s.fill(K.opsAlertPushFailing, "count" to n)
        "push_dark" -> s.get(K.opsAlertPushDark)
        "store_review_low" -> s.fill(K.strAlertLow, "count" to n)
        "backup_stale" -> s.get(K.opsAlertBackupStale)
        "roster_missing" -> s.fill(K.opsAlertRosterMissing, "count" to n)
        "roster_ending" -> s.fill(K.opsAlertRosterEnding, "count" to n)
        "reports_open" -> s.fill(K.opsAlertReports, "count" to n)
        "department_without_head" -> s.fill(K.opsAlertNoHead, "count" to n)
        "request_waiting" -> s.fill(K.opsAlertRequestWaiting, "count" to n)
        else -> code
    }

    /**
     * A missing key stays null instead of becoming zero, so the figure can show as absent.
     */
    private fun num(o: JsonObject, k: String): String? = o.d(k)?.let { number(it) }

    suspend fun overview(): OpsOverview {
        // The cast throws if the body is not a JSON object. Missing sections below fall back to
        // empty objects, so each lookup returns null instead of failing.
        val d = api.get("/admin/overview") as JsonObject
        val k = d.o("kpis") ?: JsonObject(emptyMap())
        val accounts = k.o("accounts") ?: JsonObject(emptyMap())
        val r = d.o("requests") ?: JsonObject(emptyMap())

        // Each alert's preview takes the first two entries and only then drops non-objects and
        // nameless ones, so it can show fewer than two names even when more items exist. Only a
        // tone of exactly "bad" sets the flag.
        val alerts = d.rows("alerts").map { a ->
            OpsAlert(
                a.t("code").orEmpty(),
                alertText(a.t("code").orEmpty(), a.i("count") ?: 0),
                (a["items"] as? JsonArray).orEmpty()
                    .take(2).filterIsInstance<JsonObject>().mapNotNull { it.name() }
                    .joinToString(" · "),
                a.t("tone") == "bad",
                a.t("link").orEmpty(),
            )
        }

        // The figures keep a fixed order, and only active_today carries a reason when its number
        // is missing.
        val figures = listOf(
            OpsFigure(s.get(K.opsHospitals), num(k, "hospitals"), null, null),
            OpsFigure(s.get(K.opsDepartments), num(k, "departments"), null, null),
            OpsFigure(
                s.get(K.opsActiveToday),
                num(k, "active_today"),
                k.t("active_today_reason")?.let { reason(it) },
                null,
            ),
            OpsFigure(s.get(K.opsNewWeek), num(k, "new_7d"), null, null),
        )

        // drop(1) skips the empty "all states" entry, which gives five figures that each link to
        // the accounts list filtered by that state.
        val accountFigures = STATES.drop(1).map { state ->
            OpsFigure(stateLabel(state), num(accounts, state), null, "/admin/accounts?state=$state")
        }

        // When the average is absent, the duration is null and the requests block shows the
        // unavailable line with its reason.
        val avg = r.d("avg_decision_minutes")
        // The unavailable line and the window/decided line exclude each other: exactly one of them
        // is non-null, depending on whether the average is present. A missing pending count reads
        // as 0.
        val requests = OpsRequests(
            s.fill(K.opsPendingRequests, "count" to (r.i("pending") ?: 0)),
            r.t("oldest_pending_at")
                ?.let { s.fill(K.opsOldestWaiting, "date" to Format.dateIso(it, s)) },
            avg?.let { duration(it) },
            if (avg == null) Format.dotLine(listOf(s.get(K.opsUnavailable), reason(r.t("reason")))) else null,
            avg?.let {
                // The window and decided counts default to 0 when missing, but this line only
                // appears when an average exists.
                Format.dotLine(
                    listOf(
                        s.fill(K.opsWindowDays, "days" to (r.i("window_days") ?: 0)),
                        s.fill(K.opsDecidedCount, "count" to (r.i("decided") ?: 0)),
                    ),
                )
            },
        )
        return OpsOverview(alerts, figures, accountFigures, requests)
    }

    /**
     * Used by both the hospital cards and the ward cards, so both read gaps_today and gaps_reason
     * the same way.
     */
    private fun gaps(o: JsonObject): Pair<String, Tone> {
        // A missing count returns early with the unavailable text and the server's reason, in a
        // neutral tone.
        val n = o.d("gaps_today")
            ?: return Format.dotLine(listOf(s.get(K.opsGapsUnavailable), reason(o.t("gaps_reason")))) to Tone.Neutral
        // toInt truncates, so 2.7 shows as 2. The tone still compares the raw double, so 0.4 shows
        // as 0 but is marked Bad.
        val figure = s.fill(K.opsGapsToday, "count" to n.toInt())
        // Any gap today is bad; none is good.
        return figure to if (n > 0) Tone.Bad else Tone.Good
    }

    /**
     * Builds the line of items waiting on a hospital or ward from its pending joins and pending
     * decisions.
     */
    private fun waiting(o: JsonObject): String? {
        val joins = o.i("pending_joins") ?: 0
        val decisions = o.i("pending_decisions") ?: 0
        // Missing or non-positive counts count as nothing waiting, and then no line is produced at
        // all.
        if (joins <= 0 && decisions <= 0) return null
        return Format.dotLine(
            listOf(
                if (joins > 0) s.fill(K.opsPendingJoins, "count" to joins) else null,
                if (decisions > 0) s.fill(K.opsPendingDecisions, "count" to decisions) else null,
            ),
        )
    }

    /**
     * Shared by the list and detail views, so the hospital detail response must carry the same
     * top-level fields as a list entry.
     */
    internal fun card(h: JsonObject): HospitalCardView {
        // The without-roster part appears only when the count is positive, while the with-roster
        // count always shows, defaulting to 0.
        val noRoster = h.i("wards_without_roster") ?: 0
        val (gaps, gapsTone) = gaps(h)
        return HospitalCardView(
            h.t("id").orEmpty(),
            h.name().orEmpty(),
            Format.dotLine(
                listOf(
                    s.fill(K.opsStaffCount, "count" to (h.i("staff") ?: 0)),
                    s.fill(K.opsDepartmentsCount, "count" to (h.i("departments") ?: 0)),
                    s.fill(K.opsHeadsCount, "count" to (h.i("heads") ?: 0)),
                ),
            ),
            Format.dotLine(
                listOf(
                    s.fill(K.opsWardsWithRoster, "count" to (h.i("wards_with_roster") ?: 0)),
                    if (noRoster > 0) s.fill(K.opsWardsWithoutRoster, "count" to noRoster) else null,
                ),
            ),
            gaps,
            gapsTone,
            waiting(h),
        )
    }

    /**
     * Splits the response into JSON objects and turns each into a card in the server's order.
     */
    suspend fun hospitals(): List<HospitalCardView> = objects(api.get("/admin/hospitals")).map(::card)

    /**
     * A null roster object (no current or next roster) reads as the "none" text instead of an
     * empty date range.
     */
    private fun roster(r: JsonObject?): String = if (r == null) {
        s.get(K.opsRosterNone)
    } else {
        Format.dotLine(
            listOf(
                scheduleStateLabel(s, r.t("state")),
                Format.dateRangeIso(r.t("period_start"), r.t("period_end"), s),
            ),
        )
    }

    /**
     * Reuses card for the header, then adds staff counts by job, a card per ward, and a link to
     * the hospital's accounts.
     */
    suspend fun hospital(id: String): HospitalView {
        val d = api.get("/admin/hospitals/$id") as JsonObject
        val c = card(d)
        // Counts are taken as text, so whatever the server sends is shown unchanged, and a missing
        // count shows as empty.
        val supply = d.rows("staff_by_job").map { JobCount(it.name().orEmpty(), it.t("count").orEmpty()) }
        val wards = d.rows("wards").map { ward ->
            val head = ward.rows("heads")
            // Uses the same gap rules as the hospital card, applied to this ward's own fields.
            val (gaps, gapsTone) = gaps(ward)
            WardCardView(
                ward.name().orEmpty(),
                Format.dotLine(
                    listOf(
                        s.fill(K.opsStaffCount, "count" to (ward.i("staff") ?: 0)),
                        if (head.isEmpty()) s.get(K.opsNoHead) else s.fill(
                            K.opsHeadName,
                            "name" to head.mapNotNull { it.name() }.joinToString(" · "),
                        ),
                    ),
                ),
                head.isEmpty(),
                s.get(K.opsRosterNow) + ": " + roster(ward.o("current")),
                s.get(K.opsRosterNext) + ": " + roster(ward.o("next")),
                gaps,
                gapsTone,
                waiting(ward),
                ward.t("directory_department_id")?.let { dept ->
                    "/admin/accounts?hospital=$id&department=$dept"
                },
            )
        }
        // The accounts link is filtered by hospital only. Ward cards add a department filter only
        // when the ward has a directory department id.
        return HospitalView(c, supply, wards, "/admin/accounts?hospital=$id")
    }

    /**
     * Any value other than the three known states, null included, reads as not configured.
     * stateTone makes the same split.
     */
    fun stateWord(state: String?) = when (state) {
        "ok" -> s.get(K.opsStateOk)
        "warn" -> s.get(K.opsStateWarn)
        "down" -> s.get(K.opsStateDown)
        else -> s.get(K.opsStateNotConfigured)
    }

    /** The tone each state carries. */
    fun stateTone(state: String?): Tone = when (state) {
        "ok" -> Tone.Good
        "warn" -> Tone.Warn
        "down" -> Tone.Bad
        else -> Tone.Neutral
    }

    /**
     * An unknown service shows its raw name and a null service shows as empty.
     */
    fun serviceName(service: String?): String = when (service) {
        "database" -> s.get(K.opsSvcDatabase)
        "cache" -> s.get(K.opsSvcCache)
        "storage" -> s.get(K.opsSvcStorage)
        "push" -> s.get(K.opsSvcPush)
        "email" -> s.get(K.opsSvcEmail)
        "ai" -> s.get(K.opsSvcAi)
        "api" -> s.get(K.opsSvcApi)
        "backup" -> s.get(K.opsSvcBackup)
        "version" -> s.get(K.opsSvcVersion)
        else -> service.orEmpty()
    }

    /**
     * Builds the per-service detail lines for a health row. An unrecognized service yields an
     * empty list.
     */
    internal fun lines(r: JsonObject): List<String> = buildList {
        when (r.t("service")) {
            "database" -> r.d("latency_ms")?.let {
                add(
                    Format.dotLine(
                        listOf(
                            s.fill(K.opsFigLatency, "ms" to number(it)),
                            s.fill(
                                K.opsFigConnections,
                                "count" to r.t("connections").orEmpty(),
                                "max" to r.t("max_connections").orEmpty(),
                            ),
                        ),
                    ),
                )
                // The connection count and the migration are text, so missing values show as empty
                // placeholders.
                add(s.fill(K.opsFigMigration, "revision" to r.t("migration").orEmpty()))
            }
            "cache", "storage" -> r.d("latency_ms")?.let {
                add(s.fill(K.opsFigLatency, "ms" to number(it)))
            }
            "api" -> if (r["workers"] != null && r["workers"] !is JsonNull) {
                add(
                    Format.dotLine(
                        listOf(
                            s.fill(K.opsFigWorkers, "count" to (r.i("workers") ?: 0)),
                            s.fill(K.opsFigRps, "value" to number(r.d("requests_per_second") ?: 0.0)),
                            r.d("p95_ms")?.let { s.fill(K.opsFigP95, "ms" to number(it)) },
                            s.fill(K.opsFigErrors, "percent" to number((r.d("error_5xx_rate") ?: 0.0) * 100)),
                        ),
                    ),
                )
            }
            "push" -> if (r.t("sent") != null) {
                add(s.get(K.opsFigLast24))
                add(
                    Format.dotLine(
                        listOf(
                            s.fill(K.opsFigSent, "count" to r.t("sent").orEmpty()),
                            s.fill(K.opsFigFailed, "count" to r.t("failed").orEmpty()),
                            s.fill(K.opsFigSuppressed, "count" to r.t("suppressed").orEmpty()),
                            s.fill(K.opsFigPending, "count" to r.t("pending").orEmpty()),
                        ),
                    ),
                )
                // Each suppression reason is shown as its raw code followed by its count.
                r.rows("suppressed_by_reason").forEach {
                    add("${it.t("reason").orEmpty()} · ${it.t("count").orEmpty()}")
                }
            }
            "email" -> if (r.t("accepted") != null) {
                add(s.get(K.opsFigLast24))
                add(
                    Format.dotLine(
                        listOf(
                            s.fill(K.opsFigAccepted, "count" to r.t("accepted").orEmpty()),
                            s.fill(K.opsFigRefused, "count" to r.t("refused").orEmpty()),
                        ),
                    ),
                )
            }
            "backup" -> stamp(r.t("reported_at"))?.let {
                add(s.fill(K.opsFigBackupAt, "when" to it))
                add(s.fill(K.opsFigBackupMax, "hours" to r.t("max_age_hours").orEmpty()))
                r.t("detail")?.let(::add)
            }
            "version" -> {
                r.t("release_sha")?.let { add(s.fill(K.opsFigVersion, "sha" to it)) }
                stamp(r.t("started_at"))?.let { add(s.fill(K.opsFigStarted, "when" to it)) }
                // Unlike the other version lines, the migration line is always added, with an
                // empty revision when it is missing.
                add(s.fill(K.opsFigMigration, "revision" to r.t("migration").orEmpty()))
            }
        }
    }

    /**
     * One row per service object, in server order. Each row carries its raw service key together
     * with its display name, state word, tone and detail lines.
     */
    suspend fun health(): List<ServiceRow> = objects(api.get("/admin/health")).map { r ->
        ServiceRow(
            r.t("service").orEmpty(),
            serviceName(r.t("service")),
            stateWord(r.t("state")),
            stateTone(r.t("state")),
            r.t("reason")
                // The version row never shows a reason.
                ?.takeIf { r.t("service") != "version" }
                ?.let { Format.dotLine(listOf(s.get(K.opsUnavailable), reason(it))) },
            lines(r),
        )
    }

    suspend fun activity(page: Int, size: Int): ActivityPage {
        // The page and the size are sent as query strings, and the response must be an object
        // holding data and pagination.
        val d = api.get("/admin/audit-events", mapOf("page" to page.toString(), "page_size" to size.toString())) as JsonObject
        val items = objects(d["data"]).map { r ->
            // The actor's name is isolated so its direction does not reorder the rest of the line.
            val actor = r.t("actor_en") ?: r.t("actor_ar")
            ActivityRowView(
                r.t("id").orEmpty(),
                r.said(s, "label") ?: "",
                Format.dotLine(
                    listOf(
                        actor?.let { "\u2068$it\u2069" },
                        r.o("hospital")?.name() ?: s.get(K.opsPlatform),
                    ),
                ),
                stamp(r.t("occurred_at")),
            )
        }
        // A missing pagination block or has_next flag counts as no next page, which stops further
        // paging.
        return ActivityPage(items, d.o("pagination")?.on("has_next") ?: false)
    }

    /** One line per store platform with its new-review count, or why there is none. */
    suspend fun storeLines(): List<StoreLine> {
        val counts = api.get("/admin/store-reviews/new-counts") as JsonObject
        // Both platforms are always listed in this order, whatever the response holds. A platform
        // missing from the response reads as unknown.
        return listOf("ios", "android").map { platform ->
            val row = counts.o(platform)
            val line = when (row?.t("state")) {
                "unconfigured" -> s.get(K.strLineUnconfigured)
                "error" -> s.get(K.strLineError)
                "known" -> if (StoreReviews.notPublished(platform, row)) {
                    s.get(K.strLineNotPublished)
                } else {
                    // Inside the known branch the row is never null, so the safe call only guards
                    // the count. A missing count shows as 0.
                    s.fill(K.strNewCount, "count" to (row?.i("count") ?: 0))
                }
                else -> s.get(K.strLineUnknown)
            }
            StoreLine(
                platform,
                Format.dotLine(listOf(storeName(s, platform), line)),
                "/admin/store-reviews?platform=$platform",
            )
        }
    }

    /**
     * The `total_items` of the open support tickets, asked with a one-item page.
     * Any failure other than cancellation counts as zero.
     */
    suspend fun supportWaiting(): Int = try {
        (api.get("/admin/support/tickets", mapOf("state" to "OPEN", "page_size" to "1")) as JsonObject)
            .o("pagination")?.i("total_items") ?: 0
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that coroutine cancellation still propagates instead of
        // being turned into zero by the catch-all below.
        throw e
    } catch (e: Throwable) {
        0
    }

    /** The centre's one support line, `null` when nobody is waiting. */
    fun supportWaitingLine(n: Int): String? =
        n.takeIf { it > 0 }?.let { s.fill(K.supportAdminWaiting, "count" to it) }

    /**
     * Reads the label for a state through adminStateLabel, which also gives the account figures
     * their names.
     */
    fun stateLabel(state: String) = adminStateLabel(s, state)

    companion object {
        /** Account states to filter by; the empty first entry stands for all of them. */
        val STATES = listOf("", "verified", "waiting", "preliminary", "rejected", "closed")

        /**
         * Whether [p] may open [route]: broadcasts need
         * `notification.send_platform`, every other admin page
         * `verification.review`, anything else is open.
         */
        fun allowed(p: Principal, route: String): Boolean {
            // The query string is removed before matching, so "/admin/accounts?state=waiting" is
            // judged as an admin page.
            val path = route.substringBefore('?')
            return when {
                // Broadcasts are checked first and need only the platform send permission, not
                // verification.review.
                path == "/admin/broadcasts" -> p.can("notification.send_platform")
                // Every other path under /admin/ needs verification.review. Paths outside the
                // admin prefix are allowed.
                path.startsWith("/admin/") -> p.can("verification.review")
                else -> true
            }
        }

        /** The admin centre's tabs, in order. */
        val TABS: List<String> = listOf(
            "/admin/center", "/admin/verifications", "/admin/accounts", "/admin/reports", "/admin/broadcasts",
        )

        // Keeps TABS in order and drops those the principal may not open, so without
        // verification.review only broadcasts can remain.
        fun tabs(p: Principal): List<String> = TABS.filter { allowed(p, it) }

        // Only the query is removed, so an exact tab path matches, while a sub-path such as
        // "/admin/accounts/5" is not a tab.
        fun isTab(route: String) = route.substringBefore('?') in TABS
    }
}
