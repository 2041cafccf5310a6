/*
 * Renders the body of the deputy appointment sheet: a search box, a selectable staff list, a
 * from/to date pair, an optional leave hint and a confirm button. All state is hoisted, so the
 * caller owns every MutableState and reacts to what this code writes. It writes the search text, a
 * retry counter, the selected nurse, the from_open flag and the done flag, and only reads the
 * dates, overlap and can. The staff list is loaded once per key, while filtering by the search
 * text happens on every recomposition.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Deputy
import net.zalledor.shared.manager.DeputyNurse

/** Deputy picker, date range and confirm button of the appointment sheet. */
@Composable
private fun ColumnScope.appointSheetContent(
    strings: Strings, tenantId: String, deputy: Deputy,
    search: MutableState<String>, retry: MutableIntState,
    selected: MutableState<DeputyNurse?>, from: MutableState<LocalDate>,
    from_open: MutableState<Boolean>, to: MutableState<LocalDate>,
    overlap: MutableState<Boolean>, can: MutableState<Boolean>, done: MutableState<Boolean>,
) {
    // The whole sheet scrolls as one column, so a long staff list pushes the dates and button down
    // rather than getting its own scroll area.
    Column(
        Modifier.padding(horizontal = T.s5).padding(bottom = T.s8)
            .verticalScroll(rememberScrollState()),
    ) {
        Text(strings.get(K.settingsHeadDeputyPick),
            style = TypeScale.heading, color = Ink.primary)
        Spacer(Modifier.height(T.s3))
        OutlinedTextField(
            value = search.value, onValueChange = { search.value = it },
            placeholder = { Text(strings.get(K.searchStaff)) },
            leadingIcon = { managerSearchIcon() }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(T.s3))
        // Reading the counter here and passing it as a key to rememberLoad means each retry tap
        // changes the key and starts a fresh load.
        val rk = retry.intValue
        // The search text is not a key, so typing never reloads the list; it only refilters the
        // already loaded value below.
        val list = rememberLoad(strings, rk, tenantId) { deputy.staff(tenantId) }
        when (val l = list) {
            // A three-row skeleton stands in while the staff request is pending.
            Load.Loading -> LoadingSkeleton(rows = 3, 60)
            is Load.Failed -> Failed(l, strings) { retry.intValue = retry.intValue + 1 }
            is Load.Ready -> {
                // Filtering reruns on each keystroke against the loaded list, so clearing the
                // query restores the full list without another request.
                val entries = deputy.filter(l.value, search.value)
                // When the filter leaves nothing, noneLine gets the current query so the message
                // can reflect what was typed.
                if (entries.isEmpty()) {
                    Text(deputy.noneLine(search.value), modifier = Modifier.fillMaxWidth()
                        .padding(vertical = T.s6), style = TypeScale.body, color = Ink.primary)
                } else {
                    // Tapping a card replaces the selection, so at most one nurse is ever
                    // selected.
                    entries.forEach { n ->
                        NCard(modifier = Modifier.padding(bottom = T.s2),
                            onClick = { selected.value = n }) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(n.name, modifier = Modifier.weight(1f), maxLines = 2,
                                    style = TypeScale.heading, color = Ink.primary)
                                // Matching on id rather than object identity keeps the tick on the
                                // right row after a retry yields new instances.
                                if (selected.value?.id == n.id) {
                                    Icon(NIcons.check, null, Modifier.size(22.dp), tint = Ink.accent)
                                }
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(T.s4))
        Row(verticalAlignment = Alignment.Top) {
            // Both date boxes write the shared from_open flag: this one sets it to true and the
            // next one sets it to false.
            DateBox(strings.get(K.settingsHeadDeputyFrom), deputy.day(from.value),
                Modifier.weight(1f)) { from_open.value = true }
            Spacer(Modifier.width(T.s3))
            DateBox(strings.get(K.settingsHeadDeputyTo), deputy.day(to.value),
                Modifier.weight(1f)) { from_open.value = false }
        }
        // The leave hint appears only while the caller reports an overlap; it does not block
        // confirming.
        if (overlap.value) {
            Spacer(Modifier.height(T.s2))
            Text(strings.get(K.settingsHeadDeputyLeaveHint),
                style = TypeScale.caption, color = Ink.secondary)
        }
        Spacer(Modifier.height(T.s5))
        // Confirm stays disabled until a nurse is selected; pressing it only sets done, and the
        // caller performs the appointment.
        PrimaryButton(strings.get(K.settingsHeadDeputyConfirm),
            can.value, onClick = { done.value = true },
            enabled = selected.value != null)
        // Under a disabled button, the pick prompt is repeated as a caption, so the user sees why
        // confirming is unavailable.
        if (selected.value == null) {
            Spacer(Modifier.height(T.s2))
            Text(strings.get(K.settingsHeadDeputyPick), style = TypeScale.caption,
                color = Ink.secondary, modifier = Modifier.fillMaxWidth())
        }
    }
}
