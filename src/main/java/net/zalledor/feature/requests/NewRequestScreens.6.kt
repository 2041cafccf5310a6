/*
 * Two composable items for a lazy-list request form: one picks the request kind and the other
 * shows the leave-type card plus a document hint. Both work on MutableState holders passed in by
 * the caller, so a kind change in the first item resets the dates and type that the second item
 * reads. The hint is recomputed on every recomposition from the type, the date range and whether
 * an attachment is present. While submitting is true, the kind cannot change and the type card
 * cannot be tapped.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import net.zalledor.design.Eyebrow
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.NoteCard
import net.zalledor.design.Segmented
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Document
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.RequestForm
import net.zalledor.shared.requests.RequestKind
import net.zalledor.shared.requests.Tone

@Composable
private fun LazyItemScope.kindSelectorItem(
    kinds: List<RequestKind>,
    form: RequestForm,
    submitting: Boolean,
    kind: MutableState<RequestKind>,
    startDate: MutableState<LocalDate?>,
    endDate: MutableState<LocalDate?>,
    typeId: MutableState<String?>,
    reason: MutableState<String?>,
    confirmed: MutableState<Boolean>,
    notes: MutableState<String?>,
) {
    Segmented(
        options = kinds.map { it to form.kindLabel(it) },
        selected = kind.value,
        onSelect = { value ->
            // Switching kind clears the fields filled in for the previous kind.
            if (value != kind.value && !submitting) {
                kind.value = value
                startDate.value = null
                endDate.value = null
                typeId.value = null
                reason.value = null
                confirmed.value = false
                notes.value = null
            }
        },
    )
}

@Composable
private fun LazyItemScope.formSectionItem(
    context: FormContext,
    strings: Strings,
    submitting: Boolean,
    form: RequestForm,
    promptOpen: MutableState<Boolean>,
    typeId: MutableState<String?>,
    startDate: MutableState<LocalDate?>,
    endDate: MutableState<LocalDate?>,
    attachment: MutableState<Document?>,
) {
    // With no leave types, a note replaces the card. The document rule below still runs with
    // whatever typeId holds.
    if (context.types.isEmpty()) {
        NoteCard(strings.get(K.leaveNoTypes))
    } else {
        // A null onClick leaves the card untappable while submitting. This item only ever sets
        // promptOpen to true.
        NCard(onClick = if (submitting) null else {{ promptOpen.value = true }}) {
            Eyebrow(strings.get(K.leaveType))
            val chosen = typeId.value
            // If the id is not among context.types, the label falls back to the choose-type
            // prompt. Because the colour checks only for null, such a stale id shows the prompt
            // text in primary ink.
            val selected = context.types.firstOrNull { it.id == chosen }
            val label = selected?.label ?: strings.get(K.reqChooseType)
            Text(
                label,
                style = TypeScale.label,
                color = if (chosen == null) Ink.quiet else Ink.primary,
            )
        }
    }

    // days comes from form.days, which may receive null dates. A null result means no hint row is
    // drawn.
    val selection = form.documentRule(
        context = context,
        leaveTypeId = typeId.value,
        days = form.days(startDate.value, endDate.value),
        hasAttachment = attachment.value != null,
    )
    if (selection != null) {
        val (lines, tone) = selection
        // Any tone other than Good or Warn falls back to the quiet colour.
        val accent = when (tone) {
            Tone.Good -> Ink.good
            Tone.Warn -> Ink.warn
            else -> Ink.quiet
        }
        Spacer(Modifier.height(T.s3))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(T.rSm))
                .background(accent.copy(alpha = 0.10f))
                .padding(horizontal = T.s4, vertical = T.s3),
            verticalAlignment = Alignment.Top,
        ) {
            // Only Good shows the check icon, and every other tone shows the attach icon. A null
            // contentDescription marks it as decorative.
            Icon(
                if (tone == Tone.Good) NIcons.check else NIcons.attach,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = accent,
            )
            Spacer(Modifier.width(T.s3))
            Column {
                // Each line becomes its own caption, stacked in order.
                lines.forEach { line ->
                    Text(line, style = TypeScale.caption, color = accent)
                }
            }
        }
    }
}
