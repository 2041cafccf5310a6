/*
 * Provides two private composables for a new-request form: a sheet for attaching a photo or PDF
 * through a launcher the caller owns, and a month calendar in a card. The sheet and its caller
 * share one visibility flag. Each option clears that flag before it starts the picker. The
 * calendar reads its bounds from the form and hands all drawing to monthCalendarContent.
 */
package net.zalledor.feature.requests

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.datetime.LocalDate
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.FormContext
import net.zalledor.shared.requests.RequestForm

@Composable
private fun AttachmentSheet(
    launcher: ManagedActivityResultLauncher<String, *>,
    showAttachmentSheet: MutableState<Boolean>,
    strings: Strings,
) {
    Column(
        modifier = Modifier.padding(horizontal = T.gutter).padding(bottom = T.s8),
    ) {
        Text(
            text = strings[K.leaveAttach],
            style = TypeScale.heading,
            color = Ink.primary,
        )
        TextButton(
            onClick = {
                showAttachmentSheet.value = false
                launcher.launch("image/*")
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(strings[K.leaveAttachPhoto]) }
        TextButton(
            onClick = {
                showAttachmentSheet.value = false
                launcher.launch("application/pdf")
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(strings[K.leaveAttachPdf]) }
    }
}

/** Month calendar card bounded by the form's first and last day; [onDay] picks a day, [onMonth] changes the month. */
@Composable
private fun MonthCalendar(
    form: RequestForm,
    ctx: FormContext,
    month: LocalDate,
    onMonth: (LocalDate) -> Unit,
    from: LocalDate?,
    to: LocalDate?,
    enabled: Boolean,
    onDay: (LocalDate) -> Unit,
) {
    // Both bounds are read from the form again on each recomposition, so the calendar follows
    // changes to the form's range.
    val firstDay = form.firstDay()
    val lastDay = form.lastDay()
    NCard { monthCalendarContent(month, form, firstDay, onMonth, lastDay, ctx, enabled, from, to, onDay) }
}
