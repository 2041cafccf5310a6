/*
 * Turns the admin store-review endpoints into ready-to-show text and shapes for a review
 * workspace. A ReviewFilter value goes into pure helpers such as start, withPlatform, the toggles
 * and drill, and each returns a new one. query turns the same filter into request parameters for
 * both summary and page, so the summary and the cards describe one selection. The only mutable
 * state is counts: takeCounts must have run before acknowledge, which otherwise returns without a
 * request. sync, setPrompts, reply and suggest catch every failure except cancellation and return
 * it as words, while summary and page let failures reach the caller.
 */
package net.zalledor.shared.admin

import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.JoinFact
import net.zalledor.shared.manager.d
import net.zalledor.shared.manager.failureMessage
import net.zalledor.shared.manager.i
import net.zalledor.shared.manager.o
import net.zalledor.shared.manager.objects
import net.zalledor.shared.manager.on
import net.zalledor.shared.manager.rows
import net.zalledor.shared.manager.t
import net.zalledor.shared.requests.Answer

/**
 * The admin's view of the stores' reviews: filters, the summary, pages of review cards, sync,
 * the review prompts and replies.
 *
 * State ids go to [Strings] inside this class and never reach the returned text. Failures become
 * words through [failure], so a framework message never escapes.
 */
class StoreReviews(
    private val session: Session,
    private val s: Strings,
) {
    /**
     * Read through the session on every use rather than kept, so each call goes through whatever
     * client the session holds at that moment.
     */
    private val api: ApiClient get() = session.api

    /** The filter the workspace starts with, read from a route's platform and comma-separated
     *  stars; a filter seeded with either opens the list. */
    fun start(platform: String?, stars: String?): ReviewFilter {
        // Any other platform value, including null or a different case such as "IOS", leaves the
        // store unset.
        val seededPlatform = platform.takeIf { it == "ios" || it == "android" }
        // Missing stars become an empty string, whose one blank piece fails to parse and is
        // dropped. For example "5, 2,x,9,2" gives {5, 2}: trimming lets " 2" through, "x" fails to
        // parse, 9 is out of range and the set folds the duplicate.
        val seededStars = (stars ?: "").split(",")
            .mapNotNull { it.trim().toIntOrNull() }
            .filter { it in 1..5 }
            .toSet()
        // Version, language and period are never seeded from a route, so only the platform and the
        // stars decide whether the list opens at once.
        return ReviewFilter(
            platform = seededPlatform,
            stars = seededStars,
            version = null,
            language = null,
            period = null,
            from = null,
            to = null,
            listMode = seededPlatform != null || seededStars.isNotEmpty(),
        )
    }

    /** The store refinement as choices: All, iOS, Android. */
    val storeChoices: List<Pair<String, String>>
        get() = listOf(
            "" to s[K.strStoreAll],
            "ios" to s[K.strStoreIos],
            "android" to s[K.strStoreAndroid],
        )

    /** "N stars". */
    fun starsLabel(n: Int): String = s.fill(K.strStarsCount, "count" to n)

    /** "N out of 5". */
    fun starsSaid(n: Int): String = s.fill(K.strStarsOutOf, "rating" to n)

    /** A period's name: "Last 7 days", "Last 30 days", or null when no period is set. */
    fun periodLabel(f: ReviewFilter): String? =
        f.period?.let { s[if (it == "7") K.strLast7 else K.strLast30] }

    /** Sets the store, where an empty [p] means all stores, and drops the chosen version. */
    fun withPlatform(f: ReviewFilter, p: String): ReviewFilter =
        f.copy(platform = p.ifEmpty { null }, version = null)

    /** The star refinement toggles one value. */
    fun toggleStar(f: ReviewFilter, n: Int): ReviewFilter =
        f.copy(stars = if (n in f.stars) f.stars - n else f.stars + n)

    /**
     * The star chips read their state here; stars change only through start, toggleStar and
     * drillStars.
     */
    fun hasStar(f: ReviewFilter, n: Int): Boolean = n in f.stars

    /** Versions and languages toggle the same way. */
    fun toggleVersion(f: ReviewFilter, v: String): ReviewFilter =
        f.copy(version = if (f.version == v) null else v)

    /**
     * Choosing the language already selected clears it, so at most one language is ever set;
     * versions behave the same way.
     */
    fun toggleLanguage(f: ReviewFilter, c: String): ReviewFilter =
        f.copy(language = if (f.language == c) null else c)

    /** Drops the period from the view. */
    fun clearPeriod(f: ReviewFilter): ReviewFilter = f.copy(period = null, from = null, to = null)

    /** "Back to summary" leaves the list screen with its refinements intact. */
    fun summaryMode(f: ReviewFilter): ReviewFilter = f.copy(listMode = false)

    /**
     * Jumps from a summary figure into the list. "7" and "30" narrow the list to that window's
     * from and to dates as the summary reported them; any other figure opens the list as it is.
     */
    fun drill(f: ReviewFilter, sum: ReviewSummary?, figure: String): ReviewFilter {
        // Anything that is not one of the two window figures is simply the list.
        if (figure != "7" && figure != "30") {
            // Period and bounds are left as they were, so drilling into "all" keeps any window
            // chosen earlier.
            return f.copy(listMode = true)
        }
        // The window's bounds come from the summary; a view with no summary yet still opens the
        // list, only without the bounds to narrow by.
        val window = sum?.windows?.o(
            if (figure == "7") "last_7_days" else "last_30_days",
        )
        // With a null summary or a missing window, from and to become null while period is still
        // set. query then sends no dates, yet narrowed still counts the view as narrowed.
        return f.copy(
            period = figure,
            from = window?.t("from"),
            to = window?.t("to"),
            listMode = true,
        )
    }

    /** Stars drills to that one star; a version to that one version on its platform. */
    fun drillStars(f: ReviewFilter, n: Int): ReviewFilter = f.copy(stars = setOf(n), listMode = true)

    /**
     * Unlike withPlatform, the platform is copied from the bar as it is, so the version stays
     * paired with its own store.
     */
    fun drillVersion(f: ReviewFilter, v: VersionBar): ReviewFilter =
        f.copy(platform = v.platform, version = v.version, listMode = true)

    /** Whether no refinement is set, the period included. */
    fun noFilter(f: ReviewFilter): Boolean =
        f.platform == null && f.stars.isEmpty() && f.version == null &&
            f.language == null && f.period == null

    /** Whether the filter narrows beyond the platform and the one-and-two-star set. */
    private fun narrowed(f: ReviewFilter): Boolean =
        f.version != null || f.language != null || f.period != null ||
            (f.stars.isNotEmpty() && f.stars != setOf(1, 2))

    /**
     * Builds the request parameters shared by summary and page. Period itself is never sent, only
     * the from and to it produced, and listMode never reaches the server.
     */
    private fun query(f: ReviewFilter): Map<String, String> = buildMap {
        f.platform?.let { put("platform", it) }
        // Sorted so that one set always yields the same text: {5, 1} becomes "1,5".
        if (f.stars.isNotEmpty()) put("stars", f.stars.sorted().joinToString(","))
        f.version?.let { put("version", it) }
        f.language?.let { put("language", it) }
        f.from?.let { put("from", it) }
        f.to?.let { put("to", it) }
    }

    /** A local-time stamp in the user's language, or null when the field is absent or unreadable. */
    private fun stamp(iso: String?): String? {
        // An absent field and one that Instant.parse rejects both give null, so callers treat an
        // unreadable stamp like a missing one.
        val instant = iso?.let { runCatching { Instant.parse(it) }.getOrNull() } ?: return null
        // Formatted with this instance's Strings, so the stamp follows the page's language.
        return Format.stamp(instant, s)
    }

    /** The per-platform unread counts as last read by [takeCounts]. */
    private var counts: JsonObject? = null

    /** Reads the unread counts; a failure is quiet. */
    suspend fun takeCounts() {
        // Only a failed request is swallowed here; cancellation is rethrown so it still stops the
        // calling coroutine.
        try {
            // A successful read replaces the previous object whole; acknowledge works from it
            // later.
            counts = api.get("/admin/store-reviews/new-counts") as JsonObject
        } catch (c: CancellationException) {
            throw c
        } catch (_: Throwable) {
            // Quiet: missing counts leave the last read standing.
        }
    }

    /** The count caption, or the loading caption while [count] is null. */
    fun caption(count: Int?): String =
        if (count == null) s[K.strLoadingCaption]
        else s.fill(K.strShowing, "count" to count)

    /** Loads the summary a filter describes. */
    @Throws(Failure::class, CancellationException::class)
    suspend fun summary(f: ReviewFilter): ReviewSummary {
        // Unlike the calls that return an Answer, this one does not catch its failures, so the
        // caller receives the Failure or the cancellation.
        val raw = api.get("/admin/store-reviews/summary", query(f)) as JsonObject
        // A missing count reads as 0, which is used both for the summary's count and for the
        // second received figure.
        val count = raw.i("count") ?: 0
        val received = raw.o("received") ?: JsonObject(emptyMap())
        val distribution = raw.o("distribution") ?: JsonObject(emptyMap())
        // The floor of 1 keeps the bar division from dividing by zero. With 1★ at 2 and 5★ at 8
        // the peak is 8, so the one-star bar gets 0.25 and the five-star bar 1.0; with every count
        // zero, every bar is 0.
        val peak = (1..5).maxOf { distribution.i(it.toString()) ?: 0 }.coerceAtLeast(1)
        val trendRows = raw.rows("trend")
        // An empty trend has no peak; bars are then measured against 1.
        val trendPeak = trendRows.maxOfOrNull { it.i("count") ?: 0 }?.coerceAtLeast(1) ?: 1
        val filters = raw.o("filters") ?: JsonObject(emptyMap())
        val prompts = raw.o("prompts") ?: JsonObject(emptyMap())
        // One flag drives both the prompts card's enabled value and its on or off wording.
        val promptsOn = raw.on("prompts_enabled")

        // Missing objects were replaced by empty ones above, so lookups on them fall back to 0 or
        // to the no-average wording.
        return ReviewSummary(
            count = count,
            figures = listOf(
                ReviewFigure(s[K.strAverage], averageText(raw) ?: s[K.strNoAverage], "all"),
                ReviewFigure(s[K.strCount], count.toString(), "all"),
                ReviewFigure(s[K.strLast7], received.t("last_7_days") ?: "0", "7"),
                ReviewFigure(s[K.strLast30], received.t("last_30_days") ?: "0", "30"),
            ),
            limited = if (filters.on("versions_truncated") || filters.on("languages_truncated"))
                s.fill(K.strOptionsLimited, "limit" to (filters.i("limit") ?: 0)) else null,
            bars = (5 downTo 1).map { n ->
                val c = distribution.i(n.toString()) ?: 0
                // Bars run from five stars down to one, each measured against the largest single
                // count.
                StarBar(n, starsLabel(n), c, c.toFloat() / peak)
            },
            trend = trendRows.map { w ->
                val c = w.i("count") ?: 0
                // averageText gives null for a week with no average, and that null is passed to
                // Format.dotLine with the count.
                val parts = listOf(s.fill(K.strWeekCount, "count" to c), averageText(w))
                // The week start is shown as a formatted date when Format.parseDay accepts it,
                // otherwise as the raw text, and as an empty string when absent.
                TrendBar(
                    week = Format.parseDay(w.t("week_start"))?.let { Format.date(it, s, false) }
                        ?: (w.t("week_start") ?: ""),
                    line = Format.dotLine(parts),
                    fraction = c.toFloat() / trendPeak,
                )
            },
            versions = raw.rows("versions").take(12).map { w ->
                val platform = w.t("platform") ?: ""
                // storeName gets the raw platform, while the bar keeps an empty string in platform
                // when the field is absent.
                val store = storeName(s, w.t("platform"))
                val h = w.t("version") ?: ""
                val parts = listOf(s.fill(K.strWeekCount, "count" to (w.i("count") ?: 0)), averageText(w))
                // Only the first 12 version rows become bars, in the order the server sent them;
                // the version and language options below are capped at 12 the same way.
                VersionBar(platform = platform, store = store, version = h, line = Format.dotLine(parts))
            },
            prompts = PromptsView(
                on = promptsOn,
                state = s[if (promptsOn) K.strPromptsStateOn else K.strPromptsStateOff],
                windows = listOf(
                    JoinFact(s[K.strLast7], asked(prompts, received, "last_7_days", "last_7_days"), false),
                    JoinFact(s[K.strLast30], asked(prompts, received, "last_30_days", "last_30_days"), false),
                    JoinFact(s[K.strAllTime], asked(prompts, received, "total", "total"), false),
                ),
                stores = listOf("ios", "android").map { p ->
                    JoinFact(storeName(s, p), (prompts.o("by_platform")?.i(p) ?: 0).toString(), true)
                },
                moments = listOf(
                    "active_days" to K.strMomentActiveDays,
                    "leave_approved" to K.strMomentLeave,
                    "swap_approved" to K.strMomentSwap,
                ).map { (key, label) ->
                    JoinFact(s[label], (prompts.o("by_trigger")?.i(key) ?: 0).toString(), true)
                },
            ),
            stores = status(raw.o("stores")),
            versionChoices = filters.stringList("versions").take(12),
            languageChoices = filters.stringList("languages").take(12),
            windows = raw.o("windows") ?: JsonObject(emptyMap()),
            raw = raw,
        )
    }

    /** "★ 4.5", or null with no average. */
    private fun averageText(source: JsonObject): String? =
        source.d("average")?.let { "★ " + number(it) }

    /** The string contents of an array field; anything else is skipped. */
    private fun JsonObject.stringList(key: String): List<String> =
        (get(key) as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }

    /** "N asked" joined to "N arrived". */
    private fun asked(prompts: JsonObject, received: JsonObject, askedKey: String, arrivedKey: String): String =
        Format.dotLine(
            listOf(
                s.fill(K.strPromptsAsked, "count" to (prompts.i(askedKey) ?: 0)),
                s.fill(K.strPromptsArrived, "count" to (received.i(arrivedKey) ?: 0)),
            ),
        )

    /**
     * Builds one status card per store. The list is empty only when the stores object is missing
     * or empty; otherwise it always holds iOS then Android, even when one of them has no row.
     */
    private fun status(stores: JsonObject?): List<StoreStatus> {
        if (stores == null || stores.isEmpty()) return emptyList()
        return listOf("ios", "android").map { platform ->
            val store = stores.o(platform) ?: JsonObject(emptyMap())
            val label = storeName(s, platform)
            val lines = mutableListOf<StatusLine>()
            var problem = false
            // An unconfigured store gets the not-connected line alone; no sync, error, report or
            // listing lines are added to it.
            if (!store.on("configured")) {
                lines += StatusLine(s.fill(K.strStatusNotConnected, "store" to label), false)
            } else {
                // The last successful line only shows once a sync was attempted.
                val attempted = stamp(store.t("attempted_at"))
                // An attempt stamp that is missing or unreadable shows the never-synced line.
                lines += StatusLine(
                    attempted?.let { s.fill(K.strStatusLastSync, "at" to it) } ?: s[K.strStatusNever],
                    false,
                )
                // With no attempt, no success line is shown, so the no-success wording appears
                // only after a sync was tried.
                if (attempted != null) {
                    val succeeded = stamp(store.t("succeeded_at"))
                    lines += StatusLine(
                        succeeded?.let { s.fill(K.strStatusLastSuccess, "at" to it) } ?: s[K.strStatusNoSuccess],
                        false,
                    )
                }
                // An error code is the only thing that marks the card as a problem; report and
                // listing lines never do.
                store.t("error_code")?.let { code ->
                    // The failure names what failed and, for network errors, on which host.
                    val host = store.t("error_host") ?: ""
                    lines += StatusLine(
                        when (code) {
                            "dns_resolution_failed" -> s.fill(K.strErrDns, "host" to host)
                            "connection_timeout" -> s.fill(K.strErrTimeout, "host" to host)
                            "connection_failed" -> s.fill(K.strErrConnection, "host" to host)
                            else -> if (code.startsWith("http_"))
                                // Any code starting with "http_" shows its remainder as the
                                // status, so "http_503" is shown as 503. Every other unknown code
                                // gets the generic wording.
                                s.fill(K.strErrHttp, "status" to code.removePrefix("http_"))
                            else s[K.strErrOther]
                        },
                        true,
                    )
                    problem = true
                }
                // Android's report bucket has its own states.
                if (platform == "android") {
                    // Report states outside the four named values add no line.
                    val reports = when (store.t("reports_state")) {
                        "failed" -> K.strReportsFailed
                        "bucket_not_found" -> K.strReportsBucket
                        "permission_missing" -> K.strReportsPermission
                        "not_configured" -> K.strReportsNotConfigured
                        else -> null
                    }
                    if (reports != null) {
                        lines += StatusLine(s[reports], false)
                    }
                }
                // This runs for both platforms, but notPublished is true only for iOS, so Android
                // never gets this line.
                if (notPublished(platform, store)) {
                    lines += StatusLine(
                        s.fill(K.strNotPublished, "state" to (store.t("listing_state") ?: "")),
                        false,
                    )
                }
            }
            // problem stays false for unconfigured stores and for any store without an error code.
            StoreStatus(platform, label, lines, problem)
        }
    }

    /** The empty list's title: a filtered list and an unfiltered one are worded apart. */
    fun emptyTitle(f: ReviewFilter): String =
        s[if (noFilter(f) || !f.listMode) K.strEmptyTitle else K.strEmptyFilteredTitle]

    /** The same, in the body's words. */
    fun emptyBody(f: ReviewFilter, sum: ReviewSummary?): String {
        // In list mode with any refinement, the filtered wording wins. The summary screen, or an
        // unfiltered list, goes on to the store check.
        if (!noFilter(f) && f.listMode) return s[K.strEmptyFilteredBody]
        // An iOS listing that is not LIVE explains the empty list, while iOS is part of the view.
        val ios = sum?.raw?.o("stores")?.o("ios")
        // A view narrowed to Android skips the iOS explanation, because the iOS listing cannot
        // account for an empty Android list.
        if (ios != null && notPublished("ios", ios) && (f.platform == null || f.platform == "ios")) {
            return s.fill(K.strNotPublished, "state" to (ios.t("listing_state") ?: ""))
        }
        return s[K.strEmptyBody]
    }

    /** The cards [pageNumber] shows, and whether a further page exists. */
    @Throws(Failure::class, CancellationException::class)
    suspend fun page(f: ReviewFilter, pageNumber: Int): ReviewsPage {
        // The page number is added to the same parameters summary uses, so each page comes from
        // the selection the summary describes.
        val raw = api.get("/admin/store-reviews", query(f) + ("page" to pageNumber.toString()))
            as JsonObject
        // Each record under data becomes a card through card.
        val reviews = raw["data"].objects().map(::card)
        // A missing pagination object means no next page, so a reply without one ends paging.
        val hasNext = raw.o("pagination")?.let { it.on("has_next") } ?: false
        return ReviewsPage(reviews, hasNext)
    }

    /** A review card from a wire record; a missing rating is 0 and the reply limit defaults to 350. */
    internal fun card(r: JsonObject): ReviewCard {
        // A trimmed field, or null when absent or blank.
        fun JsonObject.text(key: String): String? = t(key)?.trim()?.ifEmpty { null }

        // Read once, then used both as the card's reply and to choose between the Reply and Edit
        // reply labels.
        val developerReply = r.text("developer_reply")
        // Absent id and platform become empty strings, and a missing rating becomes 0 with the "0
        // out of 5" wording. Version, language and territory are wrapped in U+2066 and U+2069,
        // which forces left-to-right. Reviewer and device use U+2068, which takes the direction of
        // their first strong character.
        return ReviewCard(
            id = r.t("id") ?: "",
            platform = r.t("platform") ?: "",
            rating = r.i("rating") ?: 0,
            stars = starsSaid(r.i("rating") ?: 0),
            date = Format.dateIso(r.t("written_at"), s),
            // Store values are isolated with bidi marks so they keep their direction in the text.
            reviewer = r.text("reviewer")?.let { "\u2068$it\u2069" },
            title = r.text("title"),
            body = r.text("body"),
            meta = Format.dotLine(
                listOf(
                    r.text("app_version")?.let { "\u2066$it\u2069" },
                    storeName(s, r.t("platform")),
                    r.text("language")?.let { "\u2066$it\u2069" },
                    r.text("territory")?.let { "\u2066$it\u2069" },
                    r.text("device")?.let { "\u2068$it\u2069" },
                ),
            ),
            reply = developerReply,
            pending = r.t("reply_state") == "pending_publish",
            canReply = r.on("can_reply"),
            replyLabel = s[if (developerReply == null) K.strReply else K.strEditReply],
            limit = r.i("reply_limit") ?: 350,
        )
    }

    /**
     * Acknowledges the unread counts for the platforms in view. A narrowed view leaves the counts
     * untouched, and a failure is quiet.
     */
    suspend fun acknowledge(f: ReviewFilter) {
        // Nothing is acknowledged until takeCounts has stored counts at least once.
        val counts = counts ?: return
        // A list narrowed by version, language, period, or any star set other than exactly {1, 2}
        // was not seen in full, so it leaves the counts alone. Stars {1, 2} on their own still
        // acknowledge.
        if (narrowed(f)) return
        // Only platforms in view qualify: with no platform set both may be acknowledged, and with
        // one set only that one.
        val acked = listOf("ios", "android").mapNotNull { platform ->
            val row = counts.o(platform) ?: return@mapNotNull null
            // A missing version reads as 0, which is never acknowledged.
            val version = row.i("version") ?: 0
            val state = row.t("state")
            // Only a known or error state with a positive version is acknowledged.
            if ((f.platform == null || f.platform == platform) &&
                (state == "known" || state == "error") && version > 0
            ) platform to version else null
        }
        // No request goes out when no platform qualifies.
        if (acked.isEmpty()) return
        try {
            api.post(
                "/admin/store-reviews/seen",
                buildJsonObject {
                    // With the view on iOS and counts holding ios version 7 known and android
                    // version 3 error, the body is {"versions": {"ios": 7}}.
                    putJsonObject("versions") { acked.forEach { put(it.first, it.second) } }
                },
            )
        } catch (c: CancellationException) {
            // Cancellation still propagates; any other failure is dropped, and counts keeps what
            // it last read.
            throw c
        } catch (_: Throwable) {
            // Nothing announces a failure here.
        }
    }

    /**
     * Pulls the stores, or only [store] when given. The answer carries the added and updated
     * totals, or no text when any store reported an error.
     */
    suspend fun sync(store: String?): Answer {
        // Apart from cancellation, every failure comes back as an Answer marked false with the
        // reason in words, never as a throw.
        return try {
            // A null store syncs every store; otherwise the value goes into the path's query
            // string as it is.
            val query = if (store == null) "" else "?platform=$store"
            val raw = api.post("/admin/store-reviews/sync$query") as JsonObject
            // Every object-valued entry is treated as one store's result, and other values are
            // skipped.
            val entries = raw.entries.mapNotNull { it.value as? JsonObject }
            // Totals add across stores: iOS with 3 added and 1 updated plus Android with 2 added
            // gives 5 added and 1 updated.
            val added = entries.sumOf { it.i("added") ?: 0 }
            val updated = entries.sumOf { it.i("updated") ?: 0 }
            // One store with an error code is enough to drop the text, yet the Answer still
            // reports true.
            val failed = entries.any { it.t("error_code") != null }
            Answer(true, if (failed) null
                else s.fill(K.strSynced, "added" to added, "updated" to updated))
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            Answer(false, failure(e))
        }
    }

    /** Turns the review prompts on or off. */
    suspend fun setPrompts(on: Boolean): Answer {
        return try {
            // The path picks enable or disable from on; no response body is read.
            api.post("/admin/store-reviews/prompts/" + (if (on) "enable" else "disable"))
            // The success text depends only on which way the switch went.
            Answer(true, s[if (on) K.strPromptsEnabled else K.strPromptsDisabled])
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            Answer(false, failure(e))
        }
    }

    /**
     * The length a reply draft is measured by: the trimmed text's characters, with a surrogate
     * pair counted once.
     */
    fun used(text: String): Int {
        // Leading and trailing whitespace never count, so a draft of only spaces measures 0.
        val t = text.trim()
        var i = 0
        var n = 0
        while (i < t.length) {
            // A high surrogate followed by a low one is stepped over as one character, and a lone
            // surrogate counts as one. For example "ok 😀" is 5 chars and measures 4.
            i += if (t[i].isHighSurrogate() && i + 1 < t.length && t[i + 1].isLowSurrogate()) 2 else 1
            n++
        }
        return n
    }

    /** The counter under the box: "n / limit". */
    fun counter(text: String, limit: Int): String = "${used(text)} / $limit"

    /** Whether the draft is over the reply's limit. */
    fun tooLong(text: String, limit: Int): Boolean = used(text) > limit

    /** Why send is disabled, in words; null while sending is possible. */
    fun replyWhy(text: String, limit: Int): String? = when {
        // Empty is checked before length, so a draft gets at most one of the two reasons.
        used(text) == 0 -> s[K.strReplyWhyEmpty]
        // Uses the same measure as counter and tooLong, so the counter, the flag and this reason
        // agree.
        used(text) > limit -> s.fill(K.strErrReplyTooLong, "limit" to limit)
        else -> null
    }

    /** The note shown at the reply box. */
    val publicNote: String get() = s[K.strReplyPublicNote]

    /** The confirmation's title, naming the review's store. */
    fun confirmTitle(r: ReviewCard): String =
        s.fill(K.strConfirmTitle, "store" to storeName(s, r.platform))

    /** The context line over the review: store and date. */
    fun header(r: ReviewCard): String =
        Format.dotLine(listOf(storeName(s, r.platform), r.date))

    /** The review's title and body, one per line. */
    fun quoted(r: ReviewCard): String =
        listOfNotNull(r.title, r.body).joinToString("\n")

    /** The template language to open on: Arabic when the page speaks Arabic, else English. */
    fun templateLanguage(): String = if (s.isArabic) "ar" else "en"

    /** The template languages offered. */
    val templateLanguages: List<Pair<String, String>>
        get() = listOf("ar" to s[K.strTemplateLangAr], "en" to s[K.strTemplateLangEn])

    /** The reply templates in [language]. */
    fun templates(language: String): List<ReplyTemplate> {
        // Built from the chosen language rather than from s, so templates can be in a language
        // other than the page's.
        val seed = Strings.of(language)
        // Keeps the order of TEMPLATES, each key paired with its title and text in that language.
        return TEMPLATES.map { (key, keys) ->
            ReplyTemplate(key, seed[keys.first], seed[keys.second])
        }
    }

    /** The languages a reply may be written in, "auto" first, each code shown in capitals. */
    val replyLanguages: List<Pair<String, String>>
        get() = listOf("auto" to s[K.strReplyLanguageAuto]) +
            LANGUAGES.map { it to it.uppercase() }

    /**
     * Sends a reply. A failed send is told in words and returns no card, so the draft stays.
     */
    suspend fun reply(r: ReviewCard, text: String): Pair<Answer, ReviewCard?> {
        // A success returns an updated copy of the card. A failure returns null in its place,
        // leaving the caller's card and draft as they were.
        return try {
            // The reply is sent trimmed, the same text that used measures.
            val data = api.post(
                "/admin/store-reviews/${r.id}/reply",
                buildJsonObject { put("text", text.trim()) },
            ) as JsonObject
            // The read-back when the server has one, the sent text when it has not.
            val reply = data.t("developer_reply")?.trim()?.ifEmpty { null }
                ?: text.trim()
            // A missing state counts as pending publish, so the card shows as waiting for the
            // store unless the read-back says otherwise.
            val pending = data.t("reply_state") ?: "pending_publish"
            // The label becomes Edit reply, since the card now carries a reply.
            Pair(
                Answer(true, s[K.strReplyAccepted]),
                r.copy(
                    reply = reply,
                    pending = pending == "pending_publish",
                    replyLabel = s[K.strEditReply],
                ),
            )
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            // The card's limit is passed along, so a too-long error without a server limit still
            // names the number the counter used.
            Pair(Answer(false, failure(e, r.limit)), null)
        }
    }

    /**
     * Asks the server for a suggested reply to one review, built from [draft] and, unless it is
     * null or "auto", in the [target] language. A failure is returned in words.
     */
    suspend fun suggest(r: ReviewCard, draft: String, target: String?): Pair<Suggestion?, String?> {
        // The result holds either a suggestion and no error text, or no suggestion and the error
        // text.
        return try {
            val data = api.postWaiting(
                "/admin/store-reviews/${r.id}/reply-suggestion",
                buildJsonObject {
                    // The draft is trimmed as a reply is. A target of null or "auto" sends no
                    // target_language field at all.
                    put("draft", draft.trim())
                    (if (target != "auto") target else null)?.let { put("target_language", it) }
                },
                50_000L,
            ) as JsonObject
            // A missing text becomes an empty suggestion rather than an error, and a blank gloss
            // becomes null.
            Pair(Suggestion(data.t("text") ?: "", data.t("gloss")?.trim()?.ifEmpty { null }), null)
        } catch (c: CancellationException) {
            throw c
        } catch (e: Throwable) {
            Pair(null, failure(e, r.limit))
        }
    }

    /** The reason a reply or suggestion failed, in words; error codes from the server get their
     *  own wording, and a server-sent limit replaces the given one. */
    private fun failure(e: Throwable, limit: Int): String {
        // Only Domain and Paused failures carry a code; any other throwable has a null code and
        // gets the general wording.
        val code = (e as? Failure.Domain)?.code ?: (e as? Failure.Paused)?.code
        // A server-sent limit is read only from a Domain failure's details.
        val detail = (e as? Failure.Domain)?.details?.i("limit")
        // A Domain REPLY_TOO_LONG whose details carry limit 300 says 300 even when the card's
        // limit is 350; without details it uses the passed limit. DRAFT_TOO_LONG falls back to
        // 4000 when no limit was sent.
        return when (code) {
            "REPLY_TOO_LONG" -> s.fill(K.strErrReplyTooLong, "limit" to (detail ?: limit))
            "REPLY_EMPTY" -> s[K.strReplyWhyEmpty]
            "STORE_NOT_CONFIGURED" -> s[K.strErrStoreNotConfigured]
            "STORE_REJECTED" -> s[K.strErrStoreRejected]
            "STORE_UNREACHABLE" -> s[K.strErrStoreUnreachable]
            "AI_UNAVAILABLE" -> s[K.strAiUnavailable]
            "AI_BUSY" -> s[K.strAiBusy]
            "AI_REPLY_REFUSED" -> s[K.strAiRefused]
            "REVIEW_NOT_REPLIABLE" -> s[K.strStarsOnly]
            "AI_LANGUAGE_MISMATCH" -> s[K.strAiLanguageMismatch]
            "DRAFT_TOO_LONG" -> s.fill(K.strAiDraftTooLong, "limit" to (detail ?: 4000))
            else -> failure(e)
        }
    }

    /** The reason an attempt failed, reduced to words. */
    fun failure(e: Throwable): String = failureMessage(e, s)

    /**
     * notPublished needs no instance here and is shared by status and emptyBody; LANGUAGES feeds
     * replyLanguages, which puts "auto" first and shows each code in capitals, so "fr" appears as
     * "FR".
     */
    companion object {
        /** The reply languages offered besides "auto". */
        val LANGUAGES: List<String> = listOf(
            "ar", "en", "fr", "es", "de", "ur", "hi", "tr", "ru", "zh",
            "ja", "ko", "pt", "it", "id", "fa", "bn", "uk", "nl", "sw",
        )

        /** The reply templates: each key with its title and text string keys, in display order. */
        private val TEMPLATES: List<Pair<String, Pair<K, K>>> = listOf(
            "thanks" to (K.strTplThanksTitle to K.strTplThanksText),
            "positive" to (K.strTplPositiveTitle to K.strTplPositiveText),
            "suggestion" to (K.strTplSuggestionTitle to K.strTplSuggestionText),
            "slow" to (K.strTplSlowTitle to K.strTplSlowText),
            "signin" to (K.strTplSigninTitle to K.strTplSigninText),
            "stopped" to (K.strTplStoppedTitle to K.strTplStoppedText),
            "notifications" to (K.strTplNotificationsTitle to K.strTplNotificationsText),
            "chat" to (K.strTplChatTitle to K.strTplChatText),
            "roster" to (K.strTplRosterTitle to K.strTplRosterText),
            "requests" to (K.strTplRequestsTitle to K.strTplRequestsText),
            "swaps" to (K.strTplSwapsTitle to K.strTplSwapsText),
            "reminders" to (K.strTplRemindersTitle to K.strTplRemindersText),
            "language" to (K.strTplLanguageTitle to K.strTplLanguageText),
            "appearance" to (K.strTplAppearanceTitle to K.strTplAppearanceText),
            "privacy" to (K.strTplPrivacyTitle to K.strTplPrivacyText),
            "reliability" to (K.strTplReliabilityTitle to K.strTplReliabilityText),
            "details" to (K.strTplDetailsTitle to K.strTplDetailsText),
            "followup" to (K.strTplFollowupTitle to K.strTplFollowupText),
            "accessibility" to (K.strTplAccessibilityTitle to K.strTplAccessibilityText),
            "sync" to (K.strTplSyncTitle to K.strTplSyncText),
        )

        /** Whether an iOS store row reports a listing state other than LIVE. */
        fun notPublished(platform: String, row: JsonObject?): Boolean =
            platform == "ios" && row?.t("listing_state")?.let { it != "LIVE" } == true
    }
}
