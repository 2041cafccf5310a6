/*
 * Draws three sections of a new-request form inside lazy list items, all driven by state holders
 * the caller owns and passes in. The period section shows a month calendar. A picked day goes to
 * the shared RequestForm, which returns a new start, end and extended flag from the current kind,
 * context and range. Those values are written back, so the period line below redraws. The roster
 * section hands a load state to InRosterPanel and counts retries, and the note section is a
 * multi-line text field; the calendar and the note are disabled while posting.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.datetime.LocalDate
import net.zalledor.design.Eyebrow
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.InRosterView
import net.zalledor.shared.requests.RequestForm

/**
 * Only reads error and never clears it, so resetting an old message falls to the caller.
 */
@Composable
private fun LazyItemScope.periodContent(
    s: Strings,
    form: RequestForm,
    context: FormContext,
    posting: Boolean,
    day: MutableState<LocalDate?>,
    start: MutableState<LocalDate?>,
    end: MutableState<LocalDate?>,
    kind: MutableState<RequestKind>,
    extended: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    Eyebrow(s.get(K.reqPeriod))
    Spacer(Modifier.height(T.s2))
    MonthCalendar(
        form,
        context,
        day.value,
        { day.value = it },
        start.value,
        end.value,
        !posting,
        { picked ->
            // The shared form decides the new range and whether it is extended.
            val (newStart, newEnd, locked) = form.onDay(kind.value, context, picked, start.value, extended.value)
            // All three values come from a single onDay call, which keeps start, end and extended
            // consistent with one another.
            start.value = newStart
            end.value = newEnd
            extended.value = locked
        },
    )
    Spacer(Modifier.height(T.s2))
    LtrText(
        form.periodLine(start.value, end.value, extended.value),
        style = TypeScale.label,
        color = Ink.primary,
    )
    // The caption appears only when error is non-null, so an empty string still shows an empty
    // caption.
    error.value?.let {
        Text(it, style = TypeScale.caption, color = Ink.secondary)
    }
}

@Composable
private fun LazyItemScope.rosterContent(s: Strings, onImpact: (String) -> Unit, impact: MutableState<Load<InRosterView>>, impactRetry: MutableIntState) {
    // Retry only increments impactRetry and starts no load here, so reloading depends on whatever
    // reads that counter.
    InRosterPanel(
        load = impact.value,
        s = s,
        onRetry = { impactRetry.intValue++ },
        onSwap = onImpact,
    )
}


@Composable
private fun LazyItemScope.noteContent(posting: Boolean, note: MutableState<String>, s: Strings) {
    // Each edit replaces note.value whole, and minLines = 2 keeps two lines of height even when
    // the note is empty.
    OutlinedTextField(
        value = note.value,
        onValueChange = { note.value = it },
        modifier = Modifier.fillMaxWidth(),
        enabled = !posting,
        label = { Text(s.get(K.leaveNote)) },
        placeholder = { Text(s.get(K.leaveNoteHint)) },
        minLines = 2,
    )
}
