package net.zalledor.feature.manager

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Support
import net.zalledor.stubs.device.Screen
import net.zalledor.stubs.device.device
import net.zalledor.testing.deviceSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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

    /** The dashboard counted from the seed; a hospital's wards; the join requests, one with her nationality and place; the accounts. */
    @Test
    fun theCentreAHospitalTheJoinRequestsAndTheAccounts() {
        val screens = admin(
            """
            tap Al Noor General Hospital
            back
            tap Verification requests
            tap Layla Salim Al Mahrouqi
            back
            tap Accounts
            """,
        )
        check(screens[0], "Awaiting verification", "Al Noor General Hospital", "System health")
        // The open reports as they stand: other classes may have filed one on the shared stand-in.
        assertTrue(screens[0].toString(), screens[0].texts.any { Regex("^(1 report is|\\d+ reports are) open$").matches(it) })
        check(screens[1], "Intensive Care Unit")
        check(screens[3], "Layla Salim Al Mahrouqi", "Surgical Ward 3")
        check(screens[4], "Oman", "Muscat · Bawshar · Government")
        check(screens[6], "Layla", "Accounts (selected)")
    }

    /** A nurse's middle name edited: her first and family names stay. */
    @Test
    fun anEditedMiddleNameKeepsTheOtherNames() {
        val screens = admin(
            """
            tap Accounts
            type Search by name, email or number :: Noura
            tap Noura Al Harthy
            tap Edit details
            type Middle name :: Saif
            type Reason :: As on her civil card
            tap Save
            tap Noura Al Harthy
            tap Edit details
            """,
        )
        check(screens[7], "Changes saved", "Noura Al Harthy")
        val form = screens[9].texts
        assertEquals(listOf("[] Noura", "[] Saif", "[] Al Harthy"), listOf("First name", "Middle name", "Last name").map { form[form.indexOf(it) + 1] })
    }

    /** The accounts filtered by a ward, then any hospital again: the ward, hidden with its hospital, no longer filters. */
    @Test
    fun anyHospitalDropsTheWardChosenUnderTheLastOne() {
        val screens = admin(
            """
            tap Accounts
            tap Filters
            tap Al Noor General Hospital
            tap Intensive Care Unit
            tap Any #1
            tap Apply
            """,
        )
        check(screens[6], "Layla", "Hamed Al Saadi")
    }

    /** The open report on a chat message; the app errors grouped. */
    @Test
    fun theReportsAndTheAppErrors() {
        val screens = admin(
            """
            tap Reports
            tap Overview
            tap App errors
            """,
        )
        check(screens[1], "Salim Al Kindi")
        check(screens[3], "IllegalStateException", "Swap sheet opened without an assignment")
    }

    /** The pilot figures of the last 90 days; a baseline saved shows beside its figure, then clears. */
    @Test
    fun thePilotResultsAndABaseline() {
        val screens = admin(
            """
            tap Pilot results
            tap Last 90 days
            tap All hospitals
            tap Al Noor General Hospital
            tap Edit baseline
            tap Value #1
            type 4
            tap Save #1
            tap Value #3
            type 2
            tap Save #3
            tap Clear baseline #1
            """,
        )
        val today = LocalDate.now(ZoneId.of("Asia/Muscat"))
        val from = today.minusDays(89)
        val day = { d: LocalDate -> DateTimeFormatter.ofPattern("d MMM y", Locale.US).format(d) }
        check(screens[2], "Leave requests", "${day(from)} – ${day(today)}")
        // Month by month: a bar for each month of the period, marked * where the period covers only part of it.
        val months = screens[2].texts.first { it.startsWith("Leave requests ") }
        val first = from.toString().take(7) + if (from.dayOfMonth > 1) "*" else ""
        val last = today.toString().take(7) + if (today.dayOfMonth < today.lengthOfMonth()) "*" else ""
        assertTrue(months, listOf(first, from.plusMonths(1).toString().take(7), last).all { it in months.split(" ") })
        check(screens[8], "Baseline saved", "Days to decide a leave request", "Before: 4 days", "Now: ")
        // The swaps have their figure now too.
        check(screens[11], "Swaps arranged per month", "Before: 2")
        assertFalse(screens[11].toString(), "Now: Not entered" in screens[11])
        assertFalse(screens[12].toString(), "Before: 4 days" in screens[12])
    }
    /** A platform broadcast: the form's own message while empty, then sent to everyone. */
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

    /** Service health, its migration named; the activity log, every row with its action; a store review answered and the reviews by week. */
    @Test
    fun healthActivityAndTheStoreReviews() {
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
            tap Back to summary
            """,
        )
        check(screens[1], "Database", "Push notifications")
        assertFalse(screens[1].toString(), screens[1].texts.any { it.trim() == "Migration:" })
        // The newest events first, whoever made them before this test (the seed's may be on a later page);
        // a row without its action would read the bare "Platform".
        check(screens[3], "Activity")
        assertTrue(screens[3].toString(), screens[3].texts.any { " · " in it } && "Platform" !in screens[3].texts)
        check(screens[9], "Thank you for your review!")
        val summary = screens[10].texts
        assertNotEquals(screens[10].toString(), "By app version", summary[summary.indexOf("Reviews by week") + 1])
    }

    /** The desk answers a nurse's request and closes it; she sees it closed. */
    @Test
    fun theSupportDeskAnswersAndClosesARequest() {
        val subject = "The swap button is gone ${System.nanoTime()}"
        val nurse = Support(deviceSession("nurse@alnoor.test"), Strings.english, admin = false)
        val id = runBlocking { nurse.create("TECHNICAL", subject, "I can't find it on my shift.", emptyList()) }.refusal!!
        val screens = admin(
            """
            tap Support
            tap $subject
            type Write your answer… :: It is on the shift's page now.
            tap Send answer
            tap Close request
            tap Close request
            """,
        )
        check(screens[4], "It is on the shift's page now.")
        check(screens[6], "Request closed", "Only the person who sent it can reopen it.")
        assertTrue(runBlocking { nurse.ticket(id) }.closed)
    }
}
