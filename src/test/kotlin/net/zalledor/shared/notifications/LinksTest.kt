/*
 * Checks the Links routing rules with no server: which paths are routable, how a link maps to the
 * matching route of the nurse or manager shell, and how normalize sends each role to its own
 * pages.
 */
package net.zalledor.shared.notifications

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which deep links open, and where, per shell and role. */
@RunWith(RobolectricTestRunner::class)
class LinksTest {
    @Test
    fun onlyKnownDestinationsAreRoutable() {
        assertTrue(Links.isRoutable("/home?tab=1"))
        assertTrue(Links.isRoutable("/swap/a1"))
        assertFalse(Links.isRoutable("/ward?day=2"))
        assertFalse(Links.isRoutable("/admin/accounts"))
        // /settings is not routable, so target gives null, the same as for a null link.
        assertNull(Links.target("/settings", inManagerShell = false, isManager = true))
        assertNull(Links.target(null, inManagerShell = false, isManager = true))
    }

    @Test
    fun linksHopToTheShellsTwin() {
        // In the manager shell /schedule maps to /m/my-schedule, and the query is dropped.
        assertEquals("/m/my-schedule", Links.target("/schedule?day=2", inManagerShell = true, isManager = false))
        assertEquals("/messages/c1", Links.target("/messages/c1", inManagerShell = true, isManager = true))
        // Outside it, /ward becomes /schedule for a nurse but stays /ward for a manager.
        assertEquals("/schedule", Links.target("/ward", inManagerShell = false, isManager = false))
        assertEquals("/ward", Links.target("/ward", inManagerShell = false, isManager = true))
    }

    @Test
    fun normalizeKeepsNursesOutOfManagerRoutes() {
        assertEquals("/inbox?tab=requests", Links.normalize("/leave", isManager = false))
        assertEquals("/m/my-requests", Links.normalize("/leave?x=1", isManager = true))
        // A nurse sent to a manager route lands on /forbidden.
        assertEquals("/forbidden", Links.normalize("/m/roster", isManager = false))
        assertEquals("/m/roster", Links.normalize("/m/roster", isManager = true))
        assertTrue(Links.isTabRoot("/m/requests?id=3"))
    }
}
