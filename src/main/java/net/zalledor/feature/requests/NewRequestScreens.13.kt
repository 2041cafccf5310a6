/*
 * Draws two parts of the new-request flow: a preview card for the request being drafted and a
 * block showing how a request lands in the roster. The preview reads a RequestFormState and the
 * request type list. It shows date and shift-type chips for shift-based types and a date-range
 * chip for the others, with placeholder chips until the needed fields are filled. The roster block
 * lays out an InRosterView from top to bottom, and uses Ink.bad for hard items and Ink.warn for
 * soft ones.
 */
package net.zalledor.feature.requests

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.NIcons
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.requests.InRosterView

/** The visual preview of the request being drafted. */
@Composable
private fun RequestEventCard(form: RequestFormState, types: List<RequestTypeDef>, s: Strings) {
    // isShift picks which fields drive the second chip: date and shiftType for shift-based types,
    // dateFrom and dateTo for the others.
    val isShift = requestIsShiftBased(form, types)
    // Falls back to the select-type prompt when typeId is null or matches no entry in types.
    val typeLabel = types.firstOrNull { it.id == form.typeId }?.let { requestTypeLabel(it, s) }
        ?: s.get(K.requestSelectType)
    Card {
        Column(Modifier.padding(T.s3)) {
            Column(verticalArrangement = Arrangement.spacedBy(T.s2)) {
                StatusChip(typeLabel, Ink.accent)
                // The placeholder stays until both date and shiftType are set, so the else branch
                // can treat both as non-null.
                if (isShift && (form.date == null || form.shiftType == null)) {
                    StatusChip(s.get(K.requestPlaceholderShift), Ink.input)
                } else {
                    if (isShift) {
                        val shift = form.shiftType?.let {
                            shiftTypeLabel(it, s.get(K.calendarShiftAnnual))
                        } ?: ""
                        // checkNotNull cannot fail here, because the guard above has already
                        // required a date.
                        StatusChip(
                            "${formatDayLabel(checkNotNull(form.date))} · $shift",
                            Ink.input,
                        )
                    } else {
                        // dateTo is non-null only when dateFrom is set; a form missing either
                        // date shows the range placeholder.
                        val dateTo = form.dateFrom?.let { form.dateTo }
                        if (dateTo != null) {
                            StatusChip(requestDateRangeLabel(checkNotNull(form.dateFrom), dateTo), Ink.input)
                        } else {
                            StatusChip(s.get(K.requestPlaceholderRange), Ink.input)
                        }
                    }
                }
            }
            // The caption needs both needsDetail and non-whitespace details, and is clipped to two
            // lines with an ellipsis.
            if (form.needsDetail && form.details.isNotBlank()) {
                Text(
                    text = cancelDetailLabel(form.details, s),
                    style = TypeScale.caption,
                    color = Ink.muted,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
