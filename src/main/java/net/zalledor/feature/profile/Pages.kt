/*
 * The reading pages: /legal/{page} (the terms, the privacy policy and the other legal pages, read
 * from the bundled document of the reader's language, with links to the other pages and the
 * support address), and the open-source licences (the bundled list of components; a tap shows
 * one licence's text).
 */
package net.zalledor.feature.profile

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.NSheet
import net.zalledor.design.SectionHeader
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.profile.Legal
import net.zalledor.shared.profile.LegalBlock
import net.zalledor.shared.profile.LegalDoc
import net.zalledor.shared.profile.LegalSpan
import net.zalledor.shared.profile.Licensed

/** /legal/{page}: one legal page; a link to another page goes through [open]. */
@Composable
fun LegalScreen(page: String, strings: Strings, open: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Both states are keyed on the page and the language. Moving to another page or switching
    // language resets them, so the skeleton shows instead of the previous page.
    var doc by remember(page, strings.lang) { mutableStateOf<LegalDoc?>(null) }
    var done by remember(page, strings.lang) { mutableStateOf(false) }
    // The effect uses the same keys, so each page and language pair is read once.
    LaunchedEffect(page, strings.lang) {
        // A missing bundled document, or a parse that yields nothing for this page, leaves doc
        // null.
        doc = loadLegalJson(context, strings)?.let { Legal.parse(it, page, strings) }
        // Done is set after either outcome, so a null doc can be told apart from loading.
        done = true
    }
    // The title comes from the page key alone, so it shows while the document is still loading.
    ProfilePage(Legal.title(page, strings), strings, onBack) {
        // A local copy allows a smart cast of the delegated doc.
        val d = doc
        when {
            d != null -> {
                Text(d.updated, style = TypeScale.caption, color = Ink.quiet)
                // The lead text comes before the first section, and links in it work like those in
                // the body.
                Spans(d.lead, d.email, open)
                d.sections.forEach { section ->
                    SectionHeader(section.heading)
                    section.blocks.forEach { block ->
                        when (block) {
                            is LegalBlock.Paragraph -> Spans(block.spans, d.email, open)
                            is LegalBlock.Items -> block.items.forEachIndexed { i, item ->
                                Row {
                                    // Marks are paired with items by index, so marks needs an
                                    // entry for every item.
                                    Text(block.marks[i], style = TypeScale.body, color = Ink.quiet)
                                    Spacer(Modifier.width(T.s2))
                                    Spans(item, d.email, open)
                                }
                            }
                            is LegalBlock.Table -> NCard {
                                // Each table row stacks its term over its meaning inside the one
                                // card.
                                block.rows.forEach { row ->
                                    Spans(row.term, d.email, open)
                                    Spans(row.meaning, d.email, open)
                                }
                            }
                        }
                    }
                }
                // The binding line closes the page, after every section.
                Text(d.binding, style = TypeScale.caption, color = Ink.secondary)
            }
            // Reading has finished without a document, so the page shows not found rather than the
            // skeleton.
            done -> EmptyState(strings[K.notFoundTitle], strings[K.notFoundBody])
            else -> LoadingSkeleton(4, 48)
        }
    }
}

/** A run of legal text: bold stretches, links to other legal pages and the support address. */
@Composable
private fun Spans(spans: List<LegalSpan>, email: String, open: (String) -> Unit) {
    val context = LocalContext.current
    // All links share one accent style.
    val link = TextLinkStyles(SpanStyle(color = Ink.accent))
    val text = buildAnnotatedString {
        spans.forEach { span ->
            val page = span.link
            when {
                // The link value becomes a route. For example, a link of "privacy" opens
                // "/legal/privacy".
                page != null -> withLink(LinkAnnotation.Clickable(page, link) { open("/legal/$page") }) { append(span.text) }
                span.email -> withLink(LinkAnnotation.Clickable("email", link) {
                    // This opens a mail app addressed to the document's email. runCatching keeps a
                    // phone with no app for mailto from crashing.
                    runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }
                }) { append(span.text) }
                // Bold applies only when the span is neither a link nor the email.
                span.bold -> withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(span.text) }
                else -> append(span.text)
            }
        }
    }
    Text(text, style = TypeScale.body, color = Ink.primary)
}

/** The open-source licences of the components the app ships. */
@Composable
internal fun LicencesPage(strings: Strings, onBack: () -> Unit) {
    val context = LocalContext.current
    // Components stays null until loadComponents returns, and a null result counts as nothing
    // found.
    var components by remember { mutableStateOf<List<Licensed>?>(null) }
    var done by remember { mutableStateOf(false) }
    // Showing holds the tapped component; while it is set, the licence sheet is open.
    var showing by remember { mutableStateOf<Licensed?>(null) }
    LaunchedEffect(Unit) {
        // Done is set whatever the load returned, so the not-found state can show.
        components = loadComponents(context)
        done = true
    }
    ProfilePage(strings[K.openSourceLicences], strings, onBack) {
        val list = components
        when {
            // There is one card per component, and tapping it opens that component's licence text.
            list != null -> list.forEach { c ->
                NCard(onClick = { showing = c }) {
                    Text(c.name, style = TypeScale.label, color = Ink.primary)
                    Text(c.notice, style = TypeScale.caption, color = Ink.secondary)
                    Text(c.licenceName, style = TypeScale.caption, color = Ink.accent)
                }
            }
            done -> EmptyState(strings[K.notFoundTitle], strings[K.notFoundBody])
            else -> LoadingSkeleton(4, 64)
        }
    }
    showing?.let { c ->
        var text by remember(c) { mutableStateOf<String?>(null) }
        // The effect is keyed on the component, so picking another one reloads its text.
        LaunchedEffect(c) { text = loadLicenceText(context, c) }
        // Dismissing the sheet clears showing, which removes the sheet and its text state.
        NSheet({ showing = null }) {
            // The column scrolls so that a licence longer than the sheet can still be read.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.s5, vertical = T.s3)) {
                Text(c.licenceName, style = TypeScale.heading, color = Ink.primary)
                // The text is empty while it loads, or when the load returns nothing.
                Text(text ?: "", style = TypeScale.caption, color = Ink.secondary)
            }
        }
    }
}
