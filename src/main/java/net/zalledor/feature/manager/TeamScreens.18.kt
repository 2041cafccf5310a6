/*
 * Wires a per-row record editor: the editor overload turns a Details source into a "ward/id" path
 * plus remembered suspend read and save lambdas for the shared DetailsSheet. (The join sheet that
 * stood beside it is in TeamScreens.15.kt, with the join requests screen.)
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Details
import net.zalledor.shared.manager.DetailsDraft
import net.zalledor.shared.manager.DetailsOriginal
import net.zalledor.shared.requests.Answer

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
