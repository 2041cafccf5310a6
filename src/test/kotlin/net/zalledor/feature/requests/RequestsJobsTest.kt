package net.zalledor.feature.requests

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import net.zalledor.stubs.device.Screen
import net.zalledor.stubs.device.device
import net.zalledor.stubs.device.signInSteps
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The requests' jobs from the start, through MainActivity, signed in as the nurse. */
@RunWith(RobolectricTestRunner::class)
class RequestsJobsTest {
    private fun check(screen: Screen, vararg texts: String) = texts.forEach { assertTrue("$it in ${screen.texts}", it in screen) }

    private fun nurse(vararg steps: String) = device(signInSteps("nurse@alnoor.test") + "\n" + steps.joinToString("\n")).drop(4)

    /** The screen the [n]th [step] left. */
    private fun List<Screen>.after(step: String, n: Int = 0) = filter { it.step == step }[n]

    /** [n] days from today as the cards show it. */
    private fun date(n: Long) = LocalDate.now().plusDays(n).format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))

    /** Taps the form calendar's day [n] days from today, on the next month's page when it lies there (the page shows [page]'s month). */
    private fun day(n: Long, page: LocalDate = LocalDate.now()): String =
        LocalDate.now().plusDays(n).let { (if (it.month != page.month) "tap Next\n" else "") + "tap ${it.dayOfMonth}" }

    /** My requests by their filters, a leave's detail, what to request, the form's own message. */
    @Test
    fun myRequestsByFilterALeavesDetailAndWhatToRequest() {
        val screens = nurse(
            "tap Messages", "tap Requests", "tap Approved", "tap In progress", "tap Returned for changes", "back",
            "tap New request", "tap Leave request", "tap Continue",
        )
        check(screens[1], "Requests (selected)", "In progress (selected)")
        // The approved leaves as they stand (other classes may have had one approved; the list shows the newest first).
        check(screens[2], "Approved (selected)")
        assertTrue(screens[2].texts.toString(), screens[2].texts.any { "leave Approved" in it })
        assertTrue(screens[2].texts.toString(), "Returned for changes" !in screens[2])
        check(screens[4], "Leave request", "Returned for changes")
        check(screens[6], "Leave request", "Swap a shift", "Set availability")
        check(screens[7], "New request", "Leave (selected)", "Leave type")
        check(screens[8], "Complete the missing details first.")
    }

    /**
     * A day off on a published day, whose check reads the nurses its shift needs (it would leave it short), and two in the next roster,
     * one withdrawn (its toast, the list without it); the other waits in the head nurse's queue.
     */
    @Test
    fun daysOffAreSentOneIsWithdrawnAndTheOtherWaitsInTheHeadNursesQueue() {
        val off = arrayOf("tap New request", "tap Leave request", "tap Day off")
        val screens = nurse(
            "tap Messages", "tap Requests", *off, day(5), "back", "tap Discard", *off, day(21), "tap Send request", *off, day(20), "tap Send request",
            "tap Withdraw", "tap Withdraw", "tap My profile", "tap Sign out", "tap Sign out",
            "type Email :: head.nurse@alnoor.test", "tap Continue with email", "type Sign-in code :: {code head.nurse@alnoor.test}",
            "link /inbox?tab=requests",
        )
        check(screens.after("tap ${LocalDate.now().plusDays(5).dayOfMonth}"), "Days off left: ", "1 after the change (2 needed)", "The shift would be short of staff.")
        check(screens.after("tap Send request", 1), "Request sent", date(21), date(20), "Withdraw")
        check(screens.after("tap Withdraw"), "Withdraw this request?")
        val withdrawn = screens.after("tap Withdraw", 1)
        check(withdrawn, "Request withdrawn")
        assertTrue(withdrawn.texts.count { date(21) in it } < screens.after("tap Send request", 1).texts.count { date(21) in it })
        // The toast stands above the tab bar: a tab tapped while it shows opens at once.
        check(screens.after("tap My profile"), "My profile (selected)", "Request withdrawn")
        check(screens.last(), "Roster request", "Aisha Al Balushi ${date(20)}")
        assertTrue(screens.last().texts.toString(), screens.last().texts.none { "Roster request" in it && "Aisha Al Balushi ${date(21)}" in it })
    }

    /**
     * A swap: a shift picked on the schedule, traded with a colleague, confirmed; a colleague on approved leave that day
     * (Salim, Reem) is not offered, nor a shift already in a waiting swap (Salim's, which sw-1 offers her).
     */
    @Test
    fun aShiftPickedOnTheScheduleIsTraded() {
        val shift = { n: Long -> "link /schedule/shift/as-emp-102-${LocalDate.now().plusDays(n)}\ntap Request swap\ntap See swap options" }
        val screens = nurse(
            "tap Messages", "tap Requests", "tap New request", "tap Swap a shift", "tap Next", "tap Intensive Care Unit",
            "tap Request swap", "tap See swap options", "tap Choose this trade", "tap Send request", shift(3), shift(6),
        )
        check(screens[3], "Trade a shift with a colleague", "Mine (selected)")
        check(screens[7], "Swap with a colleague", "You take in return")
        check(screens[9], "Swap request sent", "Waiting for your colleague")
        // The reply is due before the earlier of the two shifts.
        val fmt = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH)
        val shifts = listOf("You give ", "You take this shift").map { p -> screens[8].texts.let { LocalDate.parse(it[it.indexOfFirst { t -> t.startsWith(p) } + 2], fmt) } }
        check(screens[9], "Reply needed by ${shifts.min().minusDays(1).format(fmt)}")
        check(screens[12], "Give your shift to a colleague")
        assertTrue(screens[12].toString(), "Salim Al Kindi" !in screens[12] && "Reem Al Siyabi" !in screens[12])
        val sw1 = screens[1].texts.first { it.startsWith("Shift giveaway") }
        check(screens[15], "Salim Al Kindi")
        assertTrue(screens[15].toString(), LocalDate.now().plusDays(9).format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.ENGLISH)).let { it in sw1 && it !in screens[15] })
    }
}
