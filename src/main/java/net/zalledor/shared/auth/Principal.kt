/*
 * Parses the permissions array of a `/me` JSON body into a Principal, then answers permission,
 * department-scope and manager checks against it. fromMe walks each entry, skips non-objects and
 * entries without a permission string, adds every permission to a flat set, and records a
 * department scope id for a permission only the first time it appears with scope_type department.
 * The checks afterwards are plain lookups into that set and map.
 */
package net.zalledor.shared.auth

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * The authorization view of `/me`: a flat permission set, plus the department each
 * department-scoped permission is held within.
 */
data class Principal(
    val employeeId: String?,
    val organizationId: String,
    val permissions: Set<String>,
    val departmentScopes: Map<String, String> = emptyMap(),
) {
    /** True when at least one permission is held. */
    val hasAssignment: Boolean get() = permissions.isNotEmpty()

    /** Per-action permission check. */
    fun can(permission: String): Boolean = permission in permissions

    /** The department a permission is held within, for department-scoped calls. */
    fun departmentFor(permission: String): String? = departmentScopes[permission]

    /** True when any managerial permission is held. */
    val isManager: Boolean
        get() = permissions.any { it in MANAGERIAL }

    companion object {
        /**
         * isManager is true when any one of these is held; a permission absent from this set never
         * counts toward it.
         */
        private val MANAGERIAL = setOf(
            "schedule.generate", "schedule.approve", "schedule.publish", "schedule.edit",
            "leave.approve", "leave.review", "swap.approve", "coverage.manage",
            "analytics.view_department", "analytics.view_hospital", "policy.manage", "audit.view",
        )

        /** Parse a `/me` body; only the first department scope of a permission is kept. */
        fun fromMe(me: JsonObject): Principal {
            val perms = mutableSetOf<String>()
            val scopes = mutableMapOf<String, String>()
            // A missing or non-array permissions field yields an empty set, so hasAssignment is
            // false.
            for (p in (me["permissions"] as? JsonArray) ?: JsonArray(emptyList())) {
                val obj = p as? JsonObject ?: continue
                val permission = obj.text("permission") ?: continue
                perms += permission
                val scopeId = obj.text("scope_id")
                // The null check keeps only the first department scope, so schedule.edit in
                // department A and then B maps to A.
                if (obj.text("scope_type") == "department" && scopeId != null && scopes[permission] == null) {
                    scopes[permission] = scopeId
                }
            }
            return Principal(
                employeeId = me.text("employee_id"),
                organizationId = me.text("organization_id") ?: "",
                permissions = perms,
                departmentScopes = scopes,
            )
        }
    }
}
