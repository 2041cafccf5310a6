/*
 * Exercises Preferences against a fresh session: notification settings, privacy switches, the
 * usage-data consent and data exports. Each test builds its own Preferences, so values set earlier
 * in a test are read back only through later calls on the same session. Several setters return a
 * pair of the updated view, null when refused, and a message, and the asserts check both halves.
 * The consent test also wires AppPrefs, Telemetry and applyTelemetry together, showing that the
 * app flag, the Compose state and the server's answer stay in step.
 */
package net.zalledor.shared.profile

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import java.util.zip.ZipInputStream
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import net.zalledor.design.Toaster
import net.zalledor.feature.profile.applyTelemetry
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.store.AppPrefs
import net.zalledor.shared.store.MemoryStore
import net.zalledor.shared.store.Telemetry
import net.zalledor.stubs.server.str
import net.zalledor.testing.StandIn
import net.zalledor.testing.freshSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Notification preferences, privacy, usage data and exports. */
@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    /**
     * English string table; most expected messages are looked up in it by key rather than spelled
     * out.
     */
    private val en = Strings.english

    @Test
    fun notificationPreferencesKeepWhatWasSetAndRefuseWhatCannotBe() = runBlocking {
        val prefs = Preferences(freshSession(), en)
        val first = prefs.notifications()
        assertTrue(first.pushEnabled)
        assertNull(first.quietStart)
        // LeaveApproved is marked not silenceable, which is why the later setType call for it is
        // refused with a null view.
        assertFalse(first.families.flatMap { it.types }.single { it.eventType == "LeaveApproved" }.silenceable)
        assertFalse(prefs.setPushEnabled(false).first!!.pushEnabled)
        // Equal start and end times are refused: the view half is null and the message is the
        // same-time text.
        assertEquals(null to en[K.notifQuietSame], prefs.setQuietHours("22:00", "22:00"))
        // A window that crosses midnight, 23:30 to 06:00, is accepted and stored as given.
        assertEquals("23:30" to "06:00", prefs.setQuietHours("23:30", "06:00").first!!.let { it.quietStart to it.quietEnd })
        assertEquals(en[K.notifSettingsSaved], prefs.setType("ShiftReminder", false).second)
        assertEquals(null to "This notification can't be turned off.", prefs.setType("LeaveApproved", false))
        assertNull(prefs.clearQuietHours().first!!.quietStart)
        // A fresh read shows that the push switch and the ShiftReminder choice were kept on the
        // session.
        val now = prefs.notifications()
        assertFalse(now.pushEnabled)
        assertFalse(now.families.flatMap { it.types }.single { it.eventType == "ShiftReminder" }.enabled)
    }

    @Test
    fun privacyAndTheUsageDataConsentStopAndStart() = runBlocking {
        val session = freshSession()
        val prefs = Preferences(session, en)
        assertEquals(PrivacyView(showOnline = true, showLastSeen = true), prefs.privacy())
        assertEquals(PrivacyView(false, true) to en[K.privacyOnlineHiddenToast], prefs.setPrivacy(false, null))
        assertEquals(PrivacyView(false, false), prefs.setPrivacy(null, false).first)

        // The switch sets the app's flag, which the telemetry reads live, then tells the server.
        val app = AppPrefs(MemoryStore())
        val telemetry = Telemetry(MemoryStore(), app, "android", "1.0", null, null)
        val toaster = Toaster(SnackbarHostState(), MainScope())
        // busy starts true so the later assert can show that applyTelemetry clears it when done.
        val busy = mutableStateOf(true)
        val on = mutableStateOf(true)
        // No consent is recorded on the server yet, so the read is null rather than false.
        assertNull(prefs.telemetryConsent())
        app.telemetryOn = true
        applyTelemetry(prefs, true, app, busy, on, toaster)
        assertTrue(telemetry.isEnabled && on.value && !busy.value)
        assertEquals(true, prefs.telemetryConsent())
        // An enable the server does not take is undone.
        session.forgetLocally()
        applyTelemetry(prefs, true, app, busy, on, toaster)
        assertFalse(telemetry.isEnabled || on.value)
    }

    @Test
    fun anExportIsBuiltListedDownloadedAndLimitedToThreeADay() = runBlocking {
        val session = freshSession()
        val prefs = Preferences(session, en)
        // A new account has no exports and may ask for one.
        assertTrue(prefs.exports().let { it.rows.isEmpty() && it.canAsk })
        assertEquals(en[K.exportRequestedToast], prefs.requestExport().toast)
        val row = prefs.exports().rows.single()
        // The export is built at once, so its only row is already ready and downloadable.
        assertEquals(en[K.exportStateReady] to true, row.state to row.downloadable)
        // The download is a zip whose first entry is my-data.json, and that entry holds the
        // account's own email.
        val zip = ZipInputStream(prefs.download(row.id).inputStream())
        assertEquals("my-data.json", zip.nextEntry!!.name)
        val email = Account(session, en).settings().email
        assertTrue(zip.readBytes().decodeToString().contains(email))
        // Building the export also leaves a DataExportReady notification that deep-links to the
        // export page.
        assertTrue(StandIn.server.db.rows("notifications").any { it.str("event_type") == "DataExportReady" && it.str("deep_link") == "/profile/export" })
        // The second and third requests pass; the fourth on the same day is refused with a toast
        // saying when to ask again, and canAsk turns false.
        assertTrue(prefs.requestExport().ok && prefs.requestExport().ok)
        val fourth = prefs.requestExport()
        assertFalse(fourth.ok)
        assertTrue(fourth.toast!!.startsWith("You can request another copy after"))
        assertFalse(prefs.exports().canAsk)
    }
}
