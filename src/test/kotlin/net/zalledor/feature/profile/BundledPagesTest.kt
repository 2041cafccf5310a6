/*
 * Loads the legal pages and the third-party licences bundled with the app, in both English and
 * Arabic, and checks that each one parses. It uses the Robolectric application context to load the
 * files. It also checks one page's date line and link spans, and that every listed component has
 * non-blank licence text.
 */
package net.zalledor.feature.profile

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Legal
import net.zalledor.shared.profile.LegalBlock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The legal pages and the licences read from the data shipped with the app. */
@RunWith(RobolectricTestRunner::class)
class BundledPagesTest {
    @Test
    fun everyLegalPageAndEveryLicenceReads() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        for (s in listOf(Strings.english, Strings.arabic)) {
            val json = loadLegalJson(context, s)!!
            // A null from parse fails here, naming the page and its language.
            Legal.pages.forEach { assertNotNull("$it in ${s.lang}", Legal.parse(json, it, s)) }
        }
        val terms = Legal.parse(loadLegalJson(context, Strings.english)!!, "terms", Strings.english)!!
        // The date sits between Unicode left-to-right isolate marks, and its day and month are
        // padded to two digits by the replace.
        assertEquals("Last updated: \u20661/6/2025\u2069".replace("1/6", "01/06"), terms.updated)
        // Each Items block holds a list of span lists, so two flattenings give one list of spans.
        val spans = terms.sections.flatMap { it.blocks }.filterIsInstance<LegalBlock.Items>().flatMap { it.items }.flatten()
        assertTrue(spans.any { it.link == "deletion" && it.text == "Closing your account" } && spans.any { it.email })
        val components = loadComponents(context)!!
        assertTrue(components.size > 5)
        // The component name is the failure message, so a missing licence names its owner.
        components.forEach { assertTrue(it.name, loadLicenceText(context, it)!!.isNotBlank()) }
    }
}
