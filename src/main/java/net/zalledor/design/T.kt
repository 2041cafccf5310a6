/*
 * Holds the app's fixed visual values as read-only properties of one object: ARGB colors, dp
 * sizes, one sp text size and float alphas. Each value is built once and read directly, so no call
 * order applies. Light and dark variants are separate fields, such as bad and badDark, and the
 * caller picks between them.
 */
package net.zalledor.design

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * ZalleDor design tokens: palette, spacing, sizes and radii
 * (light values, with dark values where the pack pairs them).
 */
object T {
    // ── COLOR · raw palette ────────────────────────────────────────────────
    val navy = Color(0xFF1E2A63)
    val indigo = Color(0xFF3B3F96)
    /**
     * Alias of indigo rather than its own value, so changing indigo also changes accent;
     * accentPressed likewise follows navy.
     */
    val accent = indigo
    val accentPressed = navy // pressed/hover ink
    val accentTint = Color(0xFFF0F1FA)
    val accentDark = Color(0xFF8E93CE)
    /**
     * Color reads 0xAARRGGBB, so alpha 0x2E is 46/255 ≈ 0.18 over indigo's RGB, matching the rgba
     * note.
     */
    val accentTintDark = Color(0x2E3B3F96) // rgba(59,63,150,.18)
    /**
     * Alpha 0x66 is 102/255 = 0.40, so content behind the scrim stays partly visible.
     */
    val scrim = Color(0x66000814) // rgba(0,8,20,.40)

    val stage = Color(0xFF05060F)

    // ── COLOR · surfaces (light) ───────────────────────────────────────────
    val bg = Color(0xFFF7F7FA)
    val surface = Color(0xFFFFFFFF)
    val surfaceSunken = Color(0xFFF0F0F5)

    // ── COLOR · surfaces (dark) ────────────────────────────────────────────
    val bgDark = Color(0xFF0E0F1F)
    val bg2Dark = Color(0xFF14152A)
    val surfaceDark = Color(0xFF1A1B2E)
    val surfaceSunkenDark = Color(0xFF101124)

    // ── COLOR · ZalleDor theme ──────────────────────────────────────────────
    val bgZalledor = Color(0xFF141C48)
    val surfaceZalledor = Color(0xFF1A2457)
    val surfaceSunkenZalledor = Color(0xFF0F1536)
    val accentZalledor = Color(0xFFC77BDD)

    // Second & third brand stops.
    val violet = Color(0xFF6E3FA6)
    val orchid = Color(0xFFA855C8)

    // ── Brand gradient for dark surfaces ───────────────────────────────────
    val brandGradientOnDark = listOf(Color(0xFF8E93CE), Color(0xFFB9A2DC), Color(0xFFD8A9E8))

    // ── Status tints ───────────────────────────────────────────────────────
    val badTint = Color(0xFFFCEDEB)
    /**
     * Alpha 0x29 is 41/255 ≈ 0.16 over the same RGB as badDark.
     */
    val badTintDark = Color(0x29F57090) // rgba(245,112,144,.16)
    val badText = Color(0xFF8A2A21)
    val warnTint = Color(0xFFFFF6E5)
    val warnText = Color(0xFF7A4E00)

    // ── Ink ────────────────────────────────────────────────────────────────
    val ink = Color(0xFF16172A)
    val ink2 = Color(0xFF5C5E75)
    val ink3 = Color(0xFF6A6C83)
    val inkOnDark = Color(0xFFF5F5F8)
    val inkOnDark2 = Color(0xFFB9BACE)
    val inkOnDark3 = Color(0xFF8E90A8)
    val inkOnAccentDark = Color(0xFF13091F)

    // ── Hairlines ──────────────────────────────────────────────────────────
    val line = Color(0xFFE9E9F0)
    val lineStrong = Color(0xFFCBCBD8)
    /**
     * Translucent white rather than a fixed gray: alpha 0x38 is 56/255 ≈ 0.22, so it lightens
     * whatever dark surface lies beneath.
     */
    val lineStrongDark = Color(0x38FFFFFF)
    val info = Color(0xFF1A5E8A)
    val infoDark = Color(0xFF6FB6E4)
    /**
     * Same value as ink and inkOnDark, but kept as separate fields, so editing one does not change
     * the other.
     */
    val surfaceInk = Color(0xFF16172A)
    val inkOnInverse = Color(0xFFF5F5F8)
    /**
     * Alpha 0x1E is 30/255 ≈ 0.12, fainter than lineStrongDark's 0.22.
     */
    val lineDark = Color(0x1EFFFFFF)

    // ── Status ink ─────────────────────────────────────────────────────────
    val good = Color(0xFF1F7A4D)
    val goodDark = Color(0xFF3FD09A)
    val warn = Color(0xFFB97800)
    val warnDark = Color(0xFFF2B45C)
    val bad = Color(0xFFA63127)
    val badDark = Color(0xFFF57090)

    // ── Shape & rules ──────────────────────────────────────────────────────
    val rXs = 7.dp
    val rSm = 12.dp
    val r = 20.dp

    // Glass alphas.
    const val glassAlpha = 0.92f // glass surface
    /**
     * These are const because plain Floats can be compile-time constants and are inlined at use
     * sites; the Color and Dp fields cannot be const.
     */
    const val glassWash = 0.5f // wash behind wayfinding text
    const val borderedAlpha = 0.18f // hairline stroke

    // ── SPACING — 4dp scale ────────────────────────────────────────────────
    val s1 = 4.dp
    /**
     * Each sN is N × 4dp, for example s6 = 6 × 4 = 24dp; s11 is not defined.
     */
    val s2 = 8.dp
    val s3 = 12.dp
    val s4 = 16.dp
    val s5 = 20.dp
    val s6 = 24.dp
    val s7 = 28.dp
    val s8 = 32.dp
    val s9 = 36.dp
    val s10 = 40.dp
    val s12 = 48.dp

    /**
     * Equal to s5 but kept as its own field.
     */
    val gutter = 20.dp // horizontal screen margin

    // ── RULES ──────────────────────────────────────────────────────────────
    val rule = 3.dp // accent rule
    // ── CONTROL SIZES ──────────────────────────────────────────────────────
    val tapMin = 46.dp
    val hPrimary = 52.dp
    /**
     * The same 52dp as hPrimary, so primary and secondary buttons are the same height.
     */
    val hSecondary = 52.dp

    /**
     * Uses sp, unlike the dp fields, so this glyph scales with the user's font size setting.
     */
    val burstGlyph = 96.sp
    val hField = 52.dp
    val hSegment = 40.dp

    val hPicker = 32.dp // picker control height
    val pickerInset = 2.dp

    // ── CHROME — top bar, tab bar, sheet ───────────────────────────────────
    val formMaxWidth = 420.dp // max width of centered forms

    // • Top bar.
    val hBar = 52.dp
    val hLargeTitle = 52.dp

    val glassButton = 44.dp // tappable glyph button on the bar
    // • Bottom tab bar.
    val hTabBar = 62.dp
    val tabItem = 92.dp // per-item cell
    // • Sheet.
    val rSheet = 32.dp
    val glassBlur = 6.dp
    val backGlyph = 24.dp
    val tabGlyph = 32.dp
    val sheetInset = 8.dp
    val grabberWidth = 36.dp
    val grabberHeight = 5.dp

    val listGlyph = 20.dp
    val glassShadow = 10.dp
    /**
     * Half a dp, which is one physical pixel at density 2 (0.5 × 2 = 1px).
     */
    val hairline = 0.5.dp

    // Scale of list label glyphs relative to the label.
    const val labelGlyphScale = 1.15f

    // ── NAMES THE SCREENS READ ─────────────────────────────────────────────
    // The same tokens under the capitalised names many screens use.
    @get:JvmName("getS1Alias") val S1 get() = s1
    @get:JvmName("getS2Alias") val S2 get() = s2
    @get:JvmName("getS3Alias") val S3 get() = s3
    @get:JvmName("getS4Alias") val S4 get() = s4
    @get:JvmName("getS5Alias") val S5 get() = s5
    @get:JvmName("getS6Alias") val S6 get() = s6
    @get:JvmName("getS7Alias") val S7 get() = s7
    @get:JvmName("getS8Alias") val S8 get() = s8
    @get:JvmName("getS10Alias") val S10 get() = s10
    @get:JvmName("getS12Alias") val S12 get() = s12
    @get:JvmName("getRSmAlias") val RSm get() = rSm
    @get:JvmName("getRXsAlias") val RXs get() = rXs
    @get:JvmName("getTapMinAlias") val TapMin get() = tapMin

    val paper get() = surface // page fill under a top bar
    val border get() = line
    val inkSoft get() = ink2
    val inkMuted get() = ink3
    val radiusXs get() = RoundedCornerShape(rXs)
    val radiusField get() = rSm
    val touch get() = tapMin
    val iconLg = 24.dp

    /** Rounded shapes by step. */
    object Shapes {
        val md = RoundedCornerShape(T.rSm)
    }

    /** The accent pair for a glyph tile: the tint fill and the ink on it. */
    object Accent {
        val tint get() = T.accentTint
        val ink get() = T.accent
    }
}
