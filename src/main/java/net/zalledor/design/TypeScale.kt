/*
 * Builds Compose text styles for each named role from one mutable font family. Every role is a
 * getter, so each read creates a fresh TextStyle from the current family. Assigning a new family
 * changes styles read afterwards, but not styles already held by callers. Line heights are em
 * multiples of each role's own font size.
 */
package net.zalledor.design

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

/**
 * ZalleDor type roles: font size, weight and line height per role.
 */
object TypeScale {

    /** The active family — Vazirmatn for fa/ur, Readex Pro otherwise. */
    var family: FontFamily = ReadexPro

    /**
     * Only the exact codes "fa" and "ur" match, so "fa-IR" or "FA" get ReadexPro. It returns a
     * family without assigning it, so callers must store the result in family themselves.
     */
    fun familyFor(lang: String): FontFamily = when (lang) {
        "fa", "ur" -> Vazirmatn
        else -> ReadexPro
    }

    /**
     * A line height of 1.3 em at 28 sp comes to about 36.4 sp.
     */
    val title: TextStyle        // 28 / 700 / 1.3
        get() = TextStyle(fontFamily = family, fontSize = 28.sp, fontWeight = FontWeight.Bold, lineHeight = 1.3.em)

    val heading: TextStyle      // 20 / 600 / 1.4
        get() = TextStyle(fontFamily = family, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, lineHeight = 1.4.em)

    /**
     * A line height of 1.65 em at 16 sp comes to 26.4 sp, the loosest of the roles.
     */
    val body: TextStyle         // 16 / 400 / 1.65
        get() = TextStyle(fontFamily = family, fontSize = 16.sp, fontWeight = FontWeight.Normal, lineHeight = 1.65.em)

    val label: TextStyle        // 15 / 500 / 1.5
        get() = TextStyle(fontFamily = family, fontSize = 15.sp, fontWeight = FontWeight.Medium, lineHeight = 1.5.em)

    /**
     * eyebrow copies this style and changes only the weight, so any size or line-height change
     * here carries over to eyebrow.
     */
    val caption: TextStyle      // 13 / 400 / 1.5
        get() = TextStyle(fontFamily = family, fontSize = 13.sp, fontWeight = FontWeight.Normal, lineHeight = 1.5.em)

    /** Caption at weight 600. */
    val eyebrow: TextStyle get() = caption.copy(fontWeight = FontWeight.SemiBold)

    /** Numerals — tabular figures. Weight 600. */
    val figure: TextStyle
        get() = TextStyle(
            fontFamily = family, fontSize = 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = 1.1.em,
            fontFeatureSettings = "tnum",
        )

    /** Code / badge — 11.5 sp, weight 700. */
    val code: TextStyle
        get() = TextStyle(fontFamily = family, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, lineHeight = 1.em)

    // --- iOS-named roles ---

    /** Large navigation title — 34 / 700. */
    val largeTitle: TextStyle
        get() = TextStyle(fontFamily = family, fontSize = 34.sp, fontWeight = FontWeight.Bold, lineHeight = 1.25.em)

    /** Inline nav bar title — 17 / 600. */
    val barTitle: TextStyle
        get() = TextStyle(fontFamily = family, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 1.3.em)

    /** Tab label — 10 / 500. */
    val tab: TextStyle
        get() = TextStyle(fontFamily = family, fontSize = 10.sp, fontWeight = FontWeight.Medium, lineHeight = 1.2.em)

    // --- names the screens read ---

    @get:JvmName("getCaptionAlias") val Caption: TextStyle get() = caption
    @get:JvmName("getLabelAlias") val Label: TextStyle get() = label
    /** Caption at weight 500, for the facts line under an item. */
    val meta: TextStyle get() = caption.copy(fontWeight = FontWeight.Medium)
    val itemMeta: TextStyle get() = meta
    val small: TextStyle get() = caption
    val bodySmall: TextStyle get() = caption
    /** Body at 15 sp, a step under body. */
    val callout: TextStyle get() = label.copy(fontWeight = FontWeight.Normal)
    val labelBold: TextStyle get() = label.copy(fontWeight = FontWeight.SemiBold)
    val button: TextStyle get() = label
    val bodyEmphasis: TextStyle get() = body.copy(fontWeight = FontWeight.SemiBold)
    val bodyEmphasized: TextStyle get() = bodyEmphasis
    val bodyStrong: TextStyle get() = bodyEmphasis
    val bodyLargeEmphasized: TextStyle get() = heading.copy(fontSize = 18.sp)
    /** Title of one item in a list or card — 16 / 600. */
    val itemTitle: TextStyle get() = barTitle.copy(fontSize = 16.sp)
    val blockTitle: TextStyle get() = barTitle
    val titleMd: TextStyle get() = barTitle
    val titleMedium: TextStyle get() = barTitle
    val titleSerif: TextStyle get() = heading
    val section: TextStyle get() = heading
    val headline: TextStyle get() = heading
}
