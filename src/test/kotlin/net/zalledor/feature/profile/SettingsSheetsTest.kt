package net.zalledor.feature.profile

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.zalledor.design.LocalToast
import net.zalledor.design.Toaster
import net.zalledor.design.ZalledorTheme
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Account
import net.zalledor.shared.profile.Preferences
import net.zalledor.shared.profile.Profile
import net.zalledor.shared.profile.Support
import net.zalledor.shared.store.AppPrefs
import net.zalledor.shared.store.MemoryStore
import net.zalledor.stubs.server.str
import net.zalledor.testing.StandIn
import net.zalledor.testing.freshSession
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The language (G2) and look (G3) sheets of the profile page hand their pick to the app. */
@RunWith(RobolectricTestRunner::class)
class SettingsSheetsTest {
    private val compose = createComposeRule()

    // The rule's host activity is no activity of the app's manifest: it is made known first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    @Test
    fun theLanguageIsSavedThenSwitchedAndTheLookSwitches() {
        val s = Strings.english
        val session = freshSession()
        val picks = mutableListOf<String>()
        val host = SettingsHost("1.0", "system", { picks += "lang:$it" }, { picks += "look:$it" }, {}, StandIn.server.baseUrl, { false })
        compose.setContent {
            CompositionLocalProvider(LocalToast provides Toaster(SnackbarHostState(), rememberCoroutineScope())) {
                ZalledorTheme("en") {
                    ProfileScreen(Profile(session, s), Account(session, s), Preferences(session, s), Support(session, s, false), s, host,
                        AppPrefs(MemoryStore()), { true }, {})
                }
            }
        }
        compose.onNodeWithText("Appearance").performScrollTo().performClick()
        compose.onNodeWithText("Dark").performClick()
        compose.onNodeWithText("Language").performScrollTo().performClick()
        compose.onNodeWithText("العربية").performClick()
        compose.waitUntil(5000) { picks.size == 2 }
        assertEquals(listOf("look:dark", "lang:ar"), picks)
        val email = runBlocking { Account(session, s).settings().email }
        assertEquals("ar", StandIn.server.db.rows("accounts").single { it.str("email") == email }.str("locale"))
    }
}
