package net.zalledor.feature.schedule

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import kotlinx.coroutines.runBlocking
import net.zalledor.design.LocalToast
import net.zalledor.design.Toaster
import net.zalledor.design.ZalledorTheme
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.schedule.RosterPdf
import net.zalledor.shared.schedule.ScheduleFeed
import net.zalledor.shared.schedule.Sharing
import net.zalledor.shared.schedule.WardRoster
import net.zalledor.testing.StandIn
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The schedule tab: the ward roster first, then the nurse's own week; a shift's detail. */
@RunWith(RobolectricTestRunner::class)
class ScheduleScreenTest {
    // The compose rule hosts the screen in a ComponentActivity, which the app's manifest does not list.
    @get:Rule(order = 0)
    val host = TestRule { base, _ ->
        val app = RuntimeEnvironment.getApplication()
        // This registration runs when the rule is applied, before any test body. The rule then
        // returns `base` unchanged. Order 0 makes it the outer rule.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }

    /**
     * This rule launches ComponentActivity, so it needs the registration above.
     */
    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun wardRosterThenMyWeek() {
        val session = StandIn.session("nurse@alnoor.test").apply { setLanguage("en") }
        val s = Strings.english
        val opened = mutableListOf<String>()
        compose.setContent {
            val scope = rememberCoroutineScope()
            ZalledorTheme("en") {
                // It gets a fresh snackbar host, scoped to the composition, for any toasts.
                CompositionLocalProvider(LocalToast provides Toaster(SnackbarHostState(), scope)) {
                    // The last argument is the navigation callback, which records each route in
                    // `opened`.
                    ScheduleScreen(ScheduleFeed(session, s), WardRoster(session, s), s, RosterPdf(session, s), Sharing(session, s), { opened += it })
                }
            }
        }
        // The "you" row appears only once the ward roster has loaded, for up to ten seconds.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s[K.rosterYou]).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Salim").performScrollTo().performClick()
        // The name is form-encoded into the query, so its spaces become plus signs.
        compose.runOnIdle { check(opened.last() == "/ward/person/emp-104?name=Salim+Al+Kindi") { opened.toString() } }
        // This scrolls the list back to its top, so the mode chip can be tapped.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNodeWithText(s[K.rosterModeMine]).performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s[K.viewWeek]).fetchSemanticsNodes().isNotEmpty() }
        // Any shift label shows that the week has loaded, whichever shift comes first.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Morning") or hasText("Evening") or hasText("Night")).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText("Morning") or hasText("Evening") or hasText("Night")).onFirst().performScrollTo().performClick()
        // The route ends with the shift's date, so only its fixed start is compared.
        compose.runOnIdle { check(opened.last().startsWith("/schedule/shift/as-emp-102-")) { opened.toString() } }
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
        compose.onNodeWithText(s[K.viewList]).performClick()
        // The list view marks the current day, matched as part of a longer text.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s[K.today], substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun shiftDetailGoesOnToASwap() {
        val session = StandIn.session("nurse@alnoor.test").apply { setLanguage("en") }
        val s = Strings.english
        val feed = ScheduleFeed(session, s)
        // The id of the nurse's last shift is loaded before the screen is composed.
        val id = runBlocking { feed.mine().shifts.last().assignmentId }
        val opened = mutableListOf<String>()
        compose.setContent { ShiftDetailScreen(feed, s, id, {}, { opened += it }) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s[K.shiftDuration]).fetchSemanticsNodes().isNotEmpty() }
        // This scrolls the detail's lazy list until the swap button is composed.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(s[K.requestSwap]))
        compose.onNodeWithText(s[K.requestSwap]).performClick()
        // The route carries the same assignment id the screen was opened with.
        compose.runOnIdle { check(opened.last() == "/swap/$id") { opened.toString() } }
    }
}
