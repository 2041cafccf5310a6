/*
 * Builds a modal bottom sheet where a manager drafts and sends a reply to one store review. Every
 * value shown, such as the explanation, templates, tone labels and length notes, comes from the
 * StoreReviews object. Local state tracks the draft text, whether it is composed by the reviews
 * object or typed by hand, the chosen tone, the draft language and progress flags. The flow is:
 * write a draft, press the send button, confirm in a dialog, then `reviews.sendReply` runs and
 * `onDone` receives the updated card.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import net.zalledor.design.ConfirmDialog
import net.zalledor.design.LocalToast
import net.zalledor.design.NSheet
import net.zalledor.shared.admin.ReviewCard
import net.zalledor.shared.admin.StoreReviews
import net.zalledor.shared.admin.Suggestion
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Shows the reply editor for `card`. `onDismiss` is passed to the sheet, and `onDone` runs only
 * after a send succeeds. The draft text, author mode, tone and language are all read from this
 * function's own state and are never passed back out.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ReplySheet(
    reviews: StoreReviews,
    strings: Strings,
    card: ReviewCard,
    onDismiss: () -> Unit,
    onDone: (ReviewCard) -> Unit,
) {
    // Starts from the card's existing reply, or an empty string if there is none. `remember` has
    // no keys, so this and the states below read `card` and `reviews` only when the sheet first
    // enters composition.
    var reply by remember { mutableStateOf(card.reply ?: "") }
    var templateLanguage by remember { mutableStateOf(reviews.templateLanguage()) }
    // A null value means no tone has been picked yet. The pill row and the regenerate button both
    // treat null as "thanks", so the highlighted pill matches the tone that regenerate will use.
    var selectedTone by remember { mutableStateOf<String?>(null) }
    // Holds only "auto" or "manual". "auto" shows a read-only draft from the reviews object, and
    // "manual" shows an editable field.
    var authorMode by remember { mutableStateOf("auto") }
    var generating by remember { mutableStateOf(false) }
    var suggestion by remember { mutableStateOf<Suggestion?>(null) }
    var sending by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val toaster = LocalToast.current
    // Recomputed on every recomposition from the current draft and the card's length limit, so the
    // explanation box follows each keystroke.
    val why = reviews.replyWhy(reply, card.limit)
    // Depends on `templateLanguage`, so choosing another language pill replaces the template
    // chips. The draft already written is left unchanged.
    val templates = reviews.templates(templateLanguage)
    // `skipPartiallyExpanded` makes the sheet open straight to full height instead of stopping at
    // a half-height state.
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss, sheet) {
                Text(
                    strings.get(K.strReplyShort),
                    style = TextStyle(NuFont, Nitte.ink, 14.sp, fontWeight = FontWeight(800)),
                )
                Text(
                    card.snippet,
                    style = TextStyle(NuFont, Nitte.inkSoft, 12.sp, lineHeight = 17.sp),
                )
                Text(
                    why,
                    style = TextStyle(NuFont, Nitte.ink3, 11.sp, lineHeight = 16.sp),
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Nitte.leafL)
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                )

                // 返信案: 🤖 編集 / ✎ 手書き。手書きモードでだけフィールドを出す
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    MiniBtn(strings.get(K.strCompose), primary = authorMode == "auto") {
                        // Switching to "auto" clears both the draft and the suggestion. The card
                        // then shows the generating placeholder until a tone pill or regenerate
                        // fills it in.
                        authorMode = "auto"; reply = ""; suggestion = null
                    }
                    MiniBtn(strings.get(K.strWriteOwn), primary = authorMode == "manual") {
                        // Only the mode changes, so any composed draft moves into the editable
                        // field as the starting text.
                        authorMode = "manual"
                    }
                }
                if (authorMode == "auto") {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            strings.get(K.strReplyIntro),
                            style = TextStyle(NuFont, Nitte.ink3, 10.sp),
                        )
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(5.dp),
                            verticalArrangement = Arrangement.spacedBy(5.dp),
                        ) {
                            for (tone in listOf("thanks", "confirm", "apology")) {
                                // For example, with `selectedTone` null only "thanks" is
                                // highlighted, and after tapping "apology" only "apology" is.
                                val active = tone == selectedTone || (selectedTone == null && tone == "thanks")
                                // Tapping a tone picks it, asks for a suggestion in the current
                                // draft language, and replaces the draft with that suggestion's
                                // text, or an empty string if none is returned.
                                Pill(
                                    reviews.toneLabel(tone),
                                    active,
                                    onClick = {
                                        selectedTone = tone
                                        suggestion = reviews.suggestReply(card.review, templateLanguage, tone)
                                        reply = suggestion?.text ?: ""
                                    },
                                )
                            }
                        }
                    }
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(12.dp),
                        colors = CardDefaults.cardColors(
                            containerColor = Nitte.surface,
                        ),
                    ) { Text(
                            if (generating || reply.isEmpty()) strings.get(K.strReplyGenerating) else reply,
                            style = TextStyle(NuFont, if (generating || reply.isEmpty()) Nitte.ink3 else Nitte.ink, 12.sp, lineHeight = 18.sp),
                            modifier = Modifier.padding(12.dp),
                        ) }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        suggestion?.let {
                            // A label-only pill with an empty click handler. It shows where the
                            // current suggestion came from and how confident it is, and it
                            // disappears after the draft is cleared.
                            Pill("${reviews.sourceLabel(it.source)} · ${reviews.confidenceLabel(it.confidence)}", false, onClick = {})
                        }
                        Box(
                            modifier = Modifier.weight(1f),
                            contentAlignment = Alignment.CenterEnd,
                        ) { MiniBtn(strings.get(K.strRegenerate), onClick = {
                            generating = true
                            scope.launch {
                                suggestion = reviews.suggestReply(card.review, templateLanguage, selectedTone ?: "thanks")
                                reply = suggestion?.text ?: ""
                                generating = false
                            }
                        }) }
                    }
                    // No note is shown when `lengthNote` returns null.
                    reviews.lengthNote(reply, card.limit)?.let {
                        // A limit of zero or less never counts as exceeded. For example, with a
                        // limit of 350, a draft of 360 characters turns the note red and one of
                        // 350 does not.
                        val over = card.limit > 0 && reply.length > card.limit
                        Text(
                            it,
                            style = TextStyle(NuFont, if (over) Nitte.danger else Nitte.ink3, 10.sp),
                        )
                    }
                } else {
                    // This is the only place a hand edit changes `reply`, and every keystroke
                    // replaces the whole string.
                    SheetField(reply, { reply = it }, strings.get(K.strYourReply), minLines = 5)
                    reviews.lengthNote(reply, card.limit)?.let {
                        val over = card.limit > 0 && reply.length > card.limit
                        Text(
                            it,
                            style = TextStyle(NuFont, if (over) Nitte.danger else Nitte.ink3, 10.sp),
                        )
                    }
                }

                // ✨ テンプレートを使う: 小見出し＋チップ列（絵文字つき）。
                Text(
                    strings.get(K.strUseTemplate),
                    style = TextStyle(NuFont, Nitte.ink, 11.sp, fontWeight = FontWeight(800)),
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (t in templates) {
                        Pill(
                            reviews.templateLabelPickerEmoji(t, reviews.starLabelText(card.stars, templateLanguage)),
                            onClick = { reply = reviews.templateTextFilled(t, templateLanguage); authorMode = "manual" },
                        )
                    }
                }

                // 返信の下書き言語
                InputLabel(strings.get(K.strReplyLang))
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    for (l in reviews.replyLangOptions()) {
                        // Only the language used for later suggestions and templates changes. The
                        // current draft text stays as it is.
                        Pill(l.label, templateLanguage == l.value, onClick = { templateLanguage = l.value })
                    }
                }

                // 送信は確認モーダルを経由する。
                Button(
                    onClick = { if (reply.isNotBlank()) showConfirm = true },
                    enabled = reply.isNotBlank() && !sending,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(Nitte.primary, Nitte.onPrimary, Color.Transparent, Nitte.disabledText),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        if (sending) "${strings.get(K.strReplySending)}…" else strings.get(K.strReplyResend),
                        style = TextStyle(NuFont, Nitte.onPrimary, 14.sp, fontWeight = FontWeight(800)),
                    )
                }
            

    }

    // 送信の確認。
    if (showConfirm) {
        // Composed outside the sheet content, so the dialog appears above the sheet only while
        // `showConfirm` is true.
        ConfirmDialog(
            title = reviews.confirmTitle(card),
            body = strings.get(K.strConfirmBody),
            confirmLabel = strings.get(K.strSend),
            cancelLabel = strings.get(K.cancel),
            false,
            onConfirm = {
                sending = true
                scope.launch {
                    // `runCatching` turns any exception from `sendReply` into a failure result. On
                    // success `onDone` receives the card that `sendReply` returned. On failure the
                    // exception message is shown as a toast, or an empty string if it has none.
                    runCatching { reviews.sendReply(card, reply) }
                        .onSuccess { onDone(it) }
                        .onFailure { toaster.show(it.message ?: "") }
                    // Runs after both the success and the failure branch, so the send button is
                    // enabled again when a send fails.
                    sending = false
                }
            },
            onDismiss = { showConfirm = false },
        )
    }
}
