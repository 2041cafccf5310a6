/*
 * Shows the manager's audit log with filters. A filters state value keys a LaunchedEffect that
 * fetches every page of audit entries, and then the ward list, each time the filters change. Chips
 * in a flow row show each facet and clear it. Tapping a chip opens a single picker, and its choice
 * writes a new filters value, which triggers another reload. Errors that CompanionTrouble marks as
 * needing rebinding go to reErase instead of the error panel.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CorporateFare
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Vaccines
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.InputChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.AuditFilters
import net.zalledor.shared.manager.Oversight
import net.zalledor.shared.manager.Ward
import kotlin.coroutines.cancellation.CancellationException

@Composable
internal fun AuditScreen(oversight: Oversight, scope: ManagerScope, onBack: () -> Unit, reErase: () -> Unit) {
    val strings = LocalStrings.current
    val entries = remember { mutableStateListOf<AuditEntry>() }
    val wards = remember { mutableStateOf<List<Ward>>(emptyList()) }
    // The starting filter is the scope's ward id, so a manager scoped to one ward opens the log
    // already filtered to it. A null ward means no department filter.
    val filters = remember { mutableStateOf(AuditFilters(departmentId = scope.ward?.id)) }
    val loadError = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(true) }
    // Which facet picker — if any — is open: "action", "ward" or "dates".
    val picker = remember { mutableStateOf<String?>(null) }

    // Entries are cleared before the first fetch. After a failure they may hold some pages, but
    // loadError then hides them. The ward list is fetched only once every audit page has loaded.
    suspend fun reload() {
        loading.value = true
        loadError.value = false
        try {
            entries.clear()
            // Pages are fetched until there is no next cursor.
            var cursor: String? = null
            // A do-while fetches the first page with a null cursor. For example, pages that return
            // cursors "a", "b" and then null make three calls.
            do {
                val page = oversight.audit(filters.value, cursor)
                entries.addAll(page.entries)
                cursor = page.nextCursor
            } while (cursor != null)
            // Ward names feed the department filter.
            wards.value = oversight.wards()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other exception from either fetch ends here. A rebinding failure calls reErase and
            // leaves loadError false.
            if (CompanionTrouble.needsReBinding(e)) reErase() else loadError.value = true
        }
        // This runs after success and after a caught failure, so the spinner gives way to the
        // list, the empty panel or the error panel.
        loading.value = false
    }

    // The effect is keyed on the filters value. A new value that is not equal to the old one
    // cancels a running reload and starts another with the new filters.
    LaunchedEffect(filters.value) { reload() }

    ScreenFrame(title = strings.get(K.auditTitle), onBack = onBack) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each clearing lambda builds its new filters from this snapshot, so clearing one
            // facet keeps the others.
            val f = filters.value
            // Action — single-select; the active one replaces the prompt, so
            // clearing is part of the chip.
            if (f.action == null) {
                AssistChip(
                    onClick = { picker.value = "action" },
                    label = { Text(strings.get(K.auditAllActions)) },
                )
            } else {
                InputChip(
                    selected = true,
                    onClick = { picker.value = "action" },
                    label = { ActionLabel(oversight, entries, f) },
                    trailingIcon = { ChipClose { filters.value = f.withAction(null) } },
                )
            }
            // Ward — the chosen ward's name, or a prompt when there is more
            // than one ward to pick from.
            if (f.departmentId != null) {
                // The name is looked up in the loaded wards. Until wards load, or if the id is not
                // among them, the label is empty.
                InputChip(
                    selected = true,
                    onClick = { picker.value = "ward" },
                    leadingIcon = { Icon(Icons.Filled.CorporateFare, null) },
                    label = {
                        Text(wards.value.find { it.id == f.departmentId }?.name.orEmpty())
                    },
                    trailingIcon = { ChipClose { filters.value = f.withWard(null) } },
                )
            } else if (wards.value.size > 1) {
                // The prompt appears only with two or more wards. With one ward or none and no
                // ward filter, no ward chip is shown.
                AssistChip(
                    onClick = { picker.value = "ward" },
                    label = { Text(strings.get(K.auditAllWards)) },
                )
            }
            // Date range
            val dateChip = oversight.dateChip(f)
            // Oversight decides whether the filters have a date text. Null means the "any date"
            // prompt is shown.
            if (dateChip == null) {
                AssistChip(
                    onClick = { picker.value = "dates" },
                    label = { Text(strings.get(K.auditAnyDate)) },
                )
            } else {
                InputChip(
                    selected = true,
                    onClick = { picker.value = "dates" },
                    label = { LtrText(dateChip, TypeScale.caption, Ink.primary) },
                    trailingIcon = { ChipClose { filters.value = f.withDates(null, null) } },
                )
            }
            // Actor name — the chip only clears the filter; tapping it does nothing.
            if (f.actorId != null) {
                // Clearing sets both the id and the name to null, so no name is left over for a
                // later chip.
                InputChip(
                    selected = true,
                    onClick = {},
                    leadingIcon = { Icon(Icons.Filled.Person, null) },
                    label = { Text(f.actorName.orEmpty()) },
                    trailingIcon = {
                        ChipClose { filters.value = f.withActor(actorId = null, actorName = null) }
                    },
                )
            }
            // Subject name — same as the actor chip.
            if (f.entityId != null) {
                InputChip(
                    selected = true,
                    onClick = {},
                    leadingIcon = { Icon(Icons.Filled.Vaccines, null) },
                    label = { Text(f.subjectName.orEmpty()) },
                    trailingIcon = {
                        ChipClose {
                            // Kind, id and name are cleared in one call, so the subject filter is
                            // dropped as a whole.
                            filters.value = f.withSubject(
                                entityKind = null, entityId = null, subjectName = null,
                            )
                        }
                    },
                )
            }
        }

        // Loading comes first, then error, then empty, then the list, so an old error or empty
        // panel is hidden while a reload runs.
        if (loading.value) {
            Row(
                Modifier.padding(vertical = 32.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
            ) {
                CircularProgressIndicator()
            }
        } else if (loadError.value) {
            // Retry calls reload with the current filters unchanged. It does not go through the
            // effect.
            ErrorPanel(strings.get(K.auditLoadFailed), ::reload)
        } else if (entries.isEmpty()) {
            EmptyPanel(strings.get(K.auditEmpty))
        } else {
            // Every fetched entry is composed at once, since reload has already gathered all the
            // pages.
            entries.forEach { entry -> AuditRow(entry, strings) }
        }
    }

    // At most one picker is shown, and it is drawn outside ScreenFrame. Each pick writes new
    // filters and closes the picker, and the new filters start a reload.
    when (picker.value) {
        "action" -> FacetPicker(
            title = strings.get(K.auditFilterAction),
            options = AuditActions.ALL.map { it to auditActionLabel(it, strings) },
            onPick = { filters.value = filters.value.withAction(it); picker.value = null },
            onDismiss = { picker.value = null },
        )
        "ward" -> FacetPicker(
            title = strings.get(K.auditWardId),
            options = wards.value.map { it.id to it.name },
            onPick = { filters.value = filters.value.withWard(it); picker.value = null },
            onDismiss = { picker.value = null },
        )
        "dates" -> DateRangeDialog(
            current = currentDateRange(filters.value),
            onConfirm = {
                filters.value = filters.value.withDates(from = it?.first, to = it?.second)
                picker.value = null
            },
            onDismiss = { picker.value = null },
        )
    }
}

/**
 * A pair is returned only when both ends are set. If only from is set and to is null, the result
 * is null, so the dialog opens with no range.
 */
private fun currentDateRange(filters: AuditFilters) =
    if (filters.from != null && filters.to != null) Pair(filters.from, filters.to) else null
