/*
 * Runs the roster PDF share and the head nurse's duty rota share under Robolectric and checks what
 * the app hands to the share sheet. Each test builds its own notification plumbing: a
 * SnackbarHostState, an unconfined scope and a Toaster. It runs the share call, then cancels the
 * scope. Only then does it read the started intent from the application's shadow and the written
 * file from the cache's "shared" folder.
 */
package net.zalledor.feature.schedule

import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import net.zalledor.design.Toaster
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.feature.manager.runDutyRota
import net.zalledor.shared.schedule.DutyRota
import net.zalledor.shared.schedule.RosterPdf
import net.zalledor.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The roster PDF and the duty rota: each file is drawn, written and handed to the share sheet. */
@RunWith(RobolectricTestRunner::class)
class SharePdfTest {
    // Robolectric gives each test a new cache folder, while FileProvider keeps the first one it saw.
    @Before
    fun forgetFileRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * The sharePdf arguments are the PDF source, the department id that ends up in the file name,
     * a flag, a PdfFace, the toaster and the context; the false flag is also passed to subject()
     * so the expected subject matches.
     */
    @Test
    fun rosterPdfIsWrittenAndHandedToTheShareSheet() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val host = SnackbarHostState()
        // Dispatchers.Unconfined starts launched work at once in the calling thread, so the
        // snackbar message can be read as soon as sharePdf returns.
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val pdf = RosterPdf(StandIn.session("nurse@alnoor.test"), Strings.english)
        sharePdf(pdf, "dep-icu", false, PdfFace(app), Toaster(host, scope), app)
        assertTrue(host.currentSnackbarData!!.visuals.message.startsWith(Strings.english.get(K.pdfReady)))
        // Cancelling the scope stops anything the toaster left suspended there, such as a snackbar
        // waiting to be dismissed, so it does not outlive the test.
        scope.cancel()
        // The chooser intent wraps the real send intent in EXTRA_INTENT, which is unpacked on the
        // next line.
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/pdf", send.type)
        assertEquals(pdf.subject(false), send.getStringExtra(Intent.EXTRA_SUBJECT))
        // single() fails on zero or several matches, so exactly one file for "dep-icu" must exist,
        // named after the department.
        val file = File(app.cacheDir, "shared").listFiles()!!.single { it.name.startsWith("roster-dep-icu-") }
        // Every PDF file opens with the "%PDF-" header, so this proves the bytes are a drawn PDF
        // rather than an empty file.
        assertTrue(file.readText().startsWith("%PDF-"))
    }

    @Test
    fun headNursesDutyRotaIsHandedToTheShareSheet() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val scope = CoroutineScope(Dispatchers.Unconfined)
        val busy = mutableStateOf(true)
        val rota = DutyRota(StandIn.session("head.nurse@alnoor.test"), Strings.english)
        runDutyRota(app, rota, "sch-icu", Toaster(SnackbarHostState(), scope), busy)
        scope.cancel()
        // busy starts true, and runDutyRota must set it back to false once it finishes.
        assertFalse(busy.value)
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(rota.action, send.getStringExtra(Intent.EXTRA_SUBJECT))
        // any() rather than single() accepts more than one duty-rota file in the folder.
        assertTrue(File(app.cacheDir, "shared").listFiles()!!.any { it.name.startsWith("duty-rota-") })
    }
}
