/*
 * Private set of ground, figure and hair colours, compared by value, and PersonAvatar, which draws
 * a person's placeholder in them: a round ground, a head and shoulders, and hair whose cut follows
 * the gender given. A photo, when the caller has one, is laid over it in the same circle.
 */
package net.zalledor.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

private data class PersonColors(val ground: Color, val figure: Color, val hair: Color)

/** Light or dark colours per gender; anything but "FEMALE" and "MALE" gets the neutral set. */
private fun personColors(gender: String?, dark: Boolean): PersonColors = when (gender?.uppercase()) {
    "FEMALE" -> if (dark) PersonColors(Color(0xFF3A2A4F), Color(0xFFD8A9E8), Color(0xFF6E3FA6))
    else PersonColors(Color(0xFFF3E9F8), Color(0xFFA855C8), Color(0xFF6E3FA6))
    "MALE" -> if (dark) PersonColors(Color(0xFF23264A), Color(0xFF8E93CE), Color(0xFF3B3F96))
    else PersonColors(T.accentTint, T.indigo, T.navy)
    else -> if (dark) PersonColors(T.surfaceSunkenDark, T.inkOnDark3, T.inkOnDark2)
    else PersonColors(T.surfaceSunken, T.ink3, T.ink2)
}

/**
 * A round placeholder for a person, [size] across; [photo] draws over it, clipped to the same
 * circle, and covers it once it has something to show.
 */
@Composable
fun PersonAvatar(
    gender: String?,
    size: Dp = T.s10,
    modifier: Modifier = Modifier,
    photo: @Composable () -> Unit = {},
) {
    val c = personColors(gender, Ink.dark)
    val female = gender.equals("FEMALE", ignoreCase = true)
    Box(modifier.size(size).clip(CircleShape)) {
        Canvas(Modifier.fillMaxSize()) {
            val w = this.size.width
            drawRect(c.ground)
            // Shoulders: the upper half of an oval whose top sits at 62% of the height.
            drawOval(c.figure, topLeft = Offset(w * 0.16f, w * 0.62f), size = Size(w * 0.68f, w * 0.6f))
            // Long hair falls behind the head and past the chin; short hair only caps it.
            if (female) drawOval(c.hair, topLeft = Offset(w * 0.27f, w * 0.16f), size = Size(w * 0.46f, w * 0.5f))
            drawCircle(c.figure, radius = w * 0.18f, center = Offset(w * 0.5f, w * 0.38f))
            drawArc(
                c.hair, startAngle = 180f, sweepAngle = 180f, useCenter = true,
                topLeft = Offset(w * 0.31f, w * 0.19f), size = Size(w * 0.38f, w * 0.3f),
            )
        }
        photo()
    }
}
