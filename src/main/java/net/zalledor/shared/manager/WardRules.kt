/*
 * Loads a ward's department-scoped policy rows and turns them into display models: one-line
 * bullets, a grouped rules view and per-rule rows, with values rendered in words. Each row may
 * carry scheduled entries, and the latest department entry for the ward overrides the current
 * value and severity in every summary, so a pending change shows with its start date. The last
 * loaded rows are kept in memory, so `load` must run before `policy` or `toggle` can find a code.
 * Toggling writes the rule's default or off value from the next roster period's start and reports
 * success or failure as an `Answer`.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.put
import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/**
 * The rules of one ward: its department-scoped policy rows, presented as
 * grouped, named rules with their values in words.
 */
class WardRules(
    private val session: Session,
    private val s: Strings,
) {
    /**
     * The department the principal may manage policy for, falling back to the one it may generate
     * schedules for; null when there is no principal or neither grant yields one.
     */
    val dept: String? get() = session.current.principal?.let {
        it.departmentFor("policy.manage") ?: it.departmentFor("schedule.generate")
    }

    /** The rows of the last [load], read by [policy]. */
    internal var last: List<JsonObject> = emptyList()

    /**
     * Fetches the policies for the department and replaces `last` with the grouped rows, so a
     * later `policy` lookup sees only rows that have a group.
     */
    suspend fun load(dept: String): List<JsonObject> {
        val json = session.api.get("/policies", mapOf("department_id" to dept))
        // Rows without a group are left out.
        return objects(json).filter { it["group"] != null && it["group"] !is JsonNull }.also { last = it }
    }

    /** The enabled rules of [dept] as one-line bullets. */
    suspend fun bullets(dept: String): List<RuleRow> =
        load(dept).filter { isOn(it, dept) }.map { p ->
            RuleRow(
                code = p.t("code").orEmpty(),
                name = name(p),
                line = summaryLine(p, dept),
                on = true,
                `fixed` = fixed(p, dept),
                canSwitch = false,
                editable = opens(p),
            )
        }

    /** The whole ward, loaded and presented as rule groups. */
    suspend fun view(dept: String): RulesView = view(load(dept), dept)

    /** The grouped view over already-loaded [rules]. */
    internal fun view(rules: List<JsonObject>, dept: String): RulesView =
        RulesView(
            readOnly = rules.none { it.on("editable") },
            inChargeSeverity = rules.firstOrNull { it.t("code") == "require_shift_in_charge" }?.let { rule ->
                s.get(
                    if (rule.t("severity") == "SOFT") K.policyVariable
                    else K.policyFixed,
                )
            },
            inChargeSoft = rules.firstOrNull { it.t("code") == "require_shift_in_charge" }
                ?.let { it.t("severity") == "SOFT" } ?: false,
            inChargeEditable = rules.firstOrNull { it.t("code") == "require_shift_in_charge" }
                ?.let { opens(it) } ?: false,
            groups = GROUPS.mapNotNull { g ->
                val gated = rules.filter { it.t("group") == g && it.t("code") != "require_shift_in_charge" }
                // A group with no remaining rows is dropped, so groups appear only when non-empty
                // and always in GROUPS order; rows whose group is not in GROUPS never appear, and
                // the shift-in-charge rule is held out because the view's own shift fields show
                // it.
                if (gated.isEmpty()) null
                else RuleGroup(groupTitle(g), gated.map { row(it, dept) })
            },
        )

    /**
     * Builds one grouped-view row; the value shown is the scheduled one when a pending department
     * entry exists, otherwise the current value, and the summary appends "from date" for that
     * entry.
     */
    internal fun row(p: JsonObject, dept: String): RuleRow {
        val sched = pending(p, dept)
        val value = sched?.get("value") ?: p["value"]
        val on = isOn(p, dept)
        // The own-sheet rules always show their entry count, even when switched off, since their
        // on state is just whether the map is non-empty.
        val ownSheet = p.t("code") == "fixed_work_patterns" || p.t("code") == "personal_night_caps"
        val from = sched?.t("effective_from")?.let { Format.dateIso(it, s) }
        // A rule switched off states it plainly instead of its value.
        val summary = Format.dotLine(
            listOf(
                if (!on && !ownSheet) s.get(K.ruleOff) else valueText(p, value),
                from?.let { s.fill(K.ruleFrom, "date" to it) },
            ),
        )
        return RuleRow(
            code = p.t("code").orEmpty(),
            name = name(p),
            line = summary,
            on = on,
            `fixed` = fixed(p, dept),
            canSwitch = p["off"] != null && p["off"] !is JsonNull && p.on("editable"),
            editable = opens(p),
        )
    }

    /** Whether the manager can open an editor for this rule. */
    private fun opens(p: JsonObject): Boolean = isEditable(p)

    /** A fresh editor for one rule. */
    fun editor(code: String, dept: String): PolicyEditor = PolicyEditor(session, s, this, code, dept)

    /** The loaded row for one rule code. */
    fun policy(code: String): JsonObject? = last.firstOrNull { it.t("code") == code }

    // --- toggle & confirm ---

    /** Switches a rule on or off from the next period's start, keeping its severity. */
    suspend fun toggle(dept: String, code: String, on: Boolean): Answer = try {
        // Reads from the rows of the last `load`; with none loaded this throws, and the failure is
        // returned as a negative answer by the catch below.
        val p = policy(code) ?: throw Failure.NotFound(null)
        // A response that is not an object fails the cast and likewise ends in a failed answer.
        val setup = session.api.get("/departments/$dept/roster-setup") as JsonObject
        // A missing next period leaves the effective date as an empty string rather than stopping
        // the request.
        val effective = setup.o("period")?.o("next")?.t("start").orEmpty()
        session.api.put(
            "/policies/$code",
            buildJsonObject {
                // Switching on writes the row's default value and switching off its off value; a
                // missing key is sent as JSON null.
                put("value", p[if (on) "default" else "off"] ?: JsonNull)
                put("severity", p["severity"] ?: JsonNull) // kept as is
                put("scope_type", "DEPARTMENT")
                put("scope_id", dept)
                put("effective_from", effective)
            },
        )
        Answer(true, s.get(K.saved))
    } catch (e: CancellationException) {
        throw e // cancellation is not a failed answer
    } catch (t: Throwable) {
        // Every other error becomes a failed answer carrying the localized failure message.
        Answer(false, failureMessage(t, s))
    }

    /** The confirmation title for switching off the named rule. */
    fun offConfirmTitle(name: String): String =
        s.fill(K.ruleOffConfirmTitle, "name" to name)

    // --- scheduled-change machinery ---

    /** The latest scheduled department entry for the ward, if any. */
    internal fun pending(p: JsonObject, dept: String?): JsonObject? =
        scheduled(p).lastOrNull { it.t("scope") == "DEPARTMENT" && (dept == null || it.t("scope_id") == dept) }

    /** True when the rule is on, counting a scheduled change. */
    internal fun isOn(p: JsonObject, dept: String?): Boolean {
        // The rule's on state: own-sheet rules are on when their map has entries; with no pending
        // entry the row's `enabled` flag decides, defaulting to on when it is missing or not a
        // boolean; otherwise the pending value is on unless it matches the off value.
        val d = pending(p, dept)
        val value = d?.get("value") ?: p["value"]
        val code = p.t("code")
        // The own-sheet rules are on when their map holds an entry.
        if (code == "fixed_work_patterns" || code == "personal_night_caps") {
            return ((value as? JsonObject)?.size ?: 0) > 0
        }
        if (d == null) return (p["enabled"] as? JsonPrimitive)?.booleanOrNull ?: true
        return !isOff(p, d["value"])
    }

    /**
     * A rule with no off value is never off. Booleans compare directly; when neither side is a
     * boolean the values compare in canonical form, so an off of 0 and a value of 0.0 both give
     * "0" and count as off.
     */
    private fun isOff(p: JsonObject, v: JsonElement?): Boolean {
        val off = p["off"]
        if (off == null || off is JsonNull) return false
        // Strings are kept out of the boolean check, so a string "true" never matches a boolean
        // off value.
        val offB = (off as? JsonPrimitive)?.let { if (it.isString) null else it.booleanOrNull }
        val vB = (v as? JsonPrimitive)?.let { if (it.isString) null else it.booleanOrNull }
        return when {
            offB == null && vB == null -> same(off, v)
            else -> offB != null && offB == vB
        }
    }

    /** The bullet's value line, with "from [date]" for a scheduled change. */
    internal fun summaryLine(p: JsonObject, dept: String): String {
        // Unlike `row`, never substitutes the off text; the bullets it feeds are already filtered
        // to enabled rules.
        val d = pending(p, dept)
        val from = d?.t("effective_from")?.let { Format.dateIso(it, s) }
        val prefix = valueText(p, d?.get("value") ?: p["value"])
        return Format.dotLine(listOf(prefix, from?.let { s.fill(K.ruleFrom, "date" to it) }))
    }

    /** The rule's display name; the own-sheet rules have their own titles. */
    fun name(p: JsonObject): String = when (p.t("code")) {
        "fixed_work_patterns" -> s.get(K.fixedPatternTitle)
        "personal_night_caps" -> s.get(K.nightCapTitle)
        else -> net.zalledor.shared.manager.name(p).orEmpty()
    }

    /**
     * The value in words for the known rule codes; any other code, or a
     * value that does not fit its code, falls back to [policyValueText].
     */
    fun valueText(p: JsonObject, v: JsonElement?): String = runCatching {
        // Null for non-numeric values; each `n!!` below then throws, and `runCatching` falls back
        // to the plain rendering, as it does for a failed array or primitive cast.
        val n = (v as? JsonPrimitive)?.doubleOrNull
        when (p.t("code")) {
            "fixed_work_patterns", "personal_night_caps" ->
                s.fill(K.fixedPatternCount, "count" to ((v as? JsonObject)?.size ?: 0))
            "maximum_weekly_hours" -> s.fill(K.shiftHours, "hours" to n!!.rounded())
            "maximum_monthly_hours" -> s.fill(K.shiftHours, "hours" to n!!.rounded())
            "minimum_rest_hours" -> s.fill(K.shiftHours, "hours" to n!!.rounded())
            "maximum_consecutive_work_days" -> s.fill(K.daysCount, "count" to n!!.rounded())
            "maximum_consecutive_nights" -> s.fill(K.ruleNightsCount, "count" to n!!.rounded())
            "forbidden_shift_transitions" -> (v as JsonArray).map { (it as JsonPrimitive).content }
                .joinToString(" \u00b7 ") { t ->
                    s.fill(
                        K.ruleTransitionBan,
                        "from" to shiftLabel(s, t.substringBefore('>')),
                        "to" to shiftLabel(s, t.substringAfterLast('>')),
                    )
                }
            "single_night_block_share" -> when {
                // Only an exact zero reads as off; a null value falls to the else branch, throws
                // and uses the fallback.
                n == 0.0 -> s.get(K.ruleOff)
                else -> s.fill(K.ruleLoneNightShare, "percent" to (n!! * 100).rounded())
            }
            "night_off_days_per_night" -> s.fill(K.ruleDaysPerNight, "count" to n!!.rounded())
            "preferred_night_block_length" -> s.fill(K.ruleNightsCount, "count" to n!!.rounded())
            "preferred_night_block_spacing_days" -> when {
                // Rounding happens before the zero test, so a spacing of 0.4 days shows as off.
                n!!.rounded() == 0 -> s.get(K.ruleOff)
                else -> s.fill(K.daysCount, "count" to n.rounded())
            }
            "minimum_days_between_night_blocks" -> s.fill(K.daysCount, "count" to n!!.rounded())
            "rest_days_after_night_block" -> s.fill(K.daysCount, "count" to n!!.rounded())
            "preferred_consecutive_work_days" -> s.fill(K.daysCount, "count" to n!!.rounded())
            "minimum_fair_share_ratio" -> s.fill(K.ruleSharePercent, "percent" to (n!! * 100).rounded())
            "nationality_balance_enabled" -> ""
            "weekend_pattern_target" -> ""
            // Any other code is rendered by the value's shape alone.
            else -> policyValueText(v)
        }
    }.getOrElse { policyValueText(v) }

    /**
     * `Math.rint` rounds halves to the even integer: 2.5 becomes 2 and 3.5 becomes 4.
     */
    private fun Double.rounded(): Int = Math.rint(this).toInt()

    /**
     * A plain rendering of a POLICY value: booleans print as a check or an
     * x, a missing value as an em-dash.
     */
    fun policyValueText(v: JsonElement?): String = when {
        v == null || v is JsonNull -> "\u2014"
        // Only non-string booleans get a check or an x; a string "true" goes to the option label
        // branch below.
        v is JsonPrimitive && !v.isString && v.booleanOrNull != null ->
            if (v.booleanOrNull!!) "\u2713" else "\u2715"
        v is JsonPrimitive && v.isString -> optionLabel(v.content)
        v is JsonPrimitive -> v.content
        v is JsonArray -> v.joinToString(", ") { policyValueText(it) }
        // Object entries print in the map's own order as "label: value" pairs, each value rendered
        // recursively.
        v is JsonObject -> v.entries.joinToString(" \u00b7 ") { (k, x) -> "${optionLabel(k)}: ${policyValueText(x)}" }
        else -> "\u2014"
    }

    /** A machine code's display label. */
    fun optionLabel(code: String): String = net.zalledor.shared.manager.optionLabel(s, code)

    /**
     * A pending scheduled severity takes precedence over the current one; only HARD counts as
     * fixed.
     */
    private fun fixed(p: JsonObject, dept: String): Boolean =
        (pending(p, dept)?.t("severity") ?: p.t("severity")) == "HARD"

    /**
     * Any group other than the first three takes the fairness title.
     */
    private fun groupTitle(g: String) = s.get(
        when (g) {
            "rest" -> K.rulesGroupRest
            "hours" -> K.rulesGroupHours
            "coverage" -> K.rulesGroupCoverage
            else -> K.rulesGroupFairness
        },
    )

    /**
     * Shared rule-code sets and the helpers for editability and value comparison, used without a
     * loaded ward.
     */
    companion object {
        /** `fixed_work_patterns`: the ward's fixed weekly pattern, edited on its own sheet. */
        const val FIXED_PATTERN = "fixed_work_patterns"
        const val NIGHT_CAP = "personal_night_caps"

        // The fixed order of groups in the rules view.
        private val GROUPS = listOf("rest", "hours", "coverage", "fairness")

        /** The composite rules that have an editor. */
        private val COMPOSITE_EDITORS = setOf(
            "night_quota_per_nurse",
            "weekend_pattern_target",
            "fairness_weights",
            "national_share_factors",
            "coverage_escalation_steps",
            "certification_expiry_warning_days",
            "fixed_work_patterns",
            "personal_night_caps",
        )

        /** Whether the rule is edited on its own sheet. */
        fun ownSheet(code: String): Boolean = code == "fixed_work_patterns" || code == "personal_night_caps"

        // The rule's scheduled entries; `pending` takes the last one matching the department
        // scope.
        internal fun scheduled(p: JsonObject): List<JsonObject> = objects(p["scheduled"])

        /** Whether the manager can configure this rule. */
        internal fun isEditable(p: JsonObject): Boolean {
            // A rule not flagged editable is never editable, whatever its type.
            if (!p.on("editable")) return false
            val type = p.t("policy_type")
            // Composite rules are editable only when their code has a dedicated editor; other
            // types must be one of the simple kinds below.
            if (type == "COMPOSITE") return p.t("code") in COMPOSITE_EDITORS
            return type in setOf("NUMERIC", "DURATION", "RATIO", "BOOLEAN", "ENUM")
        }

        /** Whether two values are equal once written in canonical form. */
        internal fun same(a: JsonElement?, b: JsonElement?): Boolean = canonical(a) == canonical(b)

        // Key-sorted, so two objects with the same entries in a different order compare equal.
        // Non-integral numbers round to four decimals: 0.333333 becomes rint(3333.33) / 10000 =
        // 0.3333. Non-numeric primitives such as booleans use their raw content, and strings are
        // quoted so "8" stays distinct from 8.
        internal fun canonical(v: JsonElement?): String = when {
            v == null || v is JsonNull -> "null"
            v is JsonObject -> v.keys.sorted().joinToString(",", "{", "}") { "\"$it\":${canonical(v[it])}" }
            v is JsonArray -> v.joinToString(",", "[", "]") { canonical(it) }
            v is JsonPrimitive && v.isString -> "\"${v.content}\""
            v is JsonPrimitive -> v.doubleOrNull?.let {
                // Integral doubles carry no ".0", so 8.0 equals 8.
                if (it == Math.rint(it)) it.toLong().toString() else Math.rint(it * 10_000.0) / 10_000.0
            }?.toString() ?: v.content
            else -> v.toString()
        }
    }
}
