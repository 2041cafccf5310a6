package net.zalledor.shared.l10n

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Which language the app starts in. */
@RunWith(RobolectricTestRunner::class)
class StringsTest {
    @Test
    fun savedChoiceThenDeviceLocalesThenRegion() {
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
