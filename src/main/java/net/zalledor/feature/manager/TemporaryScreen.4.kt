/*
 * Shows a manager's temporary-deployment screen for one period. TemporaryScreen loads a triple of
 * the Temporary service, a department string and a TemporaryView through rememberScreenState, and
 * Body lays out the view's sections. A null state means loading is still under way, an Error shows
 * its message in the bad ink color, and Data passes the three parts on to Body. Body and its
 * request cards share one reload callback, which bumps a counter held by TemporaryScreen that is
 * one of the inputs to rememberScreenState.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NIcons
import net.zalledor.design.SectionHeader
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ItemDraft
import net.zalledor.shared.manager.Temporary
import net.zalledor.shared.manager.TemporaryView

/**
 * Temporary deployments: the pending leave requests, the deployment items grouped per employee,
 * and the leave that falls inside the period.
 */
@Composable
fun TemporaryScreen(temporaryFactory: () -> Temporary, strings: Strings, periodId: String?, onBack: () -> Unit) {
    // The counter survives recompositions. Its current value, not the state object, goes to
    // rememberScreenState, so each increment hands it a new argument.
    val reload = remember { mutableIntStateOf(0) }
    val state = net.zalledor.design.rememberScreenState(temporaryFactory, periodId, reload.intValue)
    ScreenScaffold(strings.get(K.temporaryTitle), onBack) {
        // Binding the state to value lets the smart casts to Error and Data apply inside each
        // branch.
        when (val value = state) {
            null -> IRtlText(strings.get(K.searching))
            is ScreenState.Error -> IRtlText(value.message, Ink.bad)
            is ScreenState.Data ->
                Body(value.value.first, strings, value.value.second, value.value.third,
                    reload = { reload.intValue++ }, edit = { d -> d.openEdit() })
        }
    }
}

/**
 * Lays out the intro and period line, then the pending requests, the per-employee item groups and
 * the leave of the period, each drawn only when its list is non-empty.
 */
@Composable
private fun Body(
    temporary: Temporary,
    strings: Strings,
    dept: String,
    view: TemporaryView,
    reload: () -> Unit,
    edit: (net.zalledor.shared.manager.ItemDraft) -> Unit,
) {
    Text(strings.get(K.temporaryIntro), color = Ink.quiet, style = TypeScale.body)
    Spacer(Modifier.height(T.s2))
    LtrText(view.periodLine, net.zalledor.design.TypeScale.label, color = Ink.primary)

    // The empty state is added above the sections rather than replacing them, and each section
    // below still checks its own list.
    if (view.empty) {
        Spacer(Modifier.height(T.s6))
        EmptyState(
            strings.get(K.temporaryEmptyTitle),
            strings.get(K.temporaryEmptyBody),
            icon = net.zalledor.design.NIcons.calendar,
        )
    }

    if (view.pending.isNotEmpty()) {
        SectionHeader(strings.get(K.temporaryPending))
        for (item in view.pending) {
            // Keying by request id keeps each card's remembered state with its own request when
            // the list changes after a reload.
            key(item.id) {
                Box(Modifier.padding(bottom = T.s2)) {
                    RequestCard(temporary, strings, item, reload)
                }
            }
        }
    }

    if (view.groups.isNotEmpty()) {
        SectionHeader(strings.get(K.temporaryItems))
        for (group in view.groups) {
            // Keyed by employee id so a group's composition state follows that employee when
            // groups are added, removed or reordered.
            key(group.employeeId) {
                Column(
                    Modifier
                        .padding(bottom = T.s2)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(T.r))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(horizontal = T.s4, vertical = T.s2)
                ) {
                    // Employee group heading.
                    Text(
                        group.name,
                        modifier = Modifier.padding(top = T.s2, bottom = T.s1),
                        color = Ink.primary,
                        style = net.zalledor.design.TypeScale.label,
                    )
                    // The draft is built inside the click lambda, so editDraft runs only when the
                    // action is actually used.
                    for (item in group.items) {
                        // Only editable items get an edit action.
                        ItemRow(temporary, item, if (item.editable) { { edit(temporary.editDraft(item)) } } else null)
                    }
                }
            }
        }
    }

    if (view.leave.isNotEmpty()) {
        SectionHeader(strings.get(K.temporaryLeaveOfPeriod))
        BulletCard {
            // All leave entries share one card, each shown as a title, a left-to-right date range
            // and a status chip.
            for (bullet in view.leave) {
                Column(modifier = Modifier.padding(vertical = T.s2)) {
                    Text(bullet.title, color = Ink.primary, style = net.zalledor.design.TypeScale.label)
                    Spacer(Modifier.height(2.dp))
                    LtrText(bullet.range, net.zalledor.design.TypeScale.caption, color = Ink.secondary)
                    Spacer(Modifier.height(T.s1))
                    // Approved leave gets the good color, and any other leave the warn color.
                    StatusChip(bullet.chip, if (bullet.approved) Ink.good else Ink.warn)
                }
            }
        }
    }
}
