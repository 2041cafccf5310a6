/*
 * Checks ManagerShell's route rules for principals built from a permission list. allowed guards
 * each route by its permissions. tabs picks the tab row. route maps a route carried over from the
 * nurse shell to its manager twin, or to "/forbidden" when the permission behind it is missing.
 */
package net.zalledor.shared.manager

import net.zalledor.shared.auth.Principal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The manager shell's route guard, tabs and landing routes. */
@RunWith(RobolectricTestRunner::class)
class ManagerShellTest {
    /**
     * Every test manager holds employee.view plus the permissions passed in.
     */
    private fun manager(vararg perms: String) = Principal("e1", "o1", setOf("employee.view", *perms))

    @Test
    fun guardedRoutesNeedOneOfTheirPermissions() {
        val m = manager("schedule.view", "coverage.view")
        assertTrue(ManagerShell.allowed(m, "/m/roster?week=2"))
        // Without message.view the messages route is refused.
        assertFalse(ManagerShell.allowed(m, "/m/messages"))
        assertTrue(ManagerShell.allowed(m, "/m/overview"))
        // A null principal is refused everywhere.
        assertFalse(ManagerShell.allowed(null, "/m/roster"))
        assertTrue(ManagerShell.allowed(manager("leave.review"), "/m/requests"))
        // Coverage is a tab until messages take its place.
        assertEquals(listOf("/m/overview", "/m/roster", "/m/coverage", "/m/more"), ManagerShell.tabs(m))
        assertEquals(
            listOf("/m/overview", "/m/roster", "/m/messages", "/m/more"),
            ManagerShell.tabs(manager("schedule.view", "coverage.view", "message.view")),
        )
    }

    @Test
    fun carriedOverRoutesLandOnTheShellsTwinOrForbidden() {
        val m = manager("schedule.view", "leave.request")
        // The query is dropped and /home lands on the overview.
        assertEquals("/m/overview", ManagerShell.route(m, "/home?x=1"))
        // /ward maps to the roster given schedule.view, and /inbox to my-requests given
        // leave.request; without them both give "/forbidden".
        assertEquals("/m/roster", ManagerShell.route(m, "/ward"))
        assertEquals("/m/my-requests", ManagerShell.route(m, "/inbox"))
        assertEquals("/forbidden", ManagerShell.route(manager(), "/ward"))
        assertEquals("/forbidden", ManagerShell.route(manager(), "/inbox"))
        // /notifications maps to its twin with only employee.view.
        assertEquals("/m/notifications", ManagerShell.route(manager(), "/notifications"))
    }
}
