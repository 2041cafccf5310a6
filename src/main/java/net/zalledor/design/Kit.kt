/*
 * Builds the app's Compose theme and a kit of shared widgets on top of it. ZalledorTheme turns a
 * look and a language into a type family, a layout direction and a Material colour scheme filled
 * through schemeWith. It provides LocalDark and LocalZalledorLook around MaterialTheme, and the
 * widgets below read colours from that scheme or from Ink and TypeScale. backdropSource and glass
 * work together through LocalBackdrop: one node records its drawing into a shared graphics layer
 * and publishes its root position, and each glass surface redraws that layer blurred and shifted
 * behind itself. Until a source has been laid out and drawn, glass has no layer and uses a plain
 * translucent fill.
 */
package net.zalledor.design

import android.os.Build
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** True when the theme resolved to a dark scheme. */
val LocalDark = staticCompositionLocalOf { false }

/** True only while the `zalledor` look is active. */
val LocalZalledorLook = staticCompositionLocalOf { false }

@Composable
fun ZalledorTheme(
    lang: String,
    look: String = "system",
    content: @Composable () -> Unit,
) {
    // Only the exact string "zalledor" turns this look on, and the dark check below also returns
    // true for it, so LocalZalledorLook true always comes with LocalDark true.
    val zalledor = look == "zalledor"
    // Any look other than "dark", "light" or "zalledor" follows the system dark setting, including
    // the default "system" and unknown strings.
    val dark = when (look) {
        "dark", "zalledor" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
    // Runs on every composition of the theme, before the Typography below is built from
    // TypeScale's steps.
    TypeScale.family = TypeScale.familyFor(lang)
    // The zalledor branch must come before the dark branch because dark is also true for it. It
    // shares the dark ink, line and error colours and differs only in its accent, background,
    // surface and sunken steps. The light branch alone takes a separate badText.
    val scheme = when {
        zalledor -> schemeWith(
            darkColorScheme(),
            accent = T.accentZalledor, onAccent = T.inkOnAccentDark,
            tint = T.accentTintDark,
            bg = T.bgZalledor, surface = T.surfaceZalledor,
            sunken = T.surfaceSunkenZalledor,
            ink = T.inkOnDark, ink2 = T.inkOnDark2, line = T.lineDark,
            bad = T.badDark, badTint = T.badTintDark, badText = T.badDark,
        )
        dark -> schemeWith(
            darkColorScheme(),
            accent = T.accentDark, onAccent = T.inkOnAccentDark,
            tint = T.accentTintDark,
            bg = T.bgDark, surface = T.surfaceDark,
            sunken = T.surfaceSunkenDark,
            ink = T.inkOnDark, ink2 = T.inkOnDark2, line = T.lineDark,
            bad = T.badDark, badTint = T.badTintDark, badText = T.badDark,
        )
        else -> schemeWith(
            lightColorScheme(),
            accent = T.accent, onAccent = T.inkOnDark,
            tint = T.accentTint,
            bg = T.bg, surface = T.surface,
            sunken = T.surfaceSunken,
            ink = T.ink, ink2 = T.ink2, line = T.line,
            bad = T.bad, badTint = T.badTint, badText = T.badText,
        )
    }
    // Every Material text role resolves to a TypeScale step; emphasis comes
    // from weight, not size.
    val typography = Typography(
        displayLarge = TypeScale.largeTitle,
        displayMedium = TypeScale.largeTitle,
        displaySmall = TypeScale.title,
        headlineLarge = TypeScale.title,
        headlineMedium = TypeScale.title,
        headlineSmall = TypeScale.heading,
        titleLarge = TypeScale.heading,
        titleMedium = TypeScale.body.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Medium),
        titleSmall = TypeScale.label,
        bodyLarge = TypeScale.body,
        bodyMedium = TypeScale.body,
        bodySmall = TypeScale.caption,
        labelLarge = TypeScale.label,
        labelMedium = TypeScale.caption.copy(fontWeight = androidx.compose.ui.text.font.FontWeight.Medium),
        labelSmall = TypeScale.tab,
    )
    // One rounded vocabulary from the token radii.
    val shapes = Shapes(
        extraSmall = RoundedCornerShape(T.rSm),
        small = RoundedCornerShape(T.rSm),
        medium = RoundedCornerShape(T.r),
        large = RoundedCornerShape(T.r),
        extraLarge = RoundedCornerShape(T.rSheet),
    )
    // The comparison is exact, so only "ar", "fa" and "ur" give right-to-left. Any other string
    // gets left-to-right, including regional forms such as "ar-EG".
    val direction = if (lang == "ar" || lang == "fa" || lang == "ur") LayoutDirection.Rtl else LayoutDirection.Ltr
    CompositionLocalProvider(
        LocalLayoutDirection provides direction,
        LocalDark provides dark,
        LocalZalledorLook provides zalledor,
    ) {
        // MaterialTheme sits inside the provider, so content sees the overridden direction and
        // both look flags along with the scheme, shapes and typography.
        MaterialTheme(colorScheme = scheme, shapes = shapes, typography = typography, content = content)
    }
}

/**
 * Fills every Material role from the given palette. Container roles map to a
 * surface step or the accent tint; surfaceTint is transparent, so elevation
 * adds no tonal overlay.
 */
private fun schemeWith(
    base: ColorScheme,
    accent: Color,
    onAccent: Color,
    tint: Color,
    bg: Color,
    surface: Color,
    sunken: Color,
    ink: Color,
    ink2: Color,
    line: Color,
    bad: Color,
    badTint: Color,
    badText: Color,
): ColorScheme = base.copy(
    primary = accent,
    onPrimary = onAccent,
    primaryContainer = tint,
    onPrimaryContainer = accent,
    inversePrimary = accent,
    secondary = accent,
    onSecondary = onAccent,
    secondaryContainer = tint,
    onSecondaryContainer = accent,
    tertiary = accent,
    onTertiary = onAccent,
    tertiaryContainer = tint,
    onTertiaryContainer = accent,
    background = bg,
    onBackground = ink,
    surface = surface,
    onSurface = ink,
    surfaceVariant = sunken,
    onSurfaceVariant = ink2,
    surfaceTint = Color.Transparent,
    inverseSurface = ink,
    inverseOnSurface = bg,
    error = bad,
    onError = onAccent,
    errorContainer = badTint,
    onErrorContainer = badText,
    outline = line,
    outlineVariant = line,
    scrim = T.scrim,
    surfaceBright = surface,
    surfaceDim = sunken,
    surfaceContainer = surface,
    surfaceContainerHigh = surface,
    surfaceContainerHighest = sunken,
    surfaceContainerLow = surface,
    surfaceContainerLowest = surface,
)

/**
 * Text that keeps left-to-right direction with tabular figures, for dates,
 * numbers and times shown on RTL screens.
 */
@Composable
fun LtrText(
    text: String,
    style: TextStyle,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // The override covers only this Text's subtree, so digits and separators keep their order
    // inside an RTL screen. The parent still places the Text itself by its own direction.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Text(
            text = text,
            modifier = modifier,
            color = color,
            // copy keeps the style's font family.
            style = style.copy(
                fontFeatureSettings = "tnum",
                textDirection = TextDirection.Ltr,
            ),
        )
    }
}

/**
 * A shift code as a chip: text and container colours come from [ShiftPalette].
 */
@Composable
fun ShiftChip(code: String, modifier: Modifier = Modifier) {
    // The pair is destructured as text colour first, then container colour. It is chosen from the
    // code and the Ink.dark flag.
    val (fg, bg) = ShiftPalette.of(code, Ink.dark)
    // The minimum width and fixed height keep short codes at one chip size, while longer codes
    // widen it. The clip comes before background, so the fill is rounded.
    Box(
        modifier = modifier
            .defaultMinSize(minWidth = 30.dp)
            .height(26.dp)
            .clip(RoundedCornerShape(T.rXs))
            .background(bg)
            .padding(horizontal = T.s2),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = code, color = fg, style = TypeScale.code)
    }
}

/**
 * The card surface: full width, rounded, filled with the theme surface. An
 * optional rule in [startRule]'s colour is drawn along the leading edge.
 */
@Composable
fun NCard(
    modifier: Modifier = Modifier,
    startRule: Color? = null,
    onClick: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Remembered per rule colour; the leading edge follows the layout direction.
    val drawRule = remember<DrawScope.() -> Unit>(startRule) {
        {
            // A null startRule makes the lambda draw nothing, so the card has no rule. The
            // remember key is the colour, so a new lambda is made only when the colour changes.
            if (startRule != null) {
                // In RTL the leading edge is the right side. For example, with a 300px-wide card
                // and a 4px rule, the rect starts at x = 296.
                val x = if (layoutDirection == LayoutDirection.Rtl) {
                    size.width - T.rule.toPx()
                } else {
                    0f
                }
                // The rule spans the full card height. Because drawBehind follows the clip in the
                // chain, its ends are cut by the rounded corners, and it paints over the
                // background but under the content.
                drawRect(
                    color = startRule,
                    topLeft = Offset(x, 0f),
                    size = Size(T.rule.toPx(), size.height),
                )
            }
        }
    }
    // Modifier order matters here. The clip comes before background and clickable, so the fill and
    // the ripple keep the rounded shape. Padding comes last, so the rule lands at the card's edge
    // and not inside the padding.
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(T.r))
            .background(MaterialTheme.colorScheme.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .drawBehind(drawRule)
            .padding(T.s5),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * Full-width pill button. While [loading] it shows a spinner instead of [text]
 * and is disabled.
 */
@Composable
fun PrimaryButton(
    text: String,
    loading: Boolean = false,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The button is disabled whenever loading is true, whatever enabled says, so onClick cannot
    // fire again while the work runs.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(T.hPrimary),
        enabled = enabled && !loading,
        shape = androidx.compose.foundation.shape.CircleShape,
    ) {
        if (loading) {
            // The spinner's colour is set explicitly, so it stays onPrimary even though the button
            // is disabled while loading.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = MaterialTheme.colorScheme.onPrimary,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text, style = TypeScale.label)
        }
    }
}

/**
 * Tonal pill button in the accent colour; [destructive] uses Ink.bad instead.
 */
@Composable
fun TonalButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    destructive: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    // Both the container and the content come from one tone. The container is that tone at 0.18
    // alpha, so it tints whatever lies beneath.
    val tone = if (destructive) Ink.bad else Ink.accent
    FilledTonalButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = androidx.compose.foundation.shape.CircleShape,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = tone.copy(alpha = 0.18f),
            contentColor = tone,
        ),
        content = content,
    )
}

/** The shared layer that [backdropSource] records into and [glass] reads. */
val LocalBackdrop = staticCompositionLocalOf { Backdrop() }

/**
 * Records this node's drawing (its content and all descendants) into the
 * shared [LocalBackdrop] layer each frame and publishes its position in root,
 * so [glass] surfaces can draw it blurred behind themselves. No-op before
 * API 31.
 */
@Composable
fun Modifier.backdropSource(): Modifier {
    // Below API 31 nothing is recorded and no layer is registered. glass checks the same API level
    // and draws its plain fill there.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return this
    val backdrop = LocalBackdrop.current
    val layer = rememberGraphicsLayer()
    // The effect registers this layer as the shared one. On disposal it clears the shared layer
    // only if it still holds this layer, so a source that has already taken over is left in place.
    DisposableEffect(layer) {
        backdrop.layer = layer
        onDispose { if (backdrop.layer === layer) backdrop.layer = null }
    }
    // The position in root lets each [glass] reader translate the layer by its
    // own offset.
    return onGloballyPositioned { backdrop.origin = it.positionInRoot() }.drawWithContent {
        // Each draw re-records the content and then draws the layer, so the source still shows on
        // screen and readers get the current frame.
        layer.record { this@drawWithContent.drawContent() }
        drawLayer(layer)
    }
}

/**
 * Floating surface: a soft shadow, a translucent surface fill and a hairline
 * border, all in [shape].
 *
 * With [blur] on API 31+, the shared [LocalBackdrop] layer is drawn blurred
 * behind it, clipped to [shape], under a half-transparent surface tint.
 * Otherwise the fill is the surface at 0.92 alpha.
 */
@Composable
fun Modifier.glass(shape: Shape, blur: Boolean = false): Modifier {
    val fill = MaterialTheme.colorScheme.surface
    // Non-null only when blur is asked for on API 31 or higher. When it is null, the position
    // tracking and every blur step below are skipped.
    val backdrop = LocalBackdrop.current.takeIf { blur && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S }
    val selfLayer = backdrop?.let { rememberGraphicsLayer() }
    // The root position of this surface, written on layout and read at draw time to shift the
    // backdrop.
    val self = remember { mutableStateOf(Offset.Zero) }
    return this
        .shadow(T.glassShadow, shape, clip = false, spotColor = T.scrim, ambientColor = T.scrim)
        .then(
            if (backdrop != null) Modifier.onGloballyPositioned { self.value = it.positionInRoot() } else Modifier,
        )
        .drawBehind {
            // Read on each draw: the shared layer can change without this
            // reader recomposing.
            val layer = backdrop?.layer
            // The outline is built from the current size and layout direction, so the clip, the
            // tint and the fallback fill all share one shape.
            val outline = shape.createOutline(size, layoutDirection, this)
            // A null layer means no source is registered right now. In that case the surface takes
            // the 0.92 fill, the same as when blur is off.
            if (backdrop != null && layer != null && selfLayer != null) {
                // The blur is set on selfLayer as a render effect. Clamp tiling extends the edge
                // pixels instead of fading the edges to transparent.
                selfLayer.renderEffect = BlurEffect(
                    T.glassBlur.toPx(),
                    T.glassBlur.toPx(),
                    TileMode.Clamp,
                )
                selfLayer.record {
                    // A solid base under the backdrop, covering the element's
                    // full footprint.
                    drawRect(color = fill)
                    // Shift the backdrop by the difference between its origin
                    // and this element's.
                    val dx = backdrop.origin.x - self.value.x
                    val dy = backdrop.origin.y - self.value.y
                    // Worked example: with the source at (0, 0) and this surface at (40, 600), the
                    // shift is (-40, -600). The backdrop pixels under the surface on screen then
                    // land at its local origin.
                    drawContext.transform.translate(dx, dy)
                    // The finally undoes the translate even if drawing the layer throws, so the
                    // record's transform ends where it started.
                    try {
                        drawLayer(layer)
                    } finally {
                        drawContext.transform.translate(-dx, -dy)
                    }
                }
                // Clip the blurred layer to the caller's shape.
                val path = Path().apply { addOutline(outline) }
                // The blur happens inside selfLayer, so this clip trims the already blurred result
                // to the shape, and no blur spills past it.
                clipPath(path) {
                    drawLayer(selfLayer)
                }
                // The half-alpha tint is drawn over the clipped blur, so the backdrop shows
                // through at reduced contrast.
                drawOutline(outline, color = fill.copy(alpha = 0.5f))
            } else {
                drawOutline(outline, color = fill.copy(alpha = 0.92f))
            }
        }
        .border(T.hairline, Ink.line, shape)
}

/**
 * Full-width text button for secondary actions.
 */
@Composable
fun QuietButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().height(T.tapMin),
        enabled = enabled,
    ) {
        Text(label, style = TypeScale.label)
    }
}

/**
 * Small quiet label above a section or field.
 */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        style = TypeScale.eyebrow,
        color = Ink.quiet,
    )
}

/**
 * Full-width caption in the error colour.
 */
@Composable
fun ErrorLine(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier.fillMaxWidth(),
        style = TypeScale.caption,
        color = Ink.bad,
    )
}

/** Inline error for one failed section: a card with the message, an optional
 *  [meta] line and, when both [retry] and [onRetry] are given, a retry button. */
@Composable
fun SectionError(text: String, retry: String?, onRetry: (() -> Unit)?, meta: String? = null) {
    // NCard gets no startRule and no onClick here, so only the retry button takes taps.
    NCard {
        Text(text, style = TypeScale.body, color = Ink.secondary)
        if (meta != null) Text(meta, style = TypeScale.caption, color = Ink.quiet)
        if (onRetry != null && retry != null) {
            QuietButton(label = retry, onClick = onRetry)
        }
    }
}

/** Centered full-screen state with a title, optional body and optional action. */
@Composable
fun FullState(title: String, body: String?, action: String? = null, onAction: (() -> Unit)? = null) {
    Column(
        Modifier
            .fillMaxSize()
            .padding(T.gutter),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = TypeScale.heading, color = Ink.primary, textAlign = TextAlign.Center)
        // The spacer is tied to the body, so a null body leaves no gap under the title.
        if (body != null) {
            Spacer(Modifier.height(T.s2))
            Text(body, style = TypeScale.body, color = Ink.secondary, textAlign = TextAlign.Center)
        }
        // The button needs both the label and the callback. loading is fixed to false, so it is
        // always enabled.
        if (action != null && onAction != null) {
            Spacer(Modifier.height(T.s6))
            PrimaryButton(action, loading = false, onClick = onAction)
        }
    }
}

/** Skeleton rows for first load: sunken fills instead of a spinner. */
@Composable
fun LoadingSkeleton(rows: Int, rowHeight: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(T.s3)) {
        // A rows value of zero or less draws nothing. rowHeight is read as dp, so 48 gives 48.dp
        // rows.
        repeat(rows) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(rowHeight.dp)
                    .clip(RoundedCornerShape(T.r))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            )
        }
    }
}

/** The multicolour "G" mark, drawn as four coloured arcs and a blue bar. */
@Composable
fun GoogleMark(size: Dp = 20.dp) {
    Canvas(modifier = Modifier.size(size)) {
        val s = this.size.width
        // Geometry scales with the canvas width. For s = 20, the stroke is 4, pad is 2 and the arc
        // box is 16 square at (2, 2). The stroke's outer edge reaches radius 10 from the centre
        // and so touches the canvas edge.
        val stroke = s * 0.20f
        val pad = stroke / 2f
        val arc = Size(s - stroke, s - stroke)
        fun ring(color: Color, start: Float, sweep: Float) =
            drawArc(color, start, sweep, useCenter = false, topLeft = Offset(pad, pad), size = arc, style = Stroke(width = stroke))
        // Angles are in degrees, clockwise from the positive x axis. The four sweeps total 316,
        // which leaves the 44-degree span from 316 to 360 open.
        ring(Color(0xFF4285F4), 0f, 48f)     // blue
        ring(Color(0xFF34A853), 48f, 90f)    // green
        ring(Color(0xFFFBBC05), 138f, 80f)   // yellow
        ring(Color(0xFFEA4335), 218f, 98f)   // red
        // The horizontal bar of the "G" (blue, right of centre).
        val cy = s / 2f
        // The bar starts at the centre and is s/2 - stroke/4 long. For s = 20 it runs from x = 10
        // to 19, and from y = 8 to 12, centred on cy.
        drawRect(Color(0xFF4285F4), topLeft = Offset(s / 2f, cy - pad), size = Size(s / 2f - stroke / 4f, stroke))
    }
}
