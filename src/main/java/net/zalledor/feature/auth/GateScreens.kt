/*
 * Compose screens shown around the main content: a three-page swipeable welcome tour, a screen
 * sending the viewer to the website, a signed-in-but-no-access screen and a not-found or forbidden
 * page. The three gate screens share one layout: a full-size Box with background and safe-drawing
 * padding, centring an EmptyState whose action slot holds the buttons. Sign-out never runs
 * straight from a button. The button sets a remembered flag, the flag shows SignOutConfirm, and
 * only confirming calls the caller's onSignOut. WelcomeArt draws the decorative picture for each
 * tour page from that page's icon trio, and every visible string is looked up through Strings.
 */
package net.zalledor.feature.auth

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.EmptyState
import net.zalledor.design.ErrorLine
import net.zalledor.design.Ink
import net.zalledor.design.LocalDark
import net.zalledor.design.LocalZalledorLook
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.PrimaryButton
import net.zalledor.design.QuietButton
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * The small gate screens: the first-run welcome tour, the use-the-website
 * gate, the no-access screen, a not-found / forbidden page, and the shared
 * account links + sign-out confirmation.
 */

// ── Welcome tour ───────────────────────────────────────────────────────────

/**
 * The welcome tour — a short swipeable introduction. With [replay] it is a
 * re-showing, whose last page closes rather than starts.
 */
@Composable
fun WelcomeScreen(
    s: Strings,
    replay: Boolean,
    /** Optional controls, laid out at the top when present. */
    prefs: (@Composable () -> Unit)? = null,
    onDone: () -> Unit,
) {
    // The page count must match the sizes of the title, body and icon lists below, because each is
    // indexed by page; a fourth page here with three entries would throw an index-out-of-bounds
    // exception.
    val pages = 3
    val pager = rememberPagerState(pageCount = { pages })
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition from the pager's current page, so it follows swipes as
    // well as button taps; it picks both the main button's label and whether that button scrolls
    // or finishes.
    val last = pager.currentPage == pages - 1

    // Kept in page order: entry i is the title of page i.
    val welcomePageTitles =
        listOf(
            K.welcomeTitle1,
            K.welcomeTitle2,
            K.welcomeTitle3,
        )

    val welcomePageBodies =
        listOf(
            K.welcomeBody1,
            K.welcomeBody2,
            K.welcomeBody3,
        )

    // One icon trio per page: the centre tile's icon and the two satellites'.
    val welcomePageIcons =
        listOf(
            Triple(NIcons.roster, NIcons.swap, NIcons.date),
            Triple(NIcons.sparkle, NIcons.moon, NIcons.shield),
            Triple(NIcons.people, NIcons.bell, NIcons.check),
        )

    // A soft radial wash at the top, drawn over the base colour.
    val dark = LocalDark.current
    // The Zalledor look wins over dark mode when both hold, for the wash here and for the art's
    // colours below.
    val zalledor = LocalZalledorLook.current
    val mark =
        if (zalledor) listOf(T.indigo.copy(alpha = .55f), T.bgZalledor)
        else if (dark) listOf(T.bg2Dark, T.bgDark)
        else listOf(T.accentTint, T.surface)
    val base = if (dark) MaterialTheme.colorScheme.background else T.surface

    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .background(base)
                .drawBehind {
                    // The wash is centred horizontally and just above the top edge, at minus 2.5%
                    // of the height, with a radius of 0.605 times the larger dimension. On a
                    // 1080×2400 px screen that is centre (540, -60) and radius 1452 px. It is
                    // drawn after the background and before safe-drawing padding, so it covers the
                    // base colour across the whole screen, including behind the system bars.
                    drawRect(
                        Brush.radialGradient(
                            mark,
                            center = Offset(size.width / 2f, -size.height * .025f),
                            radius = size.maxDimension * .55f * 1.1f,
                        ),
                    )
                }.safeDrawingPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Content is capped at 480dp wide, so on tablets the tour stays a phone-width column
        // centred by the outer Box.
        Column(
            Modifier.widthIn(max = 480.dp).fillMaxSize(),
            horizontalAlignment = Alignment.Start,
        ) {
            // The optional controls sit at the head.
            if (prefs != null) {
                // The optional controls sit right-aligned in a full-width row, above the pager.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = T.gutter, vertical = T.s2),
                    contentAlignment = Alignment.CenterEnd,
                ) {
                    prefs()
                }
            }

            // Weight 1 gives the pager all the height left over after the optional controls and
            // the bottom block, so the buttons stay pinned to the bottom.
            HorizontalPager(
                state = pager,
                modifier = Modifier.weight(1f),
            ) { page ->
                Column(
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = T.s8),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The art is a fixed 200dp square; WelcomeArt scales all its parts from this
                    // side.
                    WelcomeArt(
                        200.dp,
                        welcomePageIcons[page],
                    )
                    Spacer(Modifier.height(T.s8))
                    Text(
                        s.get(welcomePageTitles[page]),
                        style = TypeScale.title,
                        color = Ink.primary,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(T.s3))
                    Text(
                        s.get(welcomePageBodies[page]),
                        style = TypeScale.body,
                        color = Ink.secondary,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // Progress dots and navigation below the pager; the dots are
            // labelled "page x of y" for TalkBack.
            Column(Modifier.padding(horizontal = T.gutter, vertical = T.s4)) {
                // The description is read from the current page plus one, so on the second page
                // the string is filled with page 2 and total 3. Only this row carries the label;
                // the dots inside have none of their own.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .semantics {
                            contentDescription =
                                s.fill(
                                    K.welcomePageOf,
                                    "page" to (pager.currentPage + 1),
                                    "total" to pages,
                                )
                        },
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each dot animates its width between the two sizes as the current page
                    // changes. The height stays fixed and the clip is circular, so inactive dots
                    // are round and the active one becomes a pill.
                    repeat(pages) { i ->
                        val w by animateDpAsState(
                            if (i == pager.currentPage) T.s6 else T.s2,
                            label = "dot",
                        )
                        Box(
                            Modifier
                                .padding(horizontal = T.s1)
                                .size(width = w, height = T.s2)
                                .clip(CircleShape)
                                .background(if (i == pager.currentPage) Ink.accent else Ink.line),
                        )
                    }
                }

                Spacer(Modifier.height(T.s5))

                // Next moves one page on; on the last page it finishes the tour.
                val advance: () -> Unit = {
                    if (last) onDone() else scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                }
                // The label follows the same "last" flag as the click. Before the last page it is
                // Next. On the last page a replay shows Close and a first run shows Start, and
                // both call onDone. Skip below calls onDone at once from any page, so callers
                // cannot tell a finish from a skip. A non-last tap launches the animated scroll in
                // the composition's scope, since animateScrollToPage suspends.
                PrimaryButton(
                    s.get(
                        when {
                            !last -> K.welcomeNext
                            replay -> K.close
                            else -> K.welcomeStart
                        },
                    ),
                    false,
                    onClick = advance,
                )

                // A quiet skip, available on every page.
                QuietButton(s.get(K.welcomeSkip), onClick = onDone)
            }
        }
    }
}

// ── Use-the-website gate ───────────────────────────────────────────────────

/**
 * The gate pointing the viewer to the website, with a confirmed sign-out
 * through [onSignOut] and the account links.
 */
@Composable
fun UseWebsiteScreen(
    s: Strings,
    onSignOut: () -> Unit,
    onClose: () -> Unit,
    onPrivacy: () -> Unit,
) {
    // Used only to start the browser activity. The new-task flag lets the start work even when
    // this context is not an Activity.
    val context = LocalContext.current
    // `true` once no activity could open the website link; shows a note next
    // to the copyable address.
    var openFailed by remember { mutableStateOf(false) }
    // Whether the sign-out confirmation is showing.
    var confirmSignOut by remember { mutableStateOf(false) }

    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        EmptyState(
            title = s.get(K.useWebsiteTitle),
            body = s.get(K.useWebsiteBody),
            icon = NIcons.next,
            action = {
                Column(
                    Modifier.widthIn(max = T.formMaxWidth),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The result of the try becomes openFailed. A successful start gives false,
                    // which also clears a note left by an earlier failed tap. Only
                    // ActivityNotFoundException gives true; any other exception is not caught
                    // here.
                    PrimaryButton(s.get(K.useWebsiteOpen), false, onClick = {
                        // Guarded against a device with no browser: `startActivity`
                        // throws there. Failure shows a note instead.
                        openFailed =
                            try {
                                context.startActivity(
                                    Intent(Intent.ACTION_VIEW, Uri.parse("https://web.rosterhub.example"))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                                )
                                false
                            } catch (_: ActivityNotFoundException) {
                                true
                            }
                    })
                    Spacer(Modifier.height(T.s2))
                    // Tapping only raises the confirmation flag; the dialog itself is placed after
                    // the Box.
                    TonalButton(
                        { confirmSignOut = true },
                        Modifier.fillMaxWidth().height(T.hPrimary),
                    ) { Text(s.get(K.signOut), style = TypeScale.label) }

                    // Close-account and privacy sit under the sign-out button and above any
                    // failure note.
                    AccountLinks(s, onClose, onPrivacy)

                    // The note and the plain address appear only after a failed open, so the
                    // viewer can copy the address by hand.
                    if (openFailed) {
                        Spacer(Modifier.height(T.s3))
                        ErrorLine(s.get(K.useWebsiteOpenFailed))
                        // Copy-friendly address, laid out left-to-right.
                        LtrText("https://web.rosterhub.example", style = TypeScale.body, color = Ink.primary)
                    }
                }
            },
        )
    }

    // Shown outside the Box while the flag is true. Dismissing clears the flag, and confirming
    // calls the caller's onSignOut directly.
    if (confirmSignOut) {
        SignOutConfirm(
            s,
            onSignOut = onSignOut,
            onDismiss = { confirmSignOut = false },
        )
    }
}

/**
 * Shared sign-out dialog for both gate screens, marked as a dangerous action. It holds no state of
 * its own: visibility belongs to the caller's flag, which onDismiss is expected to clear.
 */
@Composable
fun SignOutConfirm(
    s: Strings,
    onSignOut: () -> Unit,
    onDismiss: () -> Unit,
) {
    ConfirmDialog(
        title = s.get(K.signOutConfirmTitle),
        body = s.get(K.signOutConfirmBody),
        confirmLabel = s.get(K.signOut),
        cancelLabel = s.get(K.cancel),
        destructive = true,
        onConfirm = onSignOut,
        onDismiss = onDismiss,
    )
}

// ── No-website-access screen ───────────────────────────────────────────────

/**
 * The signed-in-but-no-access screen: explains there is nothing to view, with
 * a Refresh to re-check, a confirmed sign-out and the account links.
 */
@Composable
fun NoAccessScreen(
    s: Strings,
    onRefresh: () -> Unit,
    onSignOut: () -> Unit,
    onClose: () -> Unit,
    onPrivacy: () -> Unit,
) {
    // Same confirmation pattern as the website gate: the button sets this flag, and the dialog
    // below reads it.
    var confirmSignOut by remember { mutableStateOf(false) }
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        EmptyState(
            title = s.get(K.noAccessTitle),
            body = s.get(K.noAccessBody),
            icon = NIcons.lock,
            action = {
                Column(Modifier.widthIn(max = T.formMaxWidth)) {
                    // Refresh only calls onRefresh; this screen keeps no result, so any change of
                    // screen after the re-check comes from the caller.
                    PrimaryButton(s.get(K.refresh), false, onClick = onRefresh)
                    // Sign out too, so a no-access viewer always has a way out.
                    Spacer(Modifier.height(T.s2))
                    TonalButton(
                        { confirmSignOut = true },
                        Modifier.fillMaxWidth().height(T.hPrimary),
                    ) { Text(s.get(K.signOut), style = TypeScale.label) }

                    AccountLinks(s, onClose, onPrivacy)
                }
            },
        )
    }

    if (confirmSignOut) {
        SignOutConfirm(
            s,
            onSignOut = onSignOut,
            onDismiss = { confirmSignOut = false },
        )
    }
}

/**
 * The account links on a gate screen, close-account and the privacy policy,
 * each opened through the caller's own route.
 */
@Composable
private fun AccountLinks(
    s: Strings,
    onClose: () -> Unit,
    onPrivacy: () -> Unit,
) {
    // The spacer separates the links from the buttons above. Close-account is tinted with the
    // "bad" ink to set it apart from the privacy link.
    Spacer(Modifier.height(T.s3))
    TextButton(onClose, Modifier.fillMaxWidth()) {
        Text(s.get(K.closeAccount), style = TypeScale.label, color = Ink.bad)
    }
    TextButton(onPrivacy, Modifier.fillMaxWidth()) {
        Text(s.get(K.privacyPolicy), style = TypeScale.label)
    }
}

// ── Not-found / forbidden page ─────────────────────────────────────────────

/**
 * The unmatched-route page: a brief "not found" (or "forbidden" where a guard
 * denied) with a back or home link.
 */
@Composable
fun BoundaryScreen(
    s: Strings,
    forbidden: Boolean,
    canGoBack: Boolean,
    onBack: () -> Unit,
    onHome: () -> Unit,
) {
    // Same centred EmptyState layout as the other gate screens.
    Box(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .safeDrawingPadding(),
        contentAlignment = Alignment.Center,
    ) {
        // Lock for a guard denial, ⓘ for a missing page; back where there is a
        // history, else home.
        val title = if (forbidden) K.forbiddenTitle else K.notFoundTitle
        // Title, body and icon all follow the one forbidden flag, so they never mix the two cases.
        val body = if (forbidden) K.forbiddenBody else K.notFoundBody
        EmptyState(
            title = s.get(title),
            body = s.get(body),
            icon = if (forbidden) NIcons.lock else NIcons.info,
            action = {
                TonalButton(if (canGoBack) onBack else onHome) {
                    // The label and the action both follow canGoBack, so Back always goes back and
                    // Home always goes home.
                    Text(s.get(if (canGoBack) K.back else K.navHome), style = TypeScale.label)
                }
            },
        )
    }
}

// ── Shared artwork ─────────────────────────────────────────────────────────

/**
 * The welcome composition: a rounded gradient tile holding the first icon,
 * inside a soft halo and an orbit ring, with two small round tiles carrying
 * the other icons. Decorative, so TalkBack reads nothing here.
 */
@Composable
private fun WelcomeArt(
    side: Dp,
    icons: Triple<ImageVector, ImageVector, ImageVector>,
) {
    val dark = LocalDark.current
    val zalledor = LocalZalledorLook.current
    // Gradient colours for the main tile. The Zalledor look uses three colours, dark mode uses its
    // own list, and the default uses four.
    val brand =
        if (zalledor) listOf(T.indigo, T.violet, T.orchid)
        else if (dark) T.brandGradientOnDark else listOf(T.navy, T.indigo, T.violet, T.orchid)

    // Derived from the side: with the tour's 200dp, the main tile is 72dp and each satellite is
    // 40dp.
    val big = side * 0.36f
    val small = side * 0.20f
    // Clearing semantics with an empty block hides this Box and everything in it from
    // accessibility services. The icons also pass null descriptions.
    Box(Modifier.size(side).clearAndSetSemantics { }, contentAlignment = Alignment.Center) {
        // Soft halo.
        val halo =
            when {
                // The halo colour follows the same precedence as the brand colours: the Zalledor
                // look, then dark mode, then the default.
                zalledor -> T.violet.copy(alpha = .20f)
                dark -> T.accentTintDark
                else -> T.accentTint
            }
        // Children of this Box are drawn in order, so the halo is at the bottom, then the ring,
        // then the satellites, with the main tile drawn last on top.
        Box(Modifier.size(side * 0.90f).clip(CircleShape).background(halo))
        // Orbit ring.
        Box(
            Modifier.size(side * 0.66f).border(1.dp, Ink.line, CircleShape),
        )

        // Small round tiles placed by x/y in -1..1 across the free space.
        @Composable
        fun satellite(
            icon: ImageVector,
            x: Float,
            y: Float,
        ) {
            // Placement starts from the Box's centre. The spare room is the side minus the tile,
            // and the offset is spare times x/2 and spare times y/2, so ±1 puts the tile's edge on
            // the Box's edge. At 200dp the spare room is 160dp, and x = -0.86, y = -0.42 move the
            // tile by -68.8dp and -33.6dp.
            val tile = small
            val spare = side - tile
            Box(
                Modifier
                    .offset(x = spare * (x / 2f), y = spare * (y / 2f))
                    .size(tile)
                    .clip(CircleShape)
                    .background(if (dark) MaterialTheme.colorScheme.surface else T.surface)
                    .border(1.dp, Ink.line, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is 42% of the tile, 16.8dp for a 40dp tile.
                Icon(icon, null, Modifier.size(tile * 0.42f), Ink.accent)
            }
        }
        // One satellite goes upper-left and the other lower-right. Offset follows the layout
        // direction, so the pair is mirrored in right-to-left layouts.
        satellite(icons.second, -0.86f, -0.42f)
        satellite(icons.third, 0.86f, 0.50f)

        // The primary gradient tile.
        Box(
            Modifier
                .size(big)
                .clip(RoundedCornerShape(T.r))
                .background(Brush.linearGradient(brand, start = Offset(0f, Float.POSITIVE_INFINITY), end = Offset(Float.POSITIVE_INFINITY, 0f))),
            contentAlignment = Alignment.Center,
        ) {
            // The gradient behind runs from (0, infinity) to (infinity, 0). Infinity stands for
            // the far edge of the drawing area, so the colours run from the tile's bottom-left to
            // its top-right. The icon is half the tile, 36dp at a 200dp side.
            Icon(icons.first, null, Modifier.size(big * 0.5f), T.surface)
        }
    }
}
