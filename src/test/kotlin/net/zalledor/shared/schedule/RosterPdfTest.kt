/*
 * Lays out the roster PDF and the duty rota and inspects the drawing operations instead of
 * rendering them. A fixed measure makes text widths predictable, and names gathers every PdfText
 * string across pages so a test can check whether a name appears. Each make call returns a result
 * with either a document or an error flag and title; these checks never see both. Access is
 * checked too: a ward the nurse can't see, and a rota asked for by anyone but the head nurse, give
 * no document.
 */
package net.zalledor.shared.schedule

import kotlinx.coroutines.runBlocking
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.testing.StandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The roster PDF and the head nurse's duty rota, laid out against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RosterPdfTest {
    /**
     * Width is characters times size times 0.5, so a 10-character text at size 8 measures 40.
     */
    private val measure: (String, Float) -> Float = { text, size -> text.length * size * 0.5f }

    private fun names(doc: RosterPdfDoc) = doc.pages.flatMap { p -> p.ops.filterIsInstance<PdfText>().map { it.text } }.toSet()

    @Test
    fun ownRowOrTheWholeWardOnAPagePerWeek() = runBlocking {
        val session = StandIn.session("nurse@alnoor.test").apply { setLanguage("en") }
        val pdf = RosterPdf(session, Strings.english)
        // false asks for the nurse's own row only; true, below, asks for the whole ward.
        val mine = pdf.make("dep-icu", false, measure)
        assertFalse(mine.isError)
        val doc = mine.doc!!
        assertTrue("Aisha Al Balushi" in names(doc))
        assertFalse("Salim Al Kindi" in names(doc))
        // Every page has at least one rectangle carrying a shift code.
        assertTrue(doc.pages.all { it.ops.any { op -> op is PdfRect && op.code != null } })
        val whole = pdf.make("dep-icu", true, measure).doc!!
        // The whole ward keeps the same page count, one page per week.
        assertEquals(doc.pages.size, whole.pages.size)
        assertTrue("Salim Al Kindi" in names(whole))
        // A narrow measure cuts a long name to fit its column.
        assertTrue(pdf.make("dep-icu", false) { t, _ -> t.length * 20f }.doc!!.pages[0].ops.any { it is PdfText && it.text.endsWith("\u2026") })
        // A ward the nurse cannot see gives no document and says why.
        val refused = pdf.make("dep-w3", true, measure)
        assertTrue(refused.isError)
        assertNull(refused.doc)
        assertEquals(Strings.english.get(K.pdfFailed), refused.title)
    }

    @Test
    fun dutyRotaForTheHeadNurseOnly() = runBlocking {
        val head = StandIn.session("head.nurse@alnoor.test").apply { setLanguage("en") }
        // Built from schedule sch-icu by the head nurse's session.
        val rota = DutyRota(head, Strings.english).make("sch-icu", measure)
        assertFalse(rota.isError)
        val doc = rota.doc!!
        val texts = names(doc)
        assertTrue("Mariam Al Hinai" in texts)
        assertTrue("30106" in texts)
        assertTrue("Al Noor General Hospital" in texts.joinToString())
        // A one-page rota carries the text Page 1 of 1.
        assertTrue("Page 1 of 1" in texts)
        // The same rota asked for by a nurse gives an error and no document.
        val nurse = DutyRota(StandIn.session("nurse@alnoor.test"), Strings.english).make("sch-icu", measure)
        assertTrue(nurse.isError)
        assertNull(nurse.doc)
    }
}
