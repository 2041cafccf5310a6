package net.zalledor.shared.l10n

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The catalogs load, fill picks plural and select branches per language, and the start language. */
@RunWith(RobolectricTestRunner::class)
class StringsTest {
    @Test
    fun everyLanguageHasEveryKeyWithTheEnglishPlaceholders() {
        // In a text that opens with a plural or select block, a {word} right after a branch's key is
        // that branch's text, not a placeholder.
        val branchText = Regex("(?<!(?:=\\d{1,3}|zero|one|two|few|many|other|female|male) )\\{(\\w+)}")
        val plain = Regex("\\{(\\w+)}")
        val block = Regex("\\{\\w+, (plural|select),.*")
        fun names(text: String) = (if (block.matches(text)) branchText else plain).findAll(text).map { it.groupValues[1] }.toSet()
        for (lang in Strings.languages) {
            val s = Strings.of(lang)
            val wrong = K.entries.filter { key -> runCatching { names(s[key]) != names(EN.getValue(key)) }.getOrDefault(true) }
            assertTrue("$lang: keys without a text or with other placeholders: $wrong", wrong.isEmpty())
        }
    }

    @Test
    fun pluralBranchesFollowTheLanguage() {
        val en = Strings.english
        assertEquals("No nurses", en.fill(K.rosterNurses, "count" to 0))
        assertEquals("1 nurse", en.fill(K.rosterNurses, "count" to 1))
        assertEquals("12 nurses", en.fill(K.rosterNurses, "count" to 12))
        val ar = Strings.arabic
        val forms = listOf(0, 1, 2, 5, 11, 100).map { ar.fill(K.shiftsCount, "count" to it) }
        assertEquals(listOf("لا مناوبات", "مناوبة واحدة", "مناوبتان", "5 مناوبات", "11 مناوبة", "100 مناوبة"), forms)
        val ru = Strings.of("ru")
        assertEquals(listOf("21 смена", "3 смены", "11 смен"), listOf(21, 3, 11).map { ru.fill(K.shiftsCount, "count" to it) })
        assertEquals("1000000 de postes", Strings.of("fr").fill(K.shiftsCount, "count" to 1_000_000))
    }

    @Test
    fun selectPicksTheBranchAndFillsInsideIt() {
        val ar = Strings.arabic
        assertEquals("منى تكتب…", ar.fill(K.presenceTypingOne, "gender" to "female", "name" to "منى"))
        assertEquals("سالم يكتب…", ar.fill(K.presenceTypingOne, "name" to "سالم"))
        assertEquals("Mona is typing…", Strings.english.fill(K.presenceTypingOne, "name" to "Mona"))
    }

    @Test
    fun ofReducesRegionCodes() {
        assertSame(Strings.arabic, Strings.of("ar-EG"))
        assertSame(Strings.english, Strings.of("en_GB"))
        assertSame(Strings.english, Strings.of("xx"))
        assertTrue(Strings.of("ar").isRtl)
    }

    @Test
    fun resolvePrefersSavedChoiceThenDeviceLocalesThenRegion() {
        assertEquals("fr", Strings.resolve("fr", listOf("ar-EG")))
        // A saved value that is not an exact supported code is passed over.
        assertEquals("ar", Strings.resolve("pt-BR", listOf("ar-EG")))
        assertEquals("zh", Strings.resolve(null, listOf("de-DE", "zh_Hans")))
        // No supported language: the first region decides, Arab-world regions give Arabic.
        assertEquals("ar", Strings.resolve(null, listOf("de-Latn-EG", "nl-NL")))
        assertEquals("en", Strings.resolve(null, listOf("nl-NL", "de-EG")))
        assertEquals("en", Strings.resolve(null, listOf("de")))
    }
}
