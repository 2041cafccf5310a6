/*
 * Shows two manager sheets: a list of other wards to transfer to, and an editor for HR details.
 * The ward list is loaded through rememberLoad and shows, in turn, a skeleton while loading, a
 * failure with retry, a message when there are no wards, or one row per ward that passes its id to
 * onPick. The HR sheet keeps the edited fields in local state and asks Manage which of them differ
 * from what is held. Save stays disabled until at least one field differs. While picking is true,
 * a day picker is drawn over the sheet.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlin.time.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlinx.serialization.json.JsonObject
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Manage
import net.zalledor.shared.manager.ManageView
import net.zalledor.shared.manager.Posting

/** Move to another ward. Loads the other wards; when there is none, says so. */
@Composable
private fun WardSheetContent(strings: Strings, posting: Posting, manage: Manage,
                             view: ManageView,
                             version: Int, onRetry: () -> Unit, onPick: (String) -> Unit) {
    Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S6)) {
        Text(strings[K.manageTransfer], style = TypeScale.heading, color = Ink.primary)
        Spacer(Modifier.height(T.S2))
        Text(strings[K.manageTransferHint], style = TypeScale.caption, color = Ink.secondary)
        Spacer(Modifier.height(T.S3))
        // The loader lambda is remembered on manage, view and posting, so recomposing hands
        // rememberLoad the same instance. The version and posting id are passed alongside it.
        val wards = rememberLoad(strings, version, posting.id,
            loader = remember(manage, view, posting) { suspend { wardLoader(manage, view, posting) } })
        when (wards) {
            Load.Loading -> LoadingSkeleton(rows = 2, rowHeight = 44)
            is Load.Failed -> Failed(wards, strings, onRetry)
            is Load.Ready -> when {
                wards.value.isEmpty() ->
                    Text(strings[K.manageNoOtherWard], style = TypeScale.body, color = Ink.primary)
                else -> wards.value.forEach { w ->
                    val pick = remember(onPick, w) { { onPick(w.id) } }
                    ChoiceRow(NIcons.Building, w.name, false, pick)
                }
            }
        }
    }
}

/** Edits the HR details. Opens pre-filled with what is held; only the fields that changed
 *  are sent on save. */
@Composable
private fun DetailsHrSheet(manage: Manage, strings: Strings, view: ManageView,
                           onDismiss: () -> Unit, onSave: (JsonObject) -> Unit) {
    // The fields as edited, starting from what is held now.
    var fields by remember { mutableStateOf(manage.fields(view)) }
    var picking by remember { mutableStateOf(false) }
    // This is recomputed on every recomposition from the current fields. That way the enabled
    // state and the payload sent by Save always match the latest edits.
    val changes = manage.changes(view, fields)
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    NSheet(onDismiss, sheet) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S6)) {
            Text(strings[K.manageDetailsHr], style = TypeScale.heading, color = Ink.primary)
            Spacer(Modifier.height(T.S2))
            Text(strings[K.manageDetailsHrWhy], style = TypeScale.caption, color = Ink.secondary)
            Spacer(Modifier.height(T.S3))
            LabelledField(strings[K.manageHrNhsNumber],
                value = fields.nhsNumber, onChange = { fields = fields.copy(nhsNumber = it) })
            LabelledField(strings[K.manageHrAddress],
                value = fields.address, onChange = { fields = fields.copy(address = it) })
            DateFieldRow(strings[K.manageHrHireDate], fields.joined,
                onOpen = { picking = true }, onClear = { fields = fields.copy(joined = "") })
            TextButton(
                onClick = { onSave(changes) },
                enabled = changes.isNotEmpty(),
                modifier = Modifier.align(Alignment.End),
            ) { Text(strings[K.save]) }
        }
    }
    // The picker sits outside NSheet rather than inside its column. Its dismiss callback turns
    // picking off.
    if (picking) {
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // Picker bounds in epoch milliseconds: January 1 sixty years back up to a year ahead.
        val min = LocalDate(today.year - 60, 1, 1).toEpochDays() * 86_400_000L
        // This adds 365 days, not a calendar year, so a span that includes a leap day ends one day
        // short of the same date next year.
        val max = 86_400_000L * (today.toEpochDays() + 365L)
        // The held date is parsed as an ISO date. If it is null or does not parse, the picker
        // opens on today.
        val seed = fields.joined?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: today
        DayPicker(strings, seed, min..max,
            { picking = false },
            { date -> fields = fields.copy(joined = date.toString()) })
    }
}
