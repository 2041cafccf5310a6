/*
 * Holds optional audit search criteria as an immutable value. Each with-method returns a changed
 * copy, and query turns the set fields into request parameters.
 */
package net.zalledor.shared.manager

import kotlinx.datetime.LocalDate

data class AuditFilters(
    val action: String? = null,
    val actorId: String? = null,
    val actorName: String? = null,
    val entityType: String? = null,
    val entityId: String? = null,
    val subjectName: String? = null,
    val from: LocalDate? = null,
    val to: LocalDate? = null,
    val departmentId: String? = null,
) {
    /**
     * Looks only at the fields that query sends, so actorName and subjectName never
     * change the result.
     */
    fun isEmpty(): Boolean =
        action == null && actorId == null && entityType == null && entityId == null &&
            from == null && to == null && departmentId == null

    fun withAction(code: String?) = copy(action = code)
    fun withActor(id: String?, name: String?) = copy(actorId = id, actorName = name)
    fun withSubject(type: String?, id: String?, name: String?) =
        copy(entityType = type, entityId = id, subjectName = name)
    fun withDates(f: LocalDate?, t: LocalDate?) = copy(from = f, to = t)
    fun withWard(id: String?) = copy(departmentId = id)
    /**
     * LocalDate.parse throws on text that is not an ISO date, and a null string clears that bound.
     */
    fun withDayRange(fc: String?, tc: String?) =
        copy(from = fc?.let { kotlinx.datetime.LocalDate.parse(it) },
             to   = tc?.let { kotlinx.datetime.LocalDate.parse(it) })

    val fromIso: String? get() = from?.toString()
    val toIso:   String? get() = to?.toString()

    companion object { val cleared = AuditFilters() }

    /**
     * Only non-null fields become entries, so cleared gives an empty map; actorName and
     * subjectName are never sent.
     */
    internal val query: Map<String, String> get() = buildMap {
        action?.let { put("action", it) }
        actorId?.let { put("actor_user_id", it) }
        entityType?.let { put("entity_type", it) }
        entityId?.let { put("entity_id", it) }
        from?.let { put("date_from", it.toString()) }
        to?.let { put("date_to", it.toString()) }
        departmentId?.let { put("department_id", it) }
    }
}
