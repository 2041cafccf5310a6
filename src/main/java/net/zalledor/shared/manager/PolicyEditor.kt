/*
 * Models a manager's edit of one scheduling policy at one scope, with each control kind getting
 * read methods and setters that take a PolicyDraft and return a changed copy, so the editor itself
 * holds only the policy JSON, the scope and the clock. A draft starts from the saved value through
 * start, is changed through the setters and checked by changed, blocked and the error methods. An
 * impact read through the session's API client comes next, and canSave needs that read's view
 * before save sends the version. Numeric rules travel as typed text turned into JSON by typed,
 * while every other kind works on the draft's JSON value directly. A refused save hands back the
 * draft with the server's reasons and, for a version that is not later than the latest, a moved
 * date.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.round
import kotlin.time.Clock
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import net.zalledor.shared.api.ApiClient
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * A manager changing one scheduling policy at one scope.
 *
 * Pure logic: it turns the rule into a draft, checks the draft, reads the
 * change's impact and saves it as a dated version. The descriptions,
 * defaults and limits belong to the rule; the editor does not know what any
 * code means beyond choosing a control for it.
 */
class PolicyEditor(
    private val session: Session,
    private val s: Strings,
    private val rules: WardRules,
    internal val policy: JsonObject,
    /** The scope the change is made at, sent with the impact read and the save. */
    private val scopeType: String,
    private val scopeId: String?,
    /** "Today" on the device's own clock. Injected so a test can fix it; the
     *  effective date picker's floor and default come from here. */
    private val today: () -> LocalDate,
) {
    /**
     * Builds an editor for a department scope from a rule code; an unknown code yields an empty
     * policy object, so code and type fall back to empty strings, the rule gets option controls,
     * and today comes from the system clock in the device's zone.
     */
    constructor(
        session: Session,
        s: Strings,
        rules: WardRules,
        code: String,
        dept: String,
    ) : this(
        session,
        s,
        rules,
        rules.policy(code) ?: JsonObject(emptyMap()),
        "DEPARTMENT",
        dept,
        { Clock.System.todayIn(TimeZone.currentSystemDefault()) },
    )

    /**
     * Read through the session on each use rather than held, so calls go through whatever client
     * the session holds at that moment.
     */
    private val api: ApiClient get() = session.api

    /** The rule's code. */
    val code: String = t(policy, "code") ?: ""

    /**
     * Empty when the rule has no policy_type, which makes kind fall through to options.
     */
    private val type: String = t(policy, "policy_type") ?: ""
    /**
     * These three types share the typed-number path: pending, changed and atDefault read the text
     * field instead of the draft's JSON value.
     */
    private val numeric: Boolean = type in setOf("NUMERIC", "DURATION", "RATIO")
    /**
     * Kept as raw JSON: an object for keyed kinds, an array for the ladder, a primitive for
     * numbers; null when the rule documents no default.
     */
    private val documented: JsonElement? = policy["default"]
    /**
     * A missing minimum acts as zero in typed and rangeText; a missing maximum leaves the top
     * open.
     */
    private val min: Double? = d(policy, "minimum")
    private val max: Double? = d(policy, "maximum")

    /** How to edit this rule, by its type. A composite value has one way to
     *  edit it, keyed by the rule's code. */
    val kind: EditorKind = when {
        // Checked first, so a numeric type never reaches the composite branch.
        numeric -> EditorKind.number
        type == "BOOLEAN" -> EditorKind.toggle
        // Only a composite picks its control by code; any type that is not numeric, boolean or
        // composite gets options.
        type == "COMPOSITE" -> when (code) {
            "night_quota_per_nurse" -> EditorKind.band
            "weekend_pattern_target" -> EditorKind.counts
            "fairness_weights" -> EditorKind.weights
            "national_share_factors" -> EditorKind.factors
            "coverage_escalation_steps" -> EditorKind.ladder
            // Any other composite is edited as a list of lead days.
            else -> EditorKind.leadDays
        }
        else -> EditorKind.options
    }

    val name: String get() = rules.name(policy)
    /**
     * Falls back to the Arabic description and then to an empty string.
     */
    val description: String get() = said(policy, s, "description") ?: t(policy, "description_ar") ?: ""

    /**
     * The number text is the saved value's display text, severity the saved severity and the
     * effective date today, so a fresh draft sits on the current values with no errors.
     */
    fun start(): PolicyDraft = PolicyDraft(
        value = policy["value"],
        number = rules.policyValueText(policy["value"]),
        severity = t(policy, "severity") ?: "",
        from = today().toString(),
        error = null,
        fieldErrors = emptyMap(),
    )

    // NUMERIC / DURATION / RATIO ------------------------------------------

    /** What is typed, checked against the rule's own range; null when it is
     *  not a number or is out of range. */
    private fun typed(d: PolicyDraft): JsonPrimitive? {
        // Trimmed then parsed; text that does not parse skips the block and yields null. Example:
        // with minimum 1 and maximum 12, "13" is null and " 4 " gives 4.
        d.number.trim().toDoubleOrNull()?.let { n ->
            if (n < (min ?: 0.0)) return null
            // Both bounds are inclusive, so a value equal to the minimum or the maximum passes.
            if (max != null && n > max) return null
            // A whole number goes out as an integer, anything else keeps its
            // fraction.
            val exact = if (n == round(n)) JsonPrimitive(n.toLong()) else JsonPrimitive(n)
            // Example: "4" and "4.0" both become the integer 4, while "2.5" stays 2.5, so a whole
            // number compares and sends the same however it was typed.
            return exact
        }
        return null
    }

    /** What the editor would send right now — the number as a JSON value for
     *  a numeric rule, the draft's own structured value otherwise. */
    private fun pending(d: PolicyDraft): JsonElement? = if (numeric) typed(d) else d.value

    /**
     * Empty text is not flagged here; it only leaves pending null, so changed is false and no save
     * is offered.
     */
    fun numberInvalid(d: PolicyDraft): Boolean = d.number.trim().isNotEmpty() && typed(d) == null
    /**
     * Example: minimum 1 and maximum 12 read "1 – 12", and a rule with neither reads "≥ 0"; whole
     * numbers print without a fraction through num.
     */
    fun rangeText(): String = "${if (max == null) "≥ " + num(min ?: 0.0) else num(min ?: 0.0) + " – " + num(max)}"

    /** Keeps only what types into a number — a letter or a sign never lands. */
    fun setNumber(d: PolicyDraft, text: String): PolicyDraft =
        d.copy(number = buildString { for (ch in text) if (ch.isDigit() || ch == '.') append(ch) })

    // BOOLEAN --------------------------------------------------------------

    /** Whether the rule marks its switch as locked. */
    val toggleLocked: Boolean get() = on(policy, "locked")
    /**
     * Anything but a JSON true, including a missing or non-boolean value, reads as off.
     */
    fun toggleOn(d: PolicyDraft): Boolean = (d.value as? JsonPrimitive)?.booleanOrNull == true
    fun toggleText(d: PolicyDraft): String =
        s.get(if (toggleOn(d)) K.yes else K.no)

    /** Sets the toggle — a value and nothing between. */
    fun setToggle(d: PolicyDraft, on: Boolean): PolicyDraft = d.copy(value = JsonPrimitive(on))

    // ENUMERATED rule ------------------------------------------------------

    fun options(d: PolicyDraft): List<OptionRow> {
        // A value that is not an array counts as nothing chosen.
        val chosen = (d.value as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()
        // Rows come only from allowed, in its order; a chosen code that allowed lacks gets no row.
        val allowed = (policy["allowed"] as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()
        return allowed.map { OptionRow(it, rules.optionLabel(it), chosen.contains(it)) }
    }

    /** Toggles an option in or out of the rule's value. */
    fun toggleOption(d: PolicyDraft, option: String): PolicyDraft {
        // Starts from the codes already chosen, in their order; a value that is not an array
        // starts empty.
        val s = ((d.value as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()).toMutableList()
        // A present code is removed and an absent one appended last, so repeated taps flip the
        // same code in and out.
        if (s.contains(option)) s.remove(option) else s.add(option)
        return d.copy(value = JsonArray(s.map { JsonPrimitive(it) }))
    }

    /** The night band as `[lowest, highest]`; `[0, 0]` when the value holds
     *  no pair. */
    fun band(d: PolicyDraft): List<Int> {
        val v = d.value as? JsonArray
        // Entries past the second are ignored, and an end that is not a number reads as 0 through
        // intOf.
        return if (v == null || v.size < 2) listOf(0, 0)
        else listOf(intOf(v[0]), intOf(v[1]))
    }

    /** Sets both ends of the band, each kept within 0 and the count ceiling. */
    fun setBand(d: PolicyDraft, low: Int, high: Int): PolicyDraft =
        d.copy(value = JsonArray(listOf(JsonPrimitive(low.coerceIn(0, CEILING)), JsonPrimitive(high.coerceIn(0, CEILING)))))

    // Keyed values: counts, weights and factors -----------------------------
    //
    // The keys are those of the documented default, followed by any the
    // draft's value adds; no key is named here.

    private fun keys(d: PolicyDraft): List<String> {
        // The default's keys come first, in the order of the default object.
        val doc = (documented as? JsonObject)?.keys ?: emptySet()
        // A key the value has but the default lacks still gets a row.
        val extra = ((d.value as? JsonObject)?.keys ?: emptySet())
        // Example: a default with keys a and b and a value with b and c gives rows a, b, c.
        return (doc + extra).toList().let { docKeys -> (docKeys + extra.filter { it !in docKeys }) }
    }

    /**
     * A value that is not an object reads as empty, so every row shows its fallback.
     */
    private fun map(d: PolicyDraft): Map<String, JsonElement> =
        (d.value as? JsonObject) ?: emptyMap()

    /** One row per key: the name for the key, the documented default for it,
     *  and the current count. */
    fun counts(d: PolicyDraft): List<CountRow> = keys(d).map { k ->
        val def = (documented as? JsonObject)?.get(k)
        // A count is read as a number and truncated, so 2.7 shows as 2; a missing key shows 0
        // while its default text still shows.
        CountRow(k, rules.optionLabel(k), rules.policyValueText(def), (map(d)[k] as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0)
    }

    fun setCount(d: PolicyDraft, key: String, n: Int): PolicyDraft {
        val m = map(d).toMutableMap()
        // Clamped to 0..99; other keys keep their values, and a key not yet in the value is added.
        m[key] = JsonPrimitive(n.coerceIn(0, CEILING))
        return d.copy(value = JsonObject(m))
    }

    // Shares that sum to one, and factors between zero and one ------------

    private fun pct(v: Double): String =
        s.fill(K.policyPercent, "value" to round(v * 100).toInt())

    /** The documented default for a key as a percentage; null where the rule
     *  documents nothing for the key. */
    private fun docPct(k: String): String? =
        (documented as? JsonObject)?.get(k)?.let { (it as? JsonPrimitive)?.doubleOrNull }?.let { pct(it) }

    /**
     * A missing share reads as 0, and every share is clamped into 0..1 for display and for
     * rebalance.
     */
    fun weights(d: PolicyDraft): List<SliderRow> = keys(d).map { k ->
        val v = ((map(d)[k] as? JsonPrimitive)?.doubleOrNull ?: 0.0).coerceIn(0.0, 1.0)
        SliderRow(k, rules.optionLabel(k), docPct(k), v, pct(v))
    }

    /** Sets one share and rebalances the rest so the shares keep summing to
     *  one. The value moves in 5% steps. */
    fun setWeight(d: PolicyDraft, key: String, value: Double): PolicyDraft {
        // Built from the rows as shown, so clamped and missing shares enter rebalance at their
        // shown values, and default keys with no value still join the split.
        val before = weights(d).associate { it.key to it.value }
        val after = rebalance(before, key, value)
        // Every key is written back, so the saved object holds a value for each row, not just the
        // changed one.
        return d.copy(value = JsonObject(after.mapValues { JsonPrimitive(it.value) }))
    }

    /**
     * Unlike a weight, a missing factor reads as 1, which shows as 100%.
     */
    fun factors(d: PolicyDraft): List<SliderRow> = keys(d).map { k ->
        val v = ((map(d)[k] as? JsonPrimitive)?.doubleOrNull ?: 1.0).coerceIn(0.0, 1.0)
        SliderRow(k, rules.optionLabel(k), docPct(k), v, pct(v))
    }

    /** A factor moves on its own — two factors need not sum to anything, and
     *  neither is locked or raised by the other. */
    fun setFactor(d: PolicyDraft, key: String, value: Double): PolicyDraft {
        val v = value.coerceIn(0.0, 1.0)
        val m = map(d).toMutableMap()
        // Kept to the hundredth: 0.456 becomes 0.46.
        m[key] = JsonPrimitive(round(v * 100) / 100.0)
        return d.copy(value = JsonObject(m))
    }

    // The escalation steps (code: coverage_escalation_steps) ----------------
    //
    // An ORDER, not a set: a chosen step's number is its place in the value.
    // Choosing is still toggling: a step taken away leaves the rest in order,
    // and a step added goes last.

    fun ladder(d: PolicyDraft): List<LadderRow> {
        val chosen = (d.value as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()
        // Shadows the field within this method, holding the default as a list of codes.
        val documented = (this.documented as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()
        // A chosen step that is not in the documented default still has a row.
        val all = (documented + chosen.filter { it !in documented }.distinct())
        // A step's number is its place in the chosen list plus one, and an unchosen step gets 0.
        // Example: chosen [b, a] with default [a, b, c] gives a 2, b 1, c 0.
        return all.map { type -> LadderRow(type, rules.optionLabel(type), chosen.indexOf(type) + 1) }
    }

    fun ladderStep(n: Int): String =
        s.fill(K.policyLadderStep, "n" to n)

    fun toggleStep(d: PolicyDraft, key: String): PolicyDraft {
        val s = ((d.value as? JsonArray)?.map { (it as JsonPrimitive).content } ?: emptyList()).toMutableList()
        // Removing a step keeps the others' relative order, so every later step moves up one
        // place.
        if (s.contains(key)) s.remove(key) else s.add(key)
        return d.copy(value = JsonArray(s.map { JsonPrimitive(it) }))
    }

    // Lead days ------------------------------------------------------------
    //
    // A list of day counts, kept in the order they are entered.

    fun leadDays(d: PolicyDraft): List<Int> = (d.value as? JsonArray)?.map { intOf(it) } ?: emptyList()

    /**
     * Replaces the whole list; the order is whatever the caller built.
     */
    private fun withLeads(d: PolicyDraft, days: List<Int>): PolicyDraft =
        d.copy(value = JsonArray(days.map { JsonPrimitive(it) }))

    fun setLead(d: PolicyDraft, i: Int, v: Int): PolicyDraft {
        val l = leadDays(d).toMutableList()
        // i must be a current index; the day is clamped to 1..180.
        l[i] = v.coerceIn(LEAD_FLOOR, LEAD_CEILING)
        return withLeads(d, l)
    }

    fun removeLead(d: PolicyDraft, i: Int): PolicyDraft {
        val l = leadDays(d).toMutableList()
        // Later entries shift down by one, so an index held for a later row now names the next
        // one.
        l.removeAt(i)
        return withLeads(d, l)
    }

    /**
     * A new lead day starts at 1, the floor, and goes last.
     */
    fun addLead(d: PolicyDraft): PolicyDraft = withLeads(d, leadDays(d) + 1)

    // The default, what it is, and whether the draft is still on it ---------

    /** Whether the rule documents a default at all. */
    val hasDocumented: Boolean get() = policy.containsKey("default")

    /** The documented default as text — null when the default is an object,
     *  which the editor shows through its controls instead. */
    val documentedText: String?
        get() = if (documented is JsonObject) null else rules.policyValueText(documented)

    /** Whether the draft is the documented default now, whatever shape the
     *  rule is. */
    fun atDefault(d: PolicyDraft): Boolean = WardRules.same(pending(d), documented)

    /** Puts the draft back on the documented default. */
    fun restore(d: PolicyDraft): PolicyDraft =
        d.copy(value = documented, number = rules.policyValueText(documented))

    // Nature ---------------------------------------------------------------

    /** Whether this rule offers a choice of severity, read from the rule's
     *  `severity_editable`. */
    val natureEditable: Boolean get() = on(policy, "severity_editable")

    /** Whether the draft holds the rule as hard. */
    fun fixed(d: PolicyDraft): Boolean = d.severity == "HARD"

    /** Sets whether the rule is hard or soft. */
    fun setSeverity(d: PolicyDraft, hard: Boolean): PolicyDraft =
        d.copy(severity = if (hard) "HARD" else "SOFT")

    // Scheduled changes ----------------------------------------------------

    /** The scheduled versions of this rule set at this editor's own scope. */
    private fun mine(): List<JsonObject> = WardRules.scheduled(policy).filter {
        // Scope type and scope id must both match, so versions scheduled at other scopes are left
        // out.
        t(it, "scope") == scopeType && t(it, "scope_id") == scopeId
    }

    fun scheduled(): List<ScheduledRow> {
        // The id of the last own-scope version in list order; only this one, if cancellable, gets
        // the last flag.
        val lastId = mine().lastOrNull()?.let { t(it, "id") }
        return WardRules.scheduled(policy).map { version ->
            val id = t(version, "id") ?: ""
            // Reads as the scheduled label and the value text joined, then the effective-from
            // label and the formatted date.
            val line = Format.dotLine(
                listOf(
                    s.get(K.policyScheduled),
                    rules.policyValueText(version["value"]),
                ),
            ) + " · " + s.get(K.policyEffectiveFrom) + " " +
                Format.dateIso(t(version, "effective_from"), s)
            // Anything other than ORGANIZATION or FACILITY, including a missing scope, is labelled
            // as ward.
            val scopeLabel = s.get(
                when (t(version, "scope")) {
                    "ORGANIZATION" -> K.policyScopeGroup
                    "FACILITY" -> K.policyScopeHospital
                    else -> K.policyScopeWard
                },
            )
            val cancellable = on(version, "cancellable")
            // Rows cover every scheduled version, other scopes included; the last flag is true
            // only for a cancellable version whose id is that last own-scope id.
            ScheduledRow(id, line, scopeLabel, cancellable, cancellable && t(version, "id") == lastId)
        }
    }

    /** Loads a scheduled version into the draft rather than stacking a second
     *  one. */
    fun editScheduled(d: PolicyDraft, id: String): PolicyDraft {
        // An unknown id returns the draft unchanged.
        val s = WardRules.scheduled(policy).firstOrNull { t(it, "id") == id } ?: return d
        // Only the date part is kept, so it matches the ISO day held in from and compared by
        // sameDay.
        val from = (t(s, "effective_from") ?: "").take(10)
        val v = s["value"]
        // Keeps the draft's severity when the version carries none.
        val severity = t(s, "severity") ?: d.severity
        // The number text is refreshed from the version's value so a numeric editor shows it.
        return d.copy(value = v, number = rules.policyValueText(v), severity = severity, from = from)
    }

    /**
     * Returns a result instead of throwing; a success carries no draft, since the draft itself is
     * untouched.
     */
    suspend fun cancelScheduled(id: String): PolicySaved =
        try {
            api.post("/policies/$code/versions/$id/cancel")
            PolicySaved(true, s.get(K.policyScheduledCancelled), null, null)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still stops the caller instead of turning into a
            // failed result.
            throw e
        } catch (e: Throwable) {
            // Any other failure becomes a message through failureMessage.
            PolicySaved(false, failureMessage(e, s), null, null)
        }

    /** The scheduled version of this rule at this scope for the draft's day,
     *  if one exists. */
    private fun sameDay(d: PolicyDraft): JsonObject? =
        mine().firstOrNull { t(it, "effective_from")?.take(10) == d.from }

    /**
     * Taken from the own-scope version already on the draft's day when there is one, else the
     * current value, so the draft is compared with what its save would overwrite.
     */
    private fun baseValue(d: PolicyDraft): JsonElement? =
        sameDay(d)?.get("value") ?: policy["value"]

    /** The saved severity a save on the draft's day would overwrite. */
    private fun baseSeverity(d: PolicyDraft): String =
        sameDay(d)?.let { t(it, "severity") } ?: t(policy, "severity") ?: ""

    fun changed(d: PolicyDraft): Boolean {
        // Number text that is empty, unparseable or out of range counts as no change.
        val v = pending(d) ?: return false
        // A severity change alone is a change, checked before any value.
        if (d.severity != baseSeverity(d)) return true
        val base = baseValue(d)
        return when {
            // Compared as doubles, so 4 and 4.0 match.
            numeric -> (v as? JsonPrimitive)?.doubleOrNull != (base as? JsonPrimitive)?.doubleOrNull
            // An enumerated set: the same codes in another order are no
            // change.
            type == "ENUM" && v is JsonArray && base is JsonArray -> {
                // Sorted on both sides so order does not count: [a, b] against [b, a] is no
                // change.
                val a = v.map { (it as JsonPrimitive).content }.sorted()
                val b = base.map { (it as JsonPrimitive).content }.sorted()
                a != b
            }
            else -> !WardRules.same(v, base)
        }
    }

    /** Why a composite value cannot be saved as it stands — empty, or a band
     *  whose minimum is above its maximum. null when nothing blocks it. */
    fun blocked(d: PolicyDraft): String? {
        // Only composite values are checked here; numbers are checked by typed.
        if (type != "COMPOSITE") return null
        val v = d.value
        // An empty array or object blocks the save.
        if ((v is JsonArray && v.isEmpty()) || (v is JsonObject && v.isEmpty())) {
            return s.get(K.policyNeedsOneEntry)
        }
        if (code == "night_quota_per_nurse") {
            val b = band(d)
            // Example: a band of [5, 3] blocks, while [3, 3] passes.
            if (b[0] > b[1]) return s.get(K.policyMinAboveMax)
        }
        return null
    }

    /** Everything wrong with the value: the local reason first, then the
     *  server's field error for the value. null when there is nothing to say. */
    fun valueError(d: PolicyDraft): String? =
        listOfNotNull(blocked(d), d.fieldErrors["value"]).joinToString(" ").takeIf { it.isNotEmpty() }

    /** The server's reason for the severity itself. */
    fun severityError(d: PolicyDraft): String? =
        d.fieldErrors["severity"]

    /** The draft's general error and any field errors with no control of
     *  their own, joined. */
    fun strayError(d: PolicyDraft): String? {
        val whole = listOfNotNull(d.error)
        // Value and severity errors already show beside their controls through valueError and
        // severityError, so they are left out here rather than shown twice.
        val fields = d.fieldErrors.filterKeys { it != "value" && it != "severity" }.values
        // Joined with a space; null when there is nothing to show.
        return (whole + fields).joinToString(" ").takeIf { it.isNotEmpty() }
    }

    /** The effective date the draft holds. */
    fun fromText(d: PolicyDraft): String = d.from

    /**
     * The text is not checked here; the picker keeps it between firstDay and lastDay.
     */
    fun setFrom(d: PolicyDraft, iso: String): PolicyDraft = d.copy(from = iso)

    /** The first day the picker offers: today. */
    val firstDay: String get() = today().toString()
    /** The last day the picker offers: 400 days from today. */
    val lastDay: String get() = today().plus(DatePeriod(days = 400)).toString()

    // Impact and save ------------------------------------------------------

    /** The impact read: how many published rosters the change reaches, the
     *  server's note, and — when the change would be retroactive — the
     *  earliest safe effective date. */
    @Throws(Failure::class, CancellationException::class)
    suspend fun impact(d: PolicyDraft): ImpactView {
        val q = buildMap<String, String> {
            put("scope_type", scopeType)
            // scope_id is sent only when the scope has one.
            scopeId?.let { put("scope_id", it) }
            put("effective_from", d.from)
        }
        // The response is read as an object whose fields t, on and i then read.
        val o = api.get("/policies/$code/impact", q) as JsonObject
        val earliest = t(o, "earliest_safe_effective_from")
        val retro = on(o, "retroactive")
        val affected = s.fill(
            K.policyAffectedRosters,
            "count" to (i(o, "published_schedules_affected") ?: 0),
        )
        // The note in the app's language, else the Arabic one.
        val note = t(o, "note_" + (if (s.isArabic) "ar" else "en"))
            ?: t(o, "note_ar") ?: ""
        // The earliest safe day is kept only when the change is retroactive and the server gave
        // one, cut to its date part for the picker; otherwise both are null.
        val scope = if (retro && earliest != null) earliest.take(10) else null
        val scopeText = if (retro && earliest != null) Format.dateIso(earliest, s) else null
        return ImpactView(retro, affected, note, scope, scopeText)
    }

    /** Whether the save button is offered: something changed, nothing blocks
     *  it, and an impact has been read that is not retroactive. */
    fun canSave(d: PolicyDraft, view: ImpactView?): Boolean =
        changed(d) && blocked(d) == null && view != null && !view.retroactive

    /** Saves the draft as a version of the rule from its effective date. On a
     *  refusal the draft comes back with the reason. */
    suspend fun save(d: PolicyDraft): PolicySaved {
        // Read before the save, from the same base changed uses, so the confirmation shows what
        // the save replaced.
        val old = rules.policyValueText(baseValue(d))
        val new = rules.policyValueText(pending(d))
        return try {
            api.put(
                "/policies/$code",
                buildJsonObject {
                    // A null pending value, such as unparseable number text, goes out as JSON
                    // null; changed is false for it, so canSave keeps the button off.
                    put("value", pending(d) ?: JsonNull)
                    put("severity", d.severity)
                    put("scope_type", scopeType)
                    // Sent only when the scope has an id, as in the impact read.
                    scopeId?.let { put("scope_id", it) }
                    put("effective_from", d.from)
                },
            )
            // The confirmation carries the change and the date it takes.
            PolicySaved(
                true,
                s.fill(K.policyChanged, "name" to name),
                "$old → $new · ${Format.dateIso(d.from, s)}",
                null,
            )
        } catch (e: CancellationException) {
            // Rethrown so cancellation stops the caller rather than becoming a refusal.
            throw e
        } catch (e: Failure.Domain) {
            // A version that is not later than the latest one is offered the
            // day after the latest instead.
            val from = if (e.code == "POLICY_VERSION_NOT_LATER") {
                ((Format.parseDay(t(e.details, "latest_effective_from"))
                    ?: LocalDate.parse(d.from)).plus(DatePeriod(days = 1))).toString()
            } else {
                // Any other domain refusal keeps the draft's date.
                d.from
            }
            // Example: a latest effective date of the 10th moves from to the 11th, and with no
            // readable latest date the draft's own date plus one day is used. The server's message
            // and field errors land on the draft for the error methods.
            PolicySaved(false, null, null, d.copy(from = from, error = e.serverMessage, fieldErrors = e.fieldErrors))
        } catch (e: Throwable) {
            // Network, forbidden and any other failure get fixed local wording.
            val msg = when (e) {
                is Failure.Network -> s.get(K.errorNetwork)
                is Failure.Forbidden -> s.get(K.forbiddenBody)
                else -> s.get(K.errorGeneric)
            }
            // Field errors are cleared, since this failure carries none and older ones no longer
            // apply.
            PolicySaved(false, null, null, d.copy(error = msg, fieldErrors = emptyMap()))
        }
    }

    /** The reason an impact read failed, with the action-level forbidden
     *  wording. */
    fun impactFailure(e: Throwable): String =
        failureMessage(e, s, s.get(K.actionForbidden))

    /**
     * Exposed so a control can bound its input to the same limit setCount and setBand clamp to.
     */
    val countCeiling: Int get() = CEILING

    /**
     * The top that setLead clamps to, for the lead-day control.
     */
    val leadCeiling: Int get() = LEAD_CEILING

    /**
     * The bottom that setLead clamps to and the day addLead starts at.
     */
    val leadFloor: Int get() = LEAD_FLOOR

    companion object {
        /** The largest count or band value. */
        private const val CEILING = 99
        private const val LEAD_CEILING = 180
        private const val LEAD_FLOOR = 1

        /**
         * An element that is not a number reads as 0, and a fraction truncates toward zero.
         */
        private fun intOf(e: JsonElement): Int = (e as? JsonPrimitive)?.doubleOrNull?.toInt() ?: 0

        /**
         * Example: 3.0 prints "3" and 2.5 prints "2.5".
         */
        private fun num(v: Double): String = if (v == round(v)) v.toLong().toString() else v.toString()

        /** Change one weight and share the difference across the rest in their
         *  own proportions (evenly when they are all zero).
         *
         *  The changed value moves in twentieths; every value is kept to the
         *  hundredth, and any rounding remainder goes to the largest of the
         *  other weights so the sum stays one. */
        internal fun rebalance(weights: Map<String, Double>, key: String, value: Double): Map<String, Double> {
            // Snapped to the nearest twentieth: 0.62 becomes 0.6, and 0.63 (12.6 twentieths)
            // becomes 0.65.
            val target = round(value.coerceIn(0.0, 1.0) * 20) / 20.0
            val others = weights.keys.filter { it != key }
            // A lone weight always becomes 1, whatever value was asked.
            if (others.isEmpty()) return mapOf(key to 1.0)
            val otherSum = others.sumOf { weights[it] ?: 0.0 }
            // Example: {a 0.5, b 0.3, c 0.2} with a set to 0.6 leaves 0.4 to share 3:2, giving b
            // 0.24 and c 0.16.
            val moved = weights.mapValues { (k, old) ->
                if (k == key) target
                else if (otherSum > 0) old * (1.0 - target) / otherSum
                else (1.0 - target) / others.size
            }.mapValues { round(it.value * 100) / 100.0 }.toMutableMap()
            // Example: a set to 0.05 with three others at 0 gives each 0.95/3, rounded to 0.32,
            // for a sum of 1.01 and a remainder of -0.01.
            val remainder = 1.0 - moved.values.sum()
            // A small tolerance absorbs floating error so an exact sum is left alone.
            if (abs(remainder) > 1e-9) {
                // maxBy takes the first of equal values in key order, so in that example the first
                // other weight drops to 0.31.
                val carrier = others.maxBy { moved.getValue(it) }
                moved[carrier] = round((moved.getValue(carrier) + remainder) * 100) / 100.0
            }
            return moved
        }
    }
}
