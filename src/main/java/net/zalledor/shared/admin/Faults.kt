/*
 * Loads admin telemetry data through the session's API client and turns the raw JSON into
 * localized display strings. page() asks for one page of fault groups with a fixed page size of 30
 * and builds two lines per group that share the same counts but end with different timestamps.
 * samples() builds one dot-joined header and one stack text per sampled report. resolve() marks
 * every report of one error type resolved, so its groups leave the list. Missing fields
 * become empty strings or zero counts, and timestamps that don't parse are dropped instead of
 * failing the call.
 */
package net.zalledor.shared.admin

import kotlin.time.Instant

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.i
import net.zalledor.shared.manager.o
import net.zalledor.shared.manager.objects
import net.zalledor.shared.manager.on
import net.zalledor.shared.manager.t

/**
 * Data for the telemetry admin section: the paged fault-groups list and one group's
 * sampled reports. Backs `/admin/telemetry/errors/groups` and `/admin/telemetry/errors`.
 */
class Faults(private val session: Session, private val s: Strings) {

    /**
     * Read through the session on every access instead of being captured at construction.
     */
    private val api: ApiClient get() = session.api

    /** The selectable time windows, in days, with their labels. */
    val ranges: List<Pair<Int, String>>
        get() = listOf(
            7 to s.get(K.adminErrorsRange7),
            30 to s.get(K.adminErrorsRange30),
            90 to s.get(K.adminErrorsRange90),
        )

    /** One page of fault groups seen within the last [days] days. */
    suspend fun page(days: Int, page: Int): FaultsPage {
        // The cast throws if the response is not a JSON object.
        val root = api.get(
            "/admin/telemetry/errors/groups",
            mapOf("since_days" to "$days", "page" to "$page", "page_size" to "30"),
        ) as JsonObject
        // Both lines repeat count and users_affected; counts ends with last_seen and first ends
        // with first_seen.
        val rows = root["data"].objects().map { datum ->
            FaultRow(
                fingerprint = datum.t("fingerprint").orEmpty(),
                type = datum.t("error_type").orEmpty(),
                message = datum.t("message").orEmpty(),
                counts = countsLine(
                    datum,
                    stamp(datum.t("last_seen"))?.let { s.fill(K.adminErrorsLastSeen, "when" to it) },
                ),
                first = countsLine(
                    datum,
                    stamp(datum.t("first_seen"))?.let { s.fill(K.adminErrorsFirstSeen, "when" to it) },
                ),
            )
        }
        // A missing pagination object or has_next flag counts as the last page.
        val hasNext = root.o("pagination")?.on("has_next") ?: false
        return FaultsPage(rows, hasNext)
    }

    /** The sampled reports behind one fault group. */
    suspend fun samples(fingerprint: String): List<FaultSample> {
        val body = api.get("/admin/telemetry/errors", mapOf("fingerprint" to fingerprint))
        // For example, app_version "2.1" with build "7" gives "v2.1+7", without a build it gives
        // "v2.1", and with no version the part is null.
        return body.objects().map { row ->
            val app = row.t("app_version")?.let { "v$it" + (row.t("build")?.let { b -> "+$b" } ?: "") }
            val header = Format.dotLine(
                listOf(
                    stamp(row.t("created_at")),
                    app,
                    row.t("platform"),
                    row.t("os_version"),
                    row.t("route"),
                    s.get(if (row.on("signed_in")) K.adminErrorsSignedIn else K.adminErrorsAnonymous),
                )
            )
            // A missing or empty stack shows the localized no-stack text instead.
            FaultSample(header, row.t("stack")?.takeIf { it.isNotEmpty() } ?: s.get(K.adminErrorsNoStack))
        }
    }

    /** Marks the reports of error [type] resolved; the answer counts them. */
    suspend fun resolve(type: String): FaultsResolved {
        val body = buildJsonObject { put("error_type", type) }
        return FaultsResolved((api.post("/admin/telemetry/errors/resolve", body) as JsonObject).i("affected") ?: 0)
    }

    // Occurrence and affected-user counts, followed by an optional extra part.
    private fun countsLine(datum: JsonObject, extra: String?): String = Format.dotLine(
        listOf(
            s.fill(K.adminErrorsTimes, "count" to (datum.i("count") ?: 0)),
            s.fill(K.adminErrorsUsers, "count" to (datum.i("users_affected") ?: 0)),
            extra,
        )
    )

    /**
     * An unparseable ISO string gives null, so the caller's timestamp part is left out.
     */
    private fun stamp(iso: String?): String? =
        iso?.let { runCatching { Instant.parse(it) }.getOrNull() }?.let { Format.stamp(it, s) }
}
