/*
 * Draws the scrolling compose form for a new announcement: audience chips, then a role picker or a
 * staff search with checkboxes, then title and message fields with length caps, urgency chips, a
 * reach line and a send button. Every piece of state is hoisted into MutableState holders owned by
 * the caller. Each one is read through a property delegate, and the draft, search text, applied
 * search and pending reach are written back the same way. Roles and people come through
 * rememberLoad, keyed on their inputs, so a new center or a submitted search starts a fresh load.
 * Pressing send only copies the current reach into pendingReach, and the caller's own code acts on
 * that value.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.PrimaryButton
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Announcements
import net.zalledor.shared.manager.Draft
import net.zalledor.shared.manager.Labeled
import kotlinx.serialization.json.JsonObject

/**
 * Extends ColumnScope but lays out its own scrolling Column, so the caller only has to place it
 * inside a column such as a sheet body.
 */
@Composable
private fun ColumnScope.DeskSheetContent(
    strings: Strings,
    announcements: Announcements,
    centerId: String?,
    center: JsonObject?,
    draftState: MutableState<Draft>,
    sendingState: MutableState<Boolean>,
    searchTextState: MutableState<String>,
    appliedSearchState: MutableState<String>,
    reachLabelState: MutableState<String?>,
    reachState: MutableState<Int?>,
    formErrorState: MutableState<String?>,
    pendingReachState: MutableState<Int?>,
) {
        // The holders that this form writes are bound with var, so an assignment sets
        // MutableState.value in the caller's state and recomposes every reader. The rest are bound
        // with val and stay read-only here.
        var draft by draftState
        val sending by sendingState
        var searchText by searchTextState
        var appliedSearch by appliedSearchState
        val reachLabel by reachLabelState
        val reach by reachState
        val formError by formErrorState
        var pendingReach by pendingReachState
        // verticalScroll comes before the paddings so that the padding scrolls with the content.
        // imePadding comes last so that the keyboard inset is added inside the scrolling area.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = T.s5)
                .padding(bottom = T.s8)
                .imePadding()
        ) {
            // Adds the person to the selected people, or removes them if already selected.
            fun toggle(person: Labeled) {
                // Membership decides the direction. With people {a}, toggling a gives {} and
                // toggling b gives {a, b}, so a code is never added twice.
                draft = draft.copy(
                    people = if (person.code in draft.people) draft.people - person.code
                    else draft.people + person.code
                )
            }
            Text(
                strings.get(K.announcementNew),
                style = TypeScale.title,
                color = Ink.primary
            )
            Spacer(Modifier.height(T.s5))
            // Audience.
            Text(
                strings.get(K.announcementAudience),
                style = TypeScale.label,
                color = Ink.primary
            )
            Spacer(Modifier.height(T.s2))
            // Audience chips compare by code, so exactly one matches draft.audience. Clicks are
            // ignored while sending so the audience cannot change in the middle of a send.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s2)) {
                announcements.audiences().forEach { option ->
                    FilterChip(
                        selected = draft.audience == option.code,
                        onClick = { if (!sending) draft = draft.copy(audience = option.code) },
                        label = { Text(option.label) }
                    )
                }
            }
            // Only the ROLE audience needs a role list. The "roles" key keeps the loaded result
            // across recompositions instead of reloading it every frame.
            if (draft.audience == "ROLE") {
                Spacer(Modifier.height(T.s3))
                val roles =
                    rememberLoad(strings, 0, "roles") { rolesLoader(announcements) }
                // Load has three states. Loading shows a single skeleton bar, Failed shows the
                // error text in place of the chips, and Ready lists one chip per role.
                when (val state = roles) {
                    Load.Loading -> LoadingSkeleton(1, 36)
                    is Load.Failed -> Text(
                        state.text,
                        style = TypeScale.caption,
                        color = Ink.secondary
                    )
                    is Load.Ready -> FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(T.s2)
                    ) {
                        // Each role chip flips its code in draft.roles using the same membership
                        // test as toggle, so several roles can be chosen at once.
                        state.value.forEach { role ->
                            FilterChip(
                                selected = role.code in draft.roles,
                                onClick = {
                                    draft = draft.copy(
                                        roles = if (role.code in draft.roles) draft.roles - role.code
                                        else draft.roles + role.code
                                    )
                                },
                                label = { Text(role.label) }
                            )
                        }
                    }
                }
            }
            // The staff search needs a center to search within, so it is hidden whenever centerId
            // is null, even if this audience is chosen.
            if (draft.audience == "SELECTED_EMPLOYEES" && centerId != null) {
                Spacer(Modifier.height(T.s3))
                // Typing only updates searchText. The list reloads only when the keyboard Search
                // action copies the trimmed text into appliedSearch, so typing "ann " and pressing
                // Search queries "ann".
                OutlinedTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    placeholder = { Text(strings.get(K.searchStaff)) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions =
                        KeyboardActions(onSearch = { appliedSearch = searchText.trim() })
                )
                Spacer(Modifier.height(T.s2))
                // The load is keyed on centerId and appliedSearch, so changing either one starts a
                // new load. Edits that have not been submitted never trigger a load.
                val people =
                    rememberLoad(strings, 0, centerId, appliedSearch) {
                        peopleLoader(announcements, centerId, appliedSearch)
                    }
                when (val state = people) {
                    Load.Loading -> LoadingSkeleton(3, 44)
                    is Load.Failed -> Text(
                        state.text,
                        style = TypeScale.caption,
                        color = Ink.secondary
                    )
                    is Load.Ready ->
                        state.value.forEach { person ->
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .clickable { toggle(person) },
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The row is clickable and the checkbox calls toggle too, so
                                // tapping the name or the box has the same effect.
                                Checkbox(
                                    checked = person.code in draft.people,
                                    onCheckedChange = { toggle(person) }
                                )
                                Text(person.label, style = TypeScale.body, color = Ink.primary)
                            }
                        }
                }
            }
            Spacer(Modifier.height(T.s5))
            // Fields.
            OutlinedTextField(
                value = draft.title,
                onValueChange = {
                    if (it.length <= 200) {
                        // An edit that would push the title past 200 characters is dropped
                        // entirely. For example, a paste that would make 205 characters leaves the
                        // old title unchanged rather than cutting it to 200.
                        draft = draft.copy(title = it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending,
                label = { Text(strings.get(K.announcementTitleField)) },
                supportingText = {
                    LtrText(
                        "${draft.title.length}/200",
                        style = TypeScale.caption,
                        color = Ink.quiet
                    )
                }
            )
            Spacer(Modifier.height(T.s3))
            // The message follows the same rule as the title with a 4000 limit. It grows from 3 to
            // 8 visible lines before it scrolls inside the field.
            OutlinedTextField(
                value = draft.message,
                onValueChange = {
                    if (it.length <= 4000) {
                        draft = draft.copy(message = it)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !sending,
                label = { Text(strings.get(K.announcementMessageField)) },
                supportingText = {
                    LtrText(
                        "${draft.message.length}/4000",
                        style = TypeScale.caption,
                        color = Ink.quiet
                    )
                },
                minLines = 3,
                maxLines = 8
            )
            Spacer(Modifier.height(T.s3))
            Text(
                strings.get(K.announcementUrgency),
                style = TypeScale.label,
                color = Ink.primary
            )
            Spacer(Modifier.height(T.s2))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s2)) {
                // Urgency chips work like the audience chips: they select by code, and clicks are
                // ignored while sending.
                announcements.urgencies.forEach { option ->
                    FilterChip(
                        selected = draft.urgency == option.code,
                        onClick = { if (!sending) draft = draft.copy(urgency = option.code) },
                        label = { Text(option.label) }
                    )
                }
            }
            Spacer(Modifier.height(T.s5))
            // Reach + send gate.
            if (center != null) {
                // The order matters here. A reach-unavailable label wins, then a skeleton is shown
                // while reach is still null, and otherwise the counted reach line is shown. The
                // else branch runs only after reach was checked to be non-null.
                val reachUnavailable = reachLabel
                when {
                    reachUnavailable != null ->
                        Text(
                            reachUnavailable,
                            style = TypeScale.caption,
                            color = Ink.secondary
                        )
                    reach == null -> LoadingSkeleton(1, 18)
                    else ->
                        Text(
                            announcements.reachLine(reach!!),
                            style = TypeScale.body,
                            color = Ink.primary
                        )
                }
            }
            // A form error, if any, appears in the bad colour between the reach line and the
            // button.
            formError?.let {
                Spacer(Modifier.height(T.s3))
                Text(it, style = TypeScale.caption, color = Ink.bad)
            }
            Spacer(Modifier.height(T.s4))
            // The send button stays disabled while reach is uncounted.
            val gate =
                announcements.blocked(
                    draft,
                    center,
                    reach,
                    reachUnavailable = reachLabel != null
                )
            // Sending needs both a null gate and a counted reach, which keeps the button disabled
            // while reach is still loading. The click only stores the reach figure in
            // pendingReach; confirming the send and sending it happen elsewhere.
            PrimaryButton(
                strings.get(K.announcementSend),
                loading = sending,
                onClick = { pendingReach = reach },
                enabled = gate == null && reach != null
            )
            // Showing the gate reason under the disabled button tells the user why they cannot
            // send yet.
            if (gate != null) {
                Spacer(Modifier.height(T.s2))
                Text(gate, style = TypeScale.caption, color = Ink.secondary)
            }
        }
}
