/*
 * Renders the manager's join-request sheet and wires a per-row record editor. The join sheet shows
 * the person and their facts, and while the request is pending it offers approve and reject
 * buttons that only set flags in MutableState objects the caller owns. The editor overload turns a
 * Details source into a "ward/id" path plus remembered suspend read and save lambdas for the
 * shared DetailsSheet.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.PersonAvatar
import net.zalledor.design.T
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Details
import net.zalledor.shared.manager.DetailsDraft
import net.zalledor.shared.manager.DetailsOriginal
import net.zalledor.shared.manager.JoinSheet
import net.zalledor.shared.requests.Answer

/** The join-sheet content: the person's avatar, name and facts, then (only while pending) the approve and reject actions. */
@Composable
private fun JoinSheetViewContent(
    sheet: JoinSheet,
    show: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    strings: Strings,
    confirmReject: MutableState<Boolean>,
) {
    // Bottom padding is applied before verticalScroll, so it sits outside the scrolling content
    // while long fact lists scroll inside the sheet.
    Column(
        Modifier
            .padding(horizontal = T.s5)
            .padding(bottom = T.s8)
            .verticalScroll(rememberScrollState()),
    ) {
        PersonAvatar(sheet.gender, modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(T.s4))
        LtrText(text = sheet.name, style = TypeScale.title, color = Ink.primary, modifier = Modifier.align(Alignment.CenterHorizontally))
        Spacer(Modifier.height(T.s5))
        // Facts render in list order; an empty list leaves nothing between the name and the
        // actions.
        sheet.facts.forEach { fact -> FactBlock(fact) }

        // When the request is not pending, both actions are left out, so the sheet is view-only.
        if (sheet.pending) {
            // Approve does not act itself; it sets show to true for the caller to handle. Both
            // buttons are disabled while busy is true, which blocks a second tap during an
            // operation.
            Button(
                onClick = { show.value = true },
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The icon has a null description because the text label beside it already names
                // the action.
                Icon(NIcons.check, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2))
                Text(strings.get(K.adminApprove))
            }
            Spacer(Modifier.height(T.s3))
            // Reject only raises confirmReject, so a confirmation step comes before anything is
            // rejected.
            TonalButton(
                onClick = { confirmReject.value = true },
                enabled = !busy.value,
                destructive = true,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Icon(NIcons.close, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2))
                Text(strings.get(K.adminReject))
            }
        }
    }
}

// ─── The full-record editor sheet ──

/** The record-editor sheet for one row: binds the shared [DetailsSheet] to `ward/id`, reading the original through [Details.open] and saving through [Details.save]. */
@Composable
private fun DetailsSheet(
    details: Details,
    strings: Strings,
    ward: String,
    id: String,
    onDismiss: () -> Unit,
    onSaved: () -> Unit,
) {
    // For example, ward "w3" and id "17" give "w3/17".
    val recordPath = "$ward/$id"
    // Re-created only when the details source, ward or id change, so the sheet keeps a stable identity while editing.
    val readOriginal = remember(details, ward, id) { suspend { details.open(ward, id) } }
    // The save hands the original and the draft to the server and returns its answer.
    val submit: suspend (DetailsOriginal, DetailsDraft) -> Answer =
        remember(details, ward, id) {
            { original, draft -> details.save(ward, id, original, draft) }
        }
    // Seven arguments are passed, so this call resolves to the shared DetailsSheet overload rather
    // than calling itself.
    DetailsSheet(
        details,
        strings,
        recordPath,
        readOriginal,
        submit,
        onDismiss,
        onSaved,
    )
}
