package net.zalledor.feature.manager

import net.zalledor.stubs.device.Screen
import net.zalledor.stubs.device.device
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The admin centre's jobs through MainActivity, signed in as the platform admin (password, then the mailed code). */
@RunWith(RobolectricTestRunner::class)
class AdminCentreTest {
    private fun admin(steps: String): List<Screen> = device(
        """
        tap Skip
        tap Sign in with password
        type Work email :: admin@alnoor.test
        type Password :: Admin#2024
        tap Continue
        type Sign-in code :: {code admin@alnoor.test}
        """.trimIndent() + "\n" + steps.trimIndent(),
    ).drop(5)

    private fun check(screen: Screen, vararg texts: String) =
        texts.forEach { assertTrue("$it not in\n$screen", it in screen) }

    /** I1 the dashboard counted from the seed; I6 a hospital's wards; I2 the join requests; I3 the accounts. */
    @Test
    fun theCentreAHospitalTheJoinRequestsAndTheAccounts() {
        val screens = admin(
            """
            tap Al Noor General Hospital
            back
            tap Verification requests
            tap Accounts
            """,
        )
        check(screens[0], "1 report is open", "Awaiting verification", "Al Noor General Hospital", "System health")
        check(screens[1], "Intensive Care Unit")
        check(screens[3], "Layla Salim Al Mahrouqi", "Surgical Ward 3")
        check(screens[4], "Layla", "Accounts (selected)")
    }

    /** I4 the open report on a chat message; I9 the app errors grouped; I10 the pilot figures. */
    @Test
    fun theReportsTheAppErrorsAndThePilotResults() {
        val screens = admin(
            """
            tap Reports
            tap Overview
            tap App errors
            back
            tap Pilot results
            """,
        )
        check(screens[1], "Salim Al Kindi")
        check(screens[3], "IllegalStateException", "Swap sheet opened without an assignment")
        check(screens[5], "Leave requests")
    }
    /** I5 a platform broadcast: the form's own message while empty, then sent to everyone. */
    @Test
    fun aPlatformBroadcast() {
        val screens = admin(
            """
            tap Broadcasts
            tap New broadcast
            type Title :: Ward meeting
            type Message :: All staff meet at noon.
            tap Send
            tap Send
            """,
        )
        // Everyone on the platform: as many as the stand-in holds when this test runs (other tests add accounts).
        val reach = Regex("This will reach (\\d+) people.").find(screens[2].toString())!!.groupValues[1]
        check(screens[2], "Add a title and a message.")
        check(screens[6], "Ward meeting", "$reach recipients", "Announcement sent.")
    }

    /** I7 service health; I8 the activity log; I11 a store review answered; I12 a ticket answered at the support desk. */
    @Test
    fun healthActivityAStoreReplyAndTheSupportDesk() {
        val screens = admin(
            """
            tap API
            back
            tap See all
            back
            tap Google Play · 2 new reviews
            tap Reply
            type Your reply :: Thank you for your review!
            tap Send
            tap Send
            back
            tap Support
            tap Next month's roster is not showing
            type Write your answer… :: It is published now.
            tap Send answer
            """,
        )
        check(screens[1], "Database", "Push notifications")
        // The newest events first, whoever made them before this test (the seed's may be on a later page).
        check(screens[3], "Activity")
        assertTrue(screens[3].toString(), screens[3].texts.any { " · " in it })
        check(screens[9], "Thank you for your review!")
        check(screens[14], "It is published now.")
    }
}
