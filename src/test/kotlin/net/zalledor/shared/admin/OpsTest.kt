/*
 * Checks Ops, the admin route guard, for two principals in organization "o1" that each hold a
 * single permission. The reviewer reaches account and review routes but not broadcasts. The sender
 * reaches broadcasts and shared routes such as /profile, but not hospitals. tabs gives each
 * principal's tabs in a fixed order. isTab accepts a tab route that carries a query but not a
 * deeper path.
 */
package net.zalledor.shared.admin

import net.zalledor.shared.auth.Principal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin shell's route guard and tabs. */
@RunWith(RobolectricTestRunner::class)
class OpsTest {
    @Test
    fun broadcastsNeedThePlatformSendAndTheRestVerificationReview() {
        val reviewer = Principal("a1", "o1", setOf("verification.review"))
        val sender = Principal("a2", "o1", setOf("notification.send_platform"))
        assertTrue(Ops.allowed(reviewer, "/admin/accounts?state=waiting"))
        assertFalse(Ops.allowed(reviewer, "/admin/broadcasts"))
        assertFalse(Ops.allowed(sender, "/admin/hospitals/h1"))
        assertTrue(Ops.allowed(sender, "/profile"))
        assertEquals(listOf("/admin/center", "/admin/verifications", "/admin/accounts", "/admin/reports"), Ops.tabs(reviewer))
        assertEquals(listOf("/admin/broadcasts"), Ops.tabs(sender))
        assertTrue(Ops.isTab("/admin/accounts?hospital=h1"))
        assertFalse(Ops.isTab("/admin/accounts/5"))
    }

    /**
     * number rounds to one decimal: 19.26 gives "19.3", while 19.96 gives 20.0, which is printed
     * without the ".0" as "20".
     */
    @Test
    fun aFigureThatRoundsToAWholeNumberReadsBare() {
        assertEquals("19.3", number(19.26))
        assertEquals("20", number(19.96))
    }
}
