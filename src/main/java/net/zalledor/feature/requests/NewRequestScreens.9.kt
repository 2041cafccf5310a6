/*
 * Builds two pieces of the new-request screen in Compose. The attachment section shows a picked
 * Document. It writes to only two caller-owned states: one clears the attachment and the other
 * raises a flag to show its preview. The submit item works out from the current form states
 * whether sending is allowed and asks the RequestForm for any hold and its note. On click it hands
 * all those states to submitRequest, then tells the user who receives the request, naming the
 * month when that month's caption says its roster is not created.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.datetime.LocalDate
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.Format
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.Document
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.InRosterView
import net.zalledor.shared.requests.RequestForm
import net.zalledor.shared.requests.RequestKind

// ===== The picked document: name and size, a remove button, the visibility hint and a preview button =====
@Composable
private fun ColumnScope.AttachmentPreviewSection(
    strings: Strings,
    attachment: Document,
    attachmentState: MutableState<Document?>,
    viewVisible: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            if (attachment.isImage) NIcons.image else NIcons.document,
            contentDescription = null,
            tint = Ink.accent,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.width(T.s3))
        // weight(1f) gives the name column all the row width left after the icon and spacer, so a
        // long name is ellipsized instead of pushing the remove button out.
        Column(modifier = Modifier.weight(1f)) {
            Text(attachment.name, style = TypeScale.label, color = Ink.primary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            LtrText(attachment.sizeLabel(strings), style = TypeScale.caption, color = Ink.secondary)
        }
        // Clearing the shared state is the whole removal here; whatever reads attachmentState
        // decides what happens next.
        IconButton(onClick = { attachmentState.value = null }) {
            Icon(NIcons.remove, contentDescription = strings.get(K.leaveAttachmentRemove), tint = Ink.bad)
        }
    }
    Spacer(Modifier.height(T.s3))
    Text(
        strings.get(K.leaveAttachmentHidden),
        color = Ink.secondary,
        style = TypeScale.caption,
    )
    Spacer(Modifier.height(T.s3))
    // Only raises the caller's flag; showing the preview is left to whatever reads viewVisible.
    TonalButton(onClick = { viewVisible.value = true }, modifier = Modifier.fillMaxWidth()) {
        Icon(NIcons.eye, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(T.s2))
        Text(strings.get(K.leaveAttachmentOpen))
    }
}

// ===== The submit button with its hold note, and the note on who receives the request =====
private fun LazyListScope.submitItem(
canSubmit: Boolean,
form: RequestForm,
context: FormContext,
kindValue: MutableState<RequestKind>,
reasonId: MutableState<String?>,
startValue: MutableState<LocalDate?>,
endValue: MutableState<LocalDate?>,
noteValue: MutableState<String?>,
rosterLoad: MutableState<Load<InRosterView>>,
sendingState: MutableState<Boolean>,
isRetry: Boolean,
sendPair: Pair<*, *>?,
submitInput: MutableState<*>,
submitOption: MutableState<*>,
submitDetail: MutableState<*>,
clearedField: MutableState<*>,
clearedChoice: MutableState<*>,
clearedFlag: MutableState<*>,
clearedExtra: MutableState<*>,
strings: Strings,
scope: CoroutineScope,
toaster: Toaster,
onDone: () -> Unit,
) {
    item {
    // A start date is always required, and a reason is required for every kind except Off. For
    // example, a Leave request with no reason stays invalid even when canSubmit is true.
    val valid =
        canSubmit &&
            startValue.value != null &&
            (kindValue.value == RequestKind.Off || reasonId.value != null)
    // Any Load state other than Ready becomes null here, so sendHold gets no roster until it is
    // ready.
    val rosterReady = rosterLoad.value as? Load.Ready<InRosterView>
    // sendHold returns both whether to disable the button and an optional note. valid is only one
    // of its inputs, so the final decision to block lies with the form.
    val (blocked, note) =
        form.sendHold(
            kindValue.value,
            isRetry,
            startValue.value,
            endValue.value,
            noteValue.value,
            reasonId.value,
            valid,
            rosterReady?.value,
        )
    // Retry is checked first, so a retried Leave request shows the retry label rather than
    // continue.
    val submitLabel =
        when {
            isRetry -> strings.get(K.leaveAttachmentRetry)
            kindValue.value == RequestKind.Leave -> strings.get(K.leaveContinue)
            else -> strings.get(K.leaveSubmit)
        }
    // loading follows sendingState, which submitRequest also receives and can change while the
    // send runs.
    PrimaryButton(
        text = submitLabel,
        loading = sendingState.value,
        onClick = { submitRequest(scope, sendingState, isRetry, form, context, sendPair,
            submitInput, submitOption, kindValue, noteValue, submitDetail,
            toaster, onDone, clearedField, clearedChoice, clearedFlag, startValue, endValue, clearedExtra, reasonId) },
        enabled = !blocked,
    )
    // The note is shown whenever sendHold returns one, whether or not the button is blocked.
    if (note != null) {
        Text(
            note,
            style = TypeScale.caption,
            color = Ink.quiet,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().padding(top = T.s2),
        )
    }

    Spacer(Modifier.height(T.s2))
    // Where the request goes; names the month when that month's roster is not created yet.
    val startDate = startValue.value
    // month.ordinal is zero-based, so +1 gives the calendar month: a start date in March (ordinal
    // 2) asks for month 3.
    val sendingMonthName = startDate?.let { form.monthCaption(context, it.year, it.month.ordinal + 1) }
    // The roster counts as not created only when monthCaption returns exactly the localized
    // not-created text. Any other caption, or no start date, gives the plain recipient note.
    val rosterNotReady = startValue.value != null && sendingMonthName == strings.get(K.reqRosterNotCreated)
    // The !! holds because rosterNotReady can be true only when startValue.value is non-null.
    Text(
        if (rosterNotReady) strings.fill(K.reqGoesToHeadMonth, "month" to Format.monthName(startValue.value!!.month.ordinal + 1, strings)) else strings.get(K.reqGoesToHead),
        style = TypeScale.caption,
        color = Ink.quiet,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
    )
    }
}
