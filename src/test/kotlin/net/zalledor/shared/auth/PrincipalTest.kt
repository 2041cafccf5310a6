/*
 * Builds a Principal from an /auth/me JSON object through Principal.fromMe and checks what it
 * derives. That covers the permission set, the department scope per permission, and the isManager
 * and hasAssignment flags. Malformed entries, missing fields and null fields are also fed in.
 */
package net.zalledor.shared.auth

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Roles come from the permissions that `/auth/me` returns. */
@RunWith(RobolectricTestRunner::class)
class PrincipalTest {
    /**
     * Parses the JSON text and passes its root object to fromMe.
     */
    private fun me(json: String) = Principal.fromMe(Json.parseToJsonElement(json).jsonObject)

    @Test
    fun headNurseKeepsTheFirstDepartmentScope() {
        val p = me(
            """{"employee_id":"e1","organization_id":"o1","permissions":[
              {"permission":"schedule.generate","scope_type":"department","scope_id":"d1"},
              {"permission":"schedule.generate","scope_type":"department","scope_id":"d2"},
              {"permission":"leave.request","scope_type":"organization","scope_id":"o1"},
              "junk", {"scope_type":"department"}]}""",
        )
        // Two department scopes exist for schedule.generate, and the first listed, d1, wins.
        assertEquals("d1", p.departmentFor("schedule.generate"))
        // An organization scope is not a department, so there is none to return.
        assertNull(p.departmentFor("leave.request"))
        // The "junk" string and the entry without a permission are dropped, and the repeated
        // permission appears once.
        assertEquals(setOf("schedule.generate", "leave.request"), p.permissions)
        assertTrue(p.isManager)
    }

    @Test
    fun nurseIsNoManagerAndNoPermissionsMeansNoAssignment() {
        // A principal holding only leave.request and swap.request, with no organization_id.
        val nurse = me("""{"employee_id":"e2","permissions":[{"permission":"leave.request"},{"permission":"swap.request"}]}""")
        assertFalse(nurse.isManager)
        assertTrue(nurse.can("swap.request"))
        // A missing organization_id reads as an empty string, not null.
        assertEquals("", nurse.organizationId)
        // A null employee_id and null permissions give a principal with no assignment.
        val none = me("""{"employee_id":null,"permissions":null}""")
        assertFalse(none.hasAssignment)
        assertNull(none.employeeId)
    }
}
