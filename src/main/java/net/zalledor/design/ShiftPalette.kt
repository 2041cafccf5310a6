/*
 * Maps shift-code strings to colours, with light or dark chosen by a caller-supplied flag rather
 * than a composition local.
 */
package net.zalledor.design

import androidx.compose.ui.graphics.Color

/**
 * Colours for shift codes in the schedule grids.
 */
object ShiftPalette {
    /**
     * Codes that share the accent styling in of(); matching is exact and case-sensitive.
     */
    private val worked = setOf("M", "E", "N", "COV")

    private val markLight = mapOf(
        "M" to Color(0xFF8E93CE),
        "E" to Color(0xFF3B3F96),
        "N" to Color(0xFF1E2A63),
        "O" to Color(0xFFE4E4EC),
    )
    private val markDark = mapOf(
        "M" to Color(0xFF5D62B0),
        "E" to T.accentDark,
        "N" to Color(0xFFC9CBEE),
        "O" to T.lineStrongDark,
    )

    /** Content colour and cell fill for a shift code. */
    fun of(code: String, dark: Boolean): Pair<Color, Color> = when {
        // Worked codes get accent content on a tinted fill, EL gets the bad colour, and anything
        // else falls back to secondary ink.
        code in worked -> if (dark) Color(0xFFB9BCE8) to Color(0x333B3F96)
        else T.accent to T.accentTint

        code == "EL" -> if (dark) Color(0xFFFF8BA3) to Color(0x1FFFFFFF)
        else T.bad to T.surfaceSunken

        else -> if (dark) T.inkOnDark2 to Color(0x1FFFFFFF)
        else T.ink2 to T.surfaceSunken
    }

    /** Mark colour for a shift code; unknown codes fall back to the "O" entry. */
    fun mark(code: String, dark: Boolean): Color {
        val marks = if (dark) markDark else markLight
        // getValue throws if "O" is absent, so both maps must keep it; for example, mark("X",
        // false) returns the light "O" colour.
        return marks[code] ?: marks.getValue("O")
    }
}
