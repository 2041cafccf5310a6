/*
 * Edits one department's per-nurse rule kept in a stored policy: a night cap per nurse, or a fixed
 * weekly shift pattern per nurse, as `pattern` decides. `start` turns the stored value into the
 * first draft and keeps it as the saved baseline. `team` loads the eligible nurses and, for caps,
 * fills `suggestions`, which `left` and `add` read, so `team` should run first. Drafts are never
 * changed in place: `add`, `setCap` and `cycle` return copies with the error cleared. `save`
 * writes a draft with one PUT and makes it the new baseline.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlin.math.round

import kotlinx.datetime.DayOfWeek
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put

import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/**
 * The two per-nurse rules - the night cap and the fixed weekly pattern - told
 * apart by their stored rule code.
 */
class NurseRules(
    private val session: Session,
    private val s: Strings,
    private val roster: HeadRoster,
    /** The stored rule: `code`, `editable`, `value` and `severity`. */
    private val policy: JsonObject,
    /** The department the rule applies to. */
    private val dept: String,
) {
    private val api: ApiClient get() = session.api

    /** Suggested night caps by nurse id, read from the roster setup. */
    private var suggestions: Map<String, Int> = emptyMap()

    /** Whether this rule keeps a pattern (else a night cap). */
    val pattern: Boolean = t(policy, "code") == "fixed_work_patterns"

    /** Whether the caller may change the rule, as the stored rule reports it. */
    val editable: Boolean = on(policy, "editable")

    /**
     * Declared after `pattern` because property initializers run in order and `start` reads it.
     * `changed` compares drafts with this, and only a successful `save` replaces it.
     */
    private var saved: NurseDraft = start()

    val title: String get() = s[if (pattern) K.fixedPatternTitle else K.nightCapTitle]
    val intro: String get() = s[if (pattern) K.fixedPatternIntro else K.nightCapIntro]
    val empty: String get() = s[if (pattern) K.fixedPatternEmpty else K.nightCapEmpty]
    val noneLeft: String get() = s[if (pattern) K.fixedPatternNoneLeft else K.nightCapNoneLeft]

    /** The remove action's label. */
    val removeLabel: String get() = s[if (pattern) K.fixedPatternRemove else K.nightCapRemove]

    /** What removing a nurse from the rule means. */
    val removeBody: String get() = s[if (pattern) K.fixedPatternRemoveBody else K.nightCapRemoveBody]

    /** The highest night cap that may be set. */
    val capCeiling: Int get() = CAP_CEILING

    fun removeTitle(name: String): String =
        s.fill(if (pattern) K.fixedPatternRemoveTitle else K.nightCapRemoveTitle, "name" to name)

    /** The rostered nurses of the department who do not run the ward. */
    @Throws(Failure::class, CancellationException::class)
    suspend fun team(): List<TeamNurse> {
        // Reads a single page of at most 100 employees; no further pages are requested.
        val page = api.get("/employees", mapOf("department_id" to dept, "page_size" to "100"))
        // Keeps rows whose rostered flag is set and whose runs_ward flag is not.
        val candidates = listRows(page).filter { on(it, "rostered") && !on(it, "runs_ward") }
        // A fixed pattern has no suggested caps; a night cap reads them from the roster setup.
        val caps: Map<String, JsonElement> =
            if (pattern) emptyMap() else runCatching { o(roster.setup(dept).raw, "night_caps") }
                .onFailure { if (it is CancellationException) throw it }.getOrNull() ?: emptyMap()
        val team = candidates.map { row ->
            val id = t(row, "id") ?: ""
            // Caps are stored as numbers and rounded half to even, so 2.5 becomes 2 and 3.6
            // becomes 4.
            val cap = (caps[id] as? JsonObject)?.let { d(it, "cap") }?.let { round(it).toInt() }
            TeamNurse(
                id = id,
                name = name(row, "display_name") ?: id.take(8),
                hint = cap?.let { s.fill(K.nightCapSuggested, "cap" to it) },
            )
        }
        // Replaced on every call and may hold ids that are not in the team. A failing setup read
        // gives no suggestions rather than failing `team`, and entries without a numeric cap are
        // dropped.
        suggestions = caps
            .mapNotNull { (id, cap) -> (cap as? JsonObject)?.let { d(it, "cap") }?.let { id to round(it).toInt() } }
            .toMap()
        return team
    }

    fun rows(d: NurseDraft, team: List<TeamNurse>): List<NurseRuleRow> {
        // Rows follow the draft map of the active rule, in that map's order.
        val source = if (pattern) d.weeks else d.caps
        return source.keys.map { id ->
            val who = team.firstOrNull { it.id == id }
            // A nurse missing from `team` shows the first eight characters of the id and no hint.
            // For a pattern the caps map is empty, so the cap shows 0.
            NurseRuleRow(
                id,
                who?.name ?: id.take(8),
                who?.hint,
                d.caps[id] ?: 0,
                if (pattern) week(d.weeks.getValue(id)) else emptyList(),
            )
        }
    }

    /**
     * `WEEK` and `DAYS` share indexes, so the week runs Sunday first. A day missing from the map
     * counts as "O", which is off.
     */
    private fun week(w: Map<String, String>): List<WeekDay> = WEEK.mapIndexed { i, key ->
        val code = w[key] ?: "O"
        WeekDay(key, Format.weekdayShort(DAYS[i], s), "${Format.weekday(DAYS[i], s)} ${shiftLabel(s, code)}", code)
    }

    /** The nurses eligible for this rule but yet to be given one. */
    fun left(d: NurseDraft, team: List<TeamNurse>): List<TeamNurse> {
        val on = if (pattern) d.weeks else d.caps
        // `sortedBy` is stable, so nurses inside each group keep their team order.
        val open = team.filter { it.id !in on.keys }
        // A night cap lists nurses with a suggested cap first; a fixed pattern keeps team order.
        return if (pattern) open else open.sortedBy { if (suggestions.containsKey(it.id)) 0 else 1 }
    }

    fun add(d: NurseDraft, id: String): NurseDraft {
        return if (pattern) {
            // A new pattern works mornings, with Friday and Saturday off.
            val template = WEEK.associateWith { if (it == "FRI" || it == "SAT") "O" else "M" }
            // Adding an id that is already present replaces its week. The template is "M" from
            // Sunday to Thursday and "O" on Friday and Saturday.
            d.copy(weeks = d.weeks + (id to template), error = null)
        } else {
            // Start from the suggested cap, else DEFAULT_CAP.
            val cap = suggestions[id] ?: DEFAULT_CAP
            d.copy(caps = d.caps + (id to cap), error = null)
        }
    }

    /**
     * The cap is clamped to the range 0 to CAP_CEILING, so 40 becomes 31 and -2 becomes 0.
     */
    fun setCap(d: NurseDraft, id: String, n: Int): NurseDraft =
        d.copy(caps = d.caps + (id to n.coerceIn(0, CAP_CEILING)), error = null)

    fun cycle(d: NurseDraft, id: String, day: String): NurseDraft {
        // A nurse without a pattern leaves the draft as it is, including any error.
        val w = d.weeks[id] ?: return d
        val current = w[day] ?: "O"
        // The code steps M→E→N→O and then back to M. An unknown code has index -1, so it becomes
        // "M".
        val next = CYCLE[(CYCLE.indexOf(current) + 1) % CYCLE.size]
        return d.copy(weeks = d.weeks + (id to (w + (day to next))), error = null)
    }

    private fun changed(d: NurseDraft): Boolean = if (pattern) d.weeks != saved.weeks else d.caps != saved.caps

    /** Why the rule cannot be stored yet, or `null` when it can. */
    fun blocked(d: NurseDraft): String? {
        // A week with all seven days off blocks the save. This is checked before the change test,
        // so its message wins.
        if (pattern && d.weeks.values.any { it.values.all { c -> c == "O" } }) return s[K.fixedPatternNeedsDay]
        if (!changed(d)) return s[K.fixedPatternNothingToSave]
        return null
    }

    /**
     * Save the rule, optionally dropping one nurse from it in the same write.
     * A failure comes back as an unsaved answer with its message on the draft.
     */
    suspend fun save(d: NurseDraft, removing: String?): NurseSaved {
        // A failing setup read is caught below too and comes back as an unsaved answer.
        return try {
            // The rule takes effect from the start of the next roster period.
            val setup = roster.setup(dept)
            val effective = setup.next.start
            val body: JsonObject = if (pattern) {
                // The nurse being removed is left out of the written body only. The draft is
                // trimmed after the write succeeds.
                val weeks = d.weeks.filterKeys { it != removing }
                // Off days are left out. The template writes SUN to THU as "M" with no FRI or SAT,
                // and `start` reads the missing days back as "O".
                JsonObject(weeks.mapValues { (_, w) ->
                    JsonObject(WEEK.filter { w[it] != "O" }.associateWith { JsonPrimitive(w[it]) })
                })
            } else {
                val caps = d.caps.filterKeys { it != removing }
                JsonObject(caps.mapValues { JsonPrimitive(it.value) })
            }
            api.put(
                "/policies/${t(policy, "code")}",
                buildJsonObject {
                    put("value", body)
                    // Severity is copied from the stored rule, or sent as JSON null when it is
                    // absent.
                    put("severity", policy["severity"] ?: JsonNull)
                    put("scope_type", "DEPARTMENT")
                    put("scope_id", dept)
                    put("effective_from", effective)
                },
            )
            // Runs only after `put` returns. Making this the baseline means `changed` is false
            // until the next edit.
            val next = if (removing == null) d else d.copy(caps = d.caps - removing, weeks = d.weeks - removing)
            saved = next
            NurseSaved(
                Answer(
                    true,
                    s.fill(K.fixedPatternSaved, "date" to Format.dateIso(effective, s)),
                    true,
                ),
                next,
            )
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that it is not turned into a failed answer.
            throw e
        } catch (e: Throwable) {
            // The baseline is not touched; the draft comes back with only its error set.
            NurseSaved(Answer(false, null), d.copy(error = failureMessage(e, s)))
        }
    }

    fun start(): NurseDraft {
        // A value that is not an object gives an empty draft.
        val value = policy["value"] as? JsonObject
        return if (pattern) {
            NurseDraft(
                caps = emptyMap(),
                weeks = (value ?: emptyMap()).mapValues { (_, day) ->
                    WEEK.associateWith { key -> (day as? JsonObject)?.let { t(it, key) } ?: "O" }
                },
                null,
            )
        } else {
            // Each cap is rounded, so 2.7 becomes 3. A value that is not numeric becomes 0.
            NurseDraft(
                caps = (value ?: emptyMap()).mapValues { (_, cap) ->
                    (cap as? JsonPrimitive)?.doubleOrNull?.let { round(it).toInt() } ?: 0
                },
                weeks = emptyMap(),
                null,
            )
        }
    }

    companion object {
        private val WEEK = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")
        private val DAYS = listOf(
            DayOfWeek.SUNDAY, DayOfWeek.MONDAY, DayOfWeek.TUESDAY, DayOfWeek.WEDNESDAY,
            DayOfWeek.THURSDAY, DayOfWeek.FRIDAY, DayOfWeek.SATURDAY,
        )
        /**
         * The order in which `cycle` steps through a day's shift codes, wrapping after "O".
         */
        private val CYCLE = listOf("M", "E", "N", "O")

        /** The night cap a newly added nurse starts with when none is suggested. */
        private const val DEFAULT_CAP = 3

        /** The highest night cap that may be set. */
        private const val CAP_CEILING = 31
    }
}
