/*
 * The server stand-in's in-memory data, loaded once from the seed files (seed.json and the areas'
 * seed-AREA.json beside it). Every top-level array of the seed becomes a table of JSON rows that
 * the area files read and change; the other top-level values stay readable through `seed`. Three
 * things are made at load so the data is always current: a field `X_ago` ("90m", "5h", "3d")
 * becomes `X`, that long before now; a field `X_day` (3, -2) becomes `X`, the date that many days
 * from today; and the month of assignments is laid out around today from the `rota` cycle and each
 * employee's `rota_offset`, less the days of their approved leave. The sign-in state (codes,
 * tokens, sessions) lives in `auth`.
 */
package net.zalledor.stubs.server

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

class Db(val seed: JsonObject) {
    /** The hospital's time zone; "today" is read in it. */
    val zone: ZoneId = ZoneId.of(seed.str("time_zone") ?: "UTC")

    /** Codes, tokens and sessions (Auth.kt). */
    val auth = AuthState()

    private val tables = mutableMapOf<String, MutableList<JsonObject>>()
    private val ids = AtomicLong(1000)

    init {
        val now = now()
        seed.forEach { (name, value) ->
            if (value is JsonArray) tables[name] = value.filterIsInstance<JsonObject>().map { stamp(it, now) }.toMutableList()
        }
        tables["assignments"] = layOutRota().toMutableList()
    }

    fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

    fun today(): LocalDate = LocalDate.now(zone)

    /** The rows of a table; an unknown table starts empty. */
    fun rows(table: String): MutableList<JsonObject> = tables.getOrPut(table) { mutableListOf() }

    fun find(table: String, id: String?): JsonObject? = id?.let { rows(table).firstOrNull { r -> r.str("id") == it } }

    fun insert(table: String, row: JsonObject): JsonObject = row.also { rows(table) += it }

    /** Replaces the row with this id by [change] of it, and returns the new row. */
    fun update(table: String, id: String, change: (JsonObject) -> JsonObject): JsonObject {
        val rows = rows(table)
        val at = rows.indexOfFirst { it.str("id") == id }
        require(at >= 0) { "no $table row $id" }
        return change(rows[at]).also { rows[at] = it }
    }

    /** A new id such as "acc-1001". */
    fun newId(prefix: String): String = "$prefix-${ids.incrementAndGet()}"

    /** `X_ago: "3d"` becomes `X: <now less three days>`; `X_day: 3` becomes `X: <the date three days from today>`. */
    private fun stamp(row: JsonObject, now: Instant): JsonObject {
        val agos = row.keys.filter { it.endsWith("_ago") }
        val days = row.keys.filter { it.endsWith("_day") }
        if (agos.isEmpty() && days.isEmpty()) return row
        val out = LinkedHashMap(row)
        days.forEach { key -> out.remove(key); out[key.removeSuffix("_day")] = JsonPrimitive(today().plusDays(row.int(key)!!.toLong()).toString()) }
        agos.forEach { key ->
            val ago = row.str(key).orEmpty()
            val n = ago.dropLast(1).toLong()
            val d = when (ago.last()) { 'm' -> Duration.ofMinutes(n); 'h' -> Duration.ofHours(n); else -> Duration.ofDays(n) }
            out.remove(key)
            out[key.removeSuffix("_ago")] = JsonPrimitive((now - d).toString())
        }
        return JsonObject(out)
    }

    /**
     * One assignment a day for every employee with a `rota_offset`, from `days_before` today to
     * `days_after` it: the cycle's letter for that day is a shift template code, '-' a day off.
     * Today stands at the cycle's `today_at` (plus the employee's offset), so every run, whatever
     * its date, sees the same days worked and off around today.
     */
    private fun layOutRota(): List<JsonObject> {
        val rota = seed.obj("rota") ?: return emptyList()
        val cycle = rota.str("cycle").orEmpty()
        val templates = rows("shift_templates").associateBy { it.str("code") }
        val today = today()
        return rows("employees").filter { it.int("rota_offset") != null }.flatMap { e ->
            (-(rota.int("days_before") ?: 14)..(rota.int("days_after") ?: 16)).mapNotNull { d ->
                val date = today.plusDays(d.toLong())
                val letter = cycle[Math.floorMod(d + (rota.int("today_at") ?: 0) + e.int("rota_offset")!!, cycle.length)]
                val t = templates[letter.toString()] ?: return@mapNotNull null
                // An approved leave takes the nurse off its days.
                if (rows("leave_requests").any { it.str("employee_id") == e.str("id") && it.str("state") == "APPROVED" && date.toString() in (it.str("date_from") ?: "")..(it.str("date_to") ?: "") }) return@mapNotNull null
                obj(
                    "id" to "as-${e.str("id")}-$date",
                    "employee_id" to e.str("id"),
                    "department_id" to e.str("department_id"),
                    "date" to date.toString(),
                    "shift_template_id" to t.str("id"),
                    "shift_code" to t.str("code"),
                )
            }
        }
    }

    companion object {
        /** The seed file, from the class path (the build copies it beside the classes). */
        /**
         * seed.json, with the tables of every `seed-AREA.json` beside it appended (each area may
         * keep its own seed file).
         */
        fun fromSeed(): Db {
            val url = Db::class.java.getResource("seed.json") ?: error("seed.json is not on the class path")
            val files = java.io.File(url.toURI()).parentFile.listFiles { f -> f.name.matches(Regex("seed-[\\w-]+\\.json")) }
            val merged = LinkedHashMap(Json.parseToJsonElement(url.readText()) as JsonObject)
            for (f in files.orEmpty().sortedBy { it.name }) {
                (Json.parseToJsonElement(f.readText()) as JsonObject).forEach { (name, value) ->
                    val before = merged[name]
                    merged[name] = if (before is JsonArray && value is JsonArray) JsonArray(before + value) else value
                }
            }
            return Db(JsonObject(merged))
        }
    }
}
