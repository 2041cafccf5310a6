/*
 * The frame of one screen and the pieces that sit on it. NScreen is a Material scaffold with a
 * top bar: the title, a back glyph when the screen has somewhere to go back to, and trailing
 * actions; its content gets the scaffold's inner padding. pagePadding and pageScroll give a page
 * body the same side margin and scrolling everywhere. BarIcon is the glyph button of the bar,
 * EmptyState fills a page that has nothing to show, NoteCard is a quiet tinted notice and
 * StepButton moves a period back or forth. toastFloor marks a bar at the bottom that the app's
 * toast stands above.
 */
package net.zalledor.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.findRootCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * One screen: a top bar with [title], an optional [subtitle] line under it, a back glyph when
 * [onBack] is given (announced as [backLabel]) and the trailing [actions]; an optional
 * [bottomBar]. [content] gets the inner padding it must apply. With [keyboard] the whole screen
 * also rises above the soft keyboard, for screens whose input sits at the bottom.
 */
@Composable
fun NScreen(
    title: String,
    onBack: (() -> Unit)? = null,
    backLabel: String? = null,
    actions: @Composable RowScope.() -> Unit = {},
    subtitle: (@Composable () -> Unit)? = null,
    keyboard: Boolean = false,
    bottomBar: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    Scaffold(
        modifier = if (keyboard) Modifier.imePadding() else Modifier,
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(title, style = TypeScale.barTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        subtitle?.invoke()
                    }
                },
                navigationIcon = {
                    if (onBack != null) {
                        IconButton(onClick = onBack) { Icon(NIcons.back, backLabel) }
                    }
                },
                actions = actions,
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    titleContentColor = Ink.primary,
                    navigationIconContentColor = Ink.primary,
                    actionIconContentColor = Ink.primary,
                ),
            )
        },
        bottomBar = { Box(Modifier.toastFloor()) { bottomBar() } },
        content = content,
    )
}

/** How far above the screen's bottom each bar that a toast must leave clear reaches, in pixels, by bar. */
val LocalToastFloors = staticCompositionLocalOf { mutableStateMapOf<Any, Float>() }

/** Marks a bar at the bottom of the screen (the tab bar, a composer): the app's toast stands above it. */
@Composable
fun Modifier.toastFloor(): Modifier {
    val floors = LocalToastFloors.current
    val key = remember { Any() }
    DisposableEffect(key) { onDispose { floors.remove(key) } }
    return onGloballyPositioned { floors[key] = it.findRootCoordinates().size.height - it.positionInRoot().y }
}

/** Padding for a page list: [horizontal] at the sides, [vertical] above and below. */
fun pagePadding(horizontal: Dp, vertical: Dp): PaddingValues = PaddingValues(horizontal, vertical)

/** Scrolls a page body vertically, with its own remembered position. */
@Composable
fun Modifier.pageScroll(): Modifier = verticalScroll(rememberScrollState())

/** Keeps the element clear of the system navigation bar at the bottom of the screen. */
fun Modifier.clearBar(): Modifier = navigationBarsPadding()

/**
 * A glyph button for a bar, announced as [contentDescription]. [showDot] marks it with a small
 * accent dot, such as unread news behind a bell.
 */
@Composable
fun BarIcon(
    icon: ImageVector,
    contentDescription: String,
    showDot: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.size(T.glassButton)) {
        Box {
            Icon(icon, contentDescription, Modifier.size(T.listGlyph + 2.dp))
            if (showDot) {
                Box(
                    Modifier
                        .align(Alignment.TopEnd)
                        .size(T.s2)
                        .clip(CircleShape)
                        .background(Ink.accent),
                )
            }
        }
    }
}

/**
 * What a page shows when it has nothing else: an optional glyph, the [title], an optional [body]
 * and an optional [action] under them. [calm] tells good news (nothing left to do), so the glyph
 * takes the good tone instead of the quiet one. [reference] is a support reference printed small
 * at the foot. [compact] drops the large top and bottom space, for use inside a card or list.
 */
@Composable
fun EmptyState(
    title: String,
    body: String? = null,
    calm: Boolean = false,
    icon: ImageVector? = null,
    reference: String? = null,
    compact: Boolean = false,
    modifier: Modifier = Modifier,
    action: (@Composable () -> Unit)? = null,
) {
    Column(
        modifier
            .fillMaxWidth()
            .padding(vertical = if (compact) T.s4 else T.s10, horizontal = T.s4),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) {
            Icon(icon, null, Modifier.size(if (compact) T.s6 else T.s10), tint = if (calm) Ink.good else Ink.quiet)
            Spacer(Modifier.height(T.s3))
        }
        Text(title, style = if (compact) TypeScale.label else TypeScale.heading, color = Ink.primary, textAlign = TextAlign.Center)
        if (body != null) {
            Spacer(Modifier.height(T.s2))
            Text(body, style = TypeScale.body, color = Ink.secondary, textAlign = TextAlign.Center)
        }
        if (action != null) {
            Spacer(Modifier.height(T.s5))
            action()
        }
        if (reference != null) {
            Spacer(Modifier.height(T.s3))
            LtrText(reference, TypeScale.caption, Ink.quiet)
        }
    }
}

/**
 * A quiet notice on a sunken fill: [icon] and [text]. With [onClick] the whole note is tappable
 * and ends in the next chevron.
 */
@Composable
fun NoteCard(text: String, icon: ImageVector = NIcons.info, onClick: (() -> Unit)? = null) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(T.rSm))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(T.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(T.listGlyph), tint = Ink.secondary)
        Spacer(Modifier.width(T.s3))
        Text(text, style = TypeScale.caption, color = Ink.secondary, modifier = Modifier.weight(1f))
        if (onClick != null) {
            Spacer(Modifier.width(T.s2))
            Icon(NIcons.next, null, Modifier.size(16.dp), tint = Ink.quiet)
        }
    }
}

/** A glyph button that steps a period back or forth; a null [onClick] disables it. */
@Composable
fun StepButton(icon: ImageVector, label: String, onClick: (() -> Unit)?) {
    IconButton(onClick = { onClick?.invoke() }, enabled = onClick != null, modifier = Modifier.size(T.tapMin)) {
        Icon(icon, label, tint = if (onClick != null) Ink.accent else Ink.quiet)
    }
}
