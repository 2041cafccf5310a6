/*
 * Loads a department's staffing requirements and shift templates, shapes them into per-weekday
 * rows of shifts with headcount and rules, and writes changes back. The department comes from the
 * session principal's permission grants. load fetches both lists at the same time, and day and
 * dayOf join requirements to templates by template id for one weekday. save puts one shift's
 * headcount while resending that shift's stored raw rules, and copy replicates one weekday onto
 * others. Both turn failures into an Answer but rethrow cancellation, so coroutine cancellation
 * still propagates.
 */
package net.zalledor.shared.manager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

import net.zalledor.shared.api.Failure
import net.zalledor.shared.auth.Session
import net.zalledor.shared.auth.failureText
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Answer

/**
 * The department coverage policy: required headcount and hard or variable
 * rules per shift template per weekday. The weekday codes are the wire
 * (uppercase English) shape; only labels render in locale.
 */
class Staffing(private val session: Session, private val s: Strings) {

    /**
     * Takes the department bound to the view grant and falls back to the one bound to the
     * schedule-generate grant; it is null when there is no principal or neither grant yields a
     * department.
     */
    val dept: String?
        get() {
            val p = session.current.principal
            return p?.departmentFor("staffing_requirement.view") ?: p?.departmentFor("schedule.generate")
        }

    /**
     * An exact match between dept and the department bound to the manage grant allows editing;
     * otherwise only the unbound case below can allow it.
     */
    fun canEdit(dept: String): Boolean {
        val p = session.current.principal
        val manages = p?.departmentFor("staffing_requirement.manage")
        if (manages == dept) return true
        // A manage grant that is not bound to a department applies everywhere
        return manages == null && p != null && p.can("staffing_requirement.manage")
    }

    fun note(canEdit: Boolean): String =
        s.get(if (canEdit) K.staffingLede else K.staffingReadOnly)

    /**
     * i must be 0..6 in WEEKDAYS order, where 0 is Sunday; any other value throws
     * IndexOutOfBoundsException.
     */
    fun dayShort(i: Int): String = s.get(SHORT[i])
    fun dayName(code: String) = optionLabel(s, code)
    val unset: String get() = s.get(K.staffingUnset)

    @Throws(Failure::class, CancellationException::class)
    suspend fun load(dept: String): StaffingData = coroutineScope {
        // Both requests start before either is awaited, so they run concurrently; if one fails,
        // coroutineScope cancels the other and the failure reaches the caller.
        val reqs = async { session.api.get("/departments/$dept/staffing-requirements").objects() }
        val temps = async { session.api.get("/shift-templates", mapOf("department_id" to dept)).objects() }
        StaffingData(reqs.await(), temps.await())
    }

    /** Builds the shift rows of the weekday at [index], in wire weekday order. */
    fun day(data: StaffingData, index: Int): StaffingDay =
        dayOf(WEEKDAYS[index], data.requirements, data.templates)

    internal fun dayOf(
        weekday: String,
        reqs: List<JsonObject>,
        temps: List<JsonObject>,
    ): StaffingDay {
        // When two requirements share a template id for this weekday, associateBy keeps the last
        // one; requirements with no matching template are dropped, because templates drive the
        // rows.
        val byTemplate = reqs.filter { it.t("weekday") == weekday }
            .associateBy { it.t("shift_template_id") }
        // A template is excluded only when provides_coverage is a primitive whose content is
        // "false"; a missing field keeps it, and so does a non-primitive value. A template without
        // a requirement gets a null required value and no rules.
        val shifts = temps.filter { (it["provides_coverage"] as? JsonPrimitive)?.content != "false" }.map { t ->
            val r = byTemplate[t.t("id")]
            // The raw rule objects are kept next to their display form so that save can send them
            // back unchanged.
            val rules = r?.rows("rules").orEmpty()
            StaffingShift(
                templateId = t.t("id") ?: "",
                code = t.t("code") ?: "",
                name = t.name() ?: "",
                time = Format.shiftTime(
                    t.t("start_time").clock(),
                    t.t("end_time").clock(),
                    t.on("is_overnight"), s,
                ),
                headcount = r?.i("required_headcount"),
                rules = rules.map(::rule),
                raw = rules,
            )
        }
        return StaffingDay(weekday, shifts)
    }

    private fun rule(o: JsonObject): StaffRule {
        // Only the exact string "HARD" counts as hard; any other or missing severity is shown as
        // variable.
        val hard = o.t("severity") == "HARD"
        // For example, target "RN" with minimum_count 2 and severity HARD renders as the target's
        // option label, then " ≥ 2 · ", then the fixed-policy label; a missing target or count
        // becomes empty text.
        val text = optionLabel(s, o.t("target").orEmpty()) +
            " ≥ " + o.t("minimum_count").orEmpty() +
            " · " +
            s.get(if (hard) K.policyFixed else K.policyVariable)
        return StaffRule(text, hard)
    }

    fun sheetTitle(shift: StaffingShift, weekday: String) =
        "${shift.name} · ${dayName(weekday)}"

    /**
     * Puts one shift's required headcount for the weekday, clamped to 1..60,
     * together with the shift's existing rules.
     */
    suspend fun save(dept: String, weekday: String, shift: StaffingShift, headcount: Int): Answer =
        try {
            session.api.put(
                "/departments/$dept/staffing-requirements",
                buildJsonObject {
                    put("shift_template_id", shift.templateId)
                    put("weekday", weekday)
                    // For example, 0 is sent as 1 and 75 is sent as 60.
                    put("required_headcount", headcount.coerceIn(1, 60))
                    putJsonArray("rules") {
                        for (rule in shift.raw) add(buildJsonObject {
                            // A rule field that is missing is sent as an explicit JSON null
                            // instead of being left out.
                            put("rule_type", rule["rule_type"] ?: JsonNull)
                            put("target", rule["target"] ?: JsonNull)
                            put("minimum_count", rule["minimum_count"] ?: JsonNull)
                            put("severity", rule["severity"] ?: JsonNull)
                        })
                    }
                },
            )
            Answer(true, s.get(K.staffingSaved), close = true)
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch so that it never becomes a failed
            // Answer.
            throw e
        } catch (e: Throwable) {
            // reauth is set only for Failure.Forbidden, and the text comes from failureMessage
            // rather than failureText.
            Answer(false, null, refusal = failureMessage(e, s), forbidden = e is Failure.Forbidden)
        }

    fun copyBody(source: String) = s.fill(K.staffingCopyBody, "day" to dayName(source))
    fun copyAction(count: Int) = s.fill(K.staffingCopyAction, "count" to count)

    /** Copies the source weekday's requirements onto the target weekdays. */
    suspend fun copy(dept: String, source: String, targets: List<String>): Answer =
        try {
            session.api.post(
                "/departments/$dept/staffing-requirements/copy",
                buildJsonObject {
                    put("source_weekday", source)
                    // Targets are sent in the given order; an empty list sends an empty array and
                    // reports a count of 0.
                    putJsonArray("target_weekdays") { for (t in targets) add(JsonPrimitive(t)) }
                },
            )
            Answer(true, s.fill(K.staffingCopied, "count" to targets.size))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Answer(false, failureText(e, s))
        }

    companion object {
        /**
         * List position defines the index that day() accepts, from 0 for SUN to 6 for SAT, and
         * SHORT must keep the same order.
         */
        val WEEKDAYS = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")

        private val SHORT = listOf(
            K.daySunShort, K.dayMonShort, K.dayTueShort,
            K.dayWedShort, K.dayThuShort, K.dayFriShort,
            K.daySatShort,
        )
    }
}
