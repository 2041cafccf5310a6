/*
 * Renders a bottom sheet for answering one store review: it shows the review, lets the user pick a
 * template and edit a reply, asks for a suggested rewrite, and offers a send button. All sheet
 * state lives in remembered values keyed on the card id, so opening another card starts from a
 * clean form. StoreReviews supplies the language lists, the length rules, the header and quote
 * text and the suggestion call. Changing the template language re-applies the chosen template's
 * text, and accepting a suggestion overwrites the draft.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LocalToaster
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.ReplyTemplate
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.admin.Suggestion
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

@Composable
fun ReplySheet(
    card: ReviewCard?,
    reviews: StoreReviews,
    strings: Strings,
    templates: List<ReplyTemplate>,
    onSend: (cardId: String, language: String, reply: String) -> Unit,
    /** When set, shown in place of the public note, and sending stays disabled. */
    revision: String?,
    onDismiss: () -> Unit,
) {

    // Every remembered value is keyed on card?.id and is reset whenever that id changes, including
    // to or from null. The templateLanguages list must not be empty, because first() throws on an
    // empty list.
    var templateLanguage by remember(card?.id) { mutableStateOf(reviews.templateLanguages.first().first) }
    var templateId by remember(card?.id) { mutableStateOf<String?>(null) }
    var replyText by remember(card?.id) { mutableStateOf("") }
    var sending by remember(card?.id) { mutableStateOf(false) }
    // This is computed once per card from the starting template language, so later
    // template-language changes never move the reply language.
    var replyLanguage by remember(card?.id) { mutableStateOf(reviews.initialReplyLanguage(templateLanguage)) }
    var aiPending by remember(card?.id) { mutableStateOf(false) }
    var suggestion by remember(card?.id) { mutableStateOf<Suggestion?>(null) }
    var sendRequested by remember(card?.id) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToaster.current

    // The remember calls sit above this return, so they always run in the same order; with no
    // card, nothing is drawn, not even the sheet.
    if (card == null) return

    // The template picker lists the passed-in templates, while the language picker's re-apply
    // looks ids up in reviews.templates(lang).
    val byLang = templates

    NSheet(onDismiss) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = T.s5)
                .padding(bottom = T.s6)
                .imePadding()
        ) {
            Text(card.replyLabel, color = Ink.primary, style = TypeScale.heading)
            Spacer(Modifier.height(T.s1))
            Text(reviews.header(card), color = Ink.secondary, style = TypeScale.caption)
            Spacer(Modifier.height(T.s4))
            Stars(card.rating, card.stars)
            // The quoted review appears only when it has text, and it is capped at six lines.
            reviews.quoted(card).takeIf { it.isNotEmpty() }?.let {
                Spacer(Modifier.height(T.s2))
                Text(it, color = Ink.primary, style = TypeScale.body, maxLines = 6)
            }

            Spacer(Modifier.height(T.s5))
            // If the chosen template id has no entry in the new language, replyText is left as it
            // was.
            Picker(
                strings.get(K.strTemplateLanguage),
                value = templateLanguage,
                options = reviews.templateLanguages,
            ) { lang ->
                templateLanguage = lang
                // Re-apply the chosen template in the newly picked language.
                templateId?.let { id ->
                    reviews.templates(lang).firstOrNull { it.id == id }?.let { replyText = it.text }
                }
            }
            Spacer(Modifier.height(T.s2))
            // The leading placeholder entry shares its key with templateId.orEmpty(), so it stays
            // selected until a template is chosen.
            Picker(
                strings.get(K.strTemplates),
                value = templateId.orEmpty(),
                options = listOf("" to strings.get(K.strTemplatePick)) + byLang.map { it.id to it.title },
            ) { id ->
                byLang.firstOrNull { it.id == id }?.let { t ->
                    templateId = id
                    // Choosing a template replaces any draft. It also stores the id so a later
                    // language change can swap in that template's translation.
                    replyText = t.text
                }
            }

            Spacer(Modifier.height(T.s4))
            OutlinedTextField(
                value = replyText,
                onValueChange = { replyText = it },
                enabled = !sending,
                label = { Text(strings.get(K.strYourReply)) },
                modifier = Modifier.fillMaxWidth(),
                maxLines = 8,
                minLines = 4,
            )
            Spacer(Modifier.height(T.s2))

            // over turns both the note and the counter to the bad colour once reviews.tooLong
            // reports the draft exceeds card.limit.
            val over = reviews.tooLong(replyText, card.limit)

            Row(Modifier, Arrangement.Start, Alignment.Top) {
                // A non-null revision replaces the public note in this slot.
                Text(
                    revision ?: reviews.publicNote,
                    color = if (over) Ink.bad else Ink.quiet,
                    style = TypeScale.caption,
                    modifier = Modifier.weight(1f),
                )
                Spacer(Modifier.width(T.s3))
                LtrText(
                    reviews.counter(replyText, card.limit),
                    style = TypeScale.caption,
                    color = if (over) Ink.bad else Ink.quiet,
                )
            }

            Spacer(Modifier.height(T.s4))
            // The reply language is picked on its own and is what the improve call receives, not
            // the template language.
            Picker(
                strings.get(K.strReplyLanguage),
                value = replyLanguage,
                options = reviews.replyLanguages,
            ) { lang ->
                replyLanguage = lang
            }
            Spacer(Modifier.height(T.s1))
            Text(strings.get(K.strReplyLanguageHint), color = Ink.quiet, style = TypeScale.caption)

            Spacer(Modifier.height(T.s3))
            // noDraft is true when reviews.used counts nothing in the draft. It disables the
            // improve button and swaps its hint.
            val noDraft = reviews.used(replyText) == 0
            TonalButton(
                onClick = { aiPending = true; scope.launch {
                    try {
                        // A new result replaces any earlier suggestion rather than stacking.
                        suggestion = reviews.improve(card, replyText, replyLanguage)
                    } catch (e: RfError) {
                        // Only RfError is caught here; its key is shown if present, otherwise a
                        // generic server error key.
                        toaster.show(e.key ?: "server_error")
                    } finally {
                        // finally re-enables the button whether the call succeeded or threw.
                        aiPending = false
                    }
                } },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending && !aiPending && !noDraft,
            ) { Text(strings.get(K.strAiImprove)) }
            Spacer(Modifier.height(T.s1))
            Text(
                strings.get(if (noDraft) K.strAiNeedDraft else K.strAiHint),
                color = Ink.quiet, style = TypeScale.caption,
            )

            suggestion?.let { a ->
                Spacer(Modifier.height(T.s3))
                NCard {
                    Text(strings.get(K.strAiSuggestion), color = Ink.quiet, style = TypeScale.eyebrow)
                    Spacer(Modifier.height(T.s1))
                    Text(a.text, color = Ink.primary, style = TypeScale.body)
                    // The gloss block appears only when the suggestion carries one.
                    a.gloss?.let {
                        Spacer(Modifier.height(T.s3))
                        Text(strings.get(K.strAiMeaning), color = Ink.quiet, style = TypeScale.eyebrow)
                        Spacer(Modifier.height(T.s1))
                        Text(it, color = Ink.secondary, style = TypeScale.body)
                    }
                    Spacer(Modifier.height(T.s3))
                    // Accepting a suggestion overwrites the draft, confirms with a toast and
                    // clears suggestion, which removes this card.
                    TonalButton({
                        replyText = a.text
                        toaster.show(strings.get(K.strImproveUsed))
                        suggestion = null
                    }) { Text(strings.get(K.strAiUse), style = TypeScale.label) }
                }
            }

            Spacer(Modifier.height(T.s5))
            // The button is enabled only while revision is null.
            PrimaryButton(strings.get(K.strSend), sending, onClick = { sendRequested = true }, enabled = revision == null)
        }
    }
}
