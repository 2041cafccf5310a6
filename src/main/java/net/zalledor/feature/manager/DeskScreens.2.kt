/*
 * Renders a manager's review card for one pending registration and carries out the approve or
 * reject decision made from it. RegistrationCard shows the applicant's name, email, claimed role
 * and each JoinFact through FactLine, then opens one of two dialogs. Confirming either dialog sets
 * an acting flag that disables both card buttons and launches approveRegistration or
 * rejectRegistration on the caller's scope. Those helpers call Approvals, report the outcome
 * through the Toaster, call onDone only on success, and then clear the acting flag so the buttons
 * work again.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.StatusChip
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Approvals
import net.zalledor.shared.manager.JoinFact
import net.zalledor.shared.manager.Registration

/**
 * Both dialog flags and the acting flag are local to this card, so two cards on one screen never
 * block each other.
 */
@Composable

private fun RegistrationCard(
    registration: Registration,
    approvals: Approvals,
    s: Strings,
    toaster: Toaster,
    scope: CoroutineScope,
    onDone: () -> Unit,
) {
    // Each dialog flag is reset before any work is launched, so the dialog closes at once instead
    // of staying open while the request runs.
    var showAssign by remember { mutableStateOf(false) }
    var showReject by remember { mutableStateOf(false) }
    // Set on confirm and cleared by the helper through setActing, this flag disables Approve and
    // Reject so a second decision cannot start from this card while one is still running.
    var acting by remember { mutableStateOf(false) }
    NCard(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = registration.name,
            style = TypeScale.heading,
            color = Ink.primary,
        )
        Spacer(Modifier.height(2.dp))
        LtrText(
            text = registration.email,
            style = TypeScale.caption,
            color = Ink.secondary,
        )
        Spacer(Modifier.height(T.s4))
        StatusChip(registration.claim)
        Spacer(Modifier.height(T.s2))
        Text(
            text = s.get(K.roleClaimedHint),
            style = TypeScale.caption,
            color = Ink.secondary,
        )
        Spacer(Modifier.height(T.s5))

        // One line is drawn per fact, in list order; an empty list only leaves the two spacers
        // around it.
        registration.facts.forEach { fact -> FactLine(fact) }

        Spacer(Modifier.height(T.s6))
        // The buttons are weighted 3 to 2, so Approve takes three fifths of the row width left
        // after the T.s3 gap and Reject takes two fifths.
        Row(verticalAlignment = Alignment.Top) {
            Button(
                modifier = Modifier.weight(3f),
                onClick = { showAssign = true },
                enabled = !acting,
            ) {
                Icon(NIcons.check, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2))
                Text(s.get(K.approveRegistration), style = TypeScale.label)
            }
            Spacer(Modifier.width(T.s3))
            TonalButton(
                onClick = { showReject = true },
                modifier = Modifier.weight(2f),
                enabled = !acting,
                true,
            ) {
                Icon(NIcons.close, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(T.s2))
                Text(s.get(K.reject), style = TypeScale.label)
            }
        }
    }
    // The picked role and department are remembered inside this branch, so closing the dialog
    // drops them and reopening starts again from the registration's own values.
    if (showAssign) {
        // Defaults to what the registration claimed.
        var chosenRole by remember(registration.id) {
            // A blank or whitespace-only claim falls back to "user": a claim of "  " starts at
            // "user", while a claim of "nurse" starts at "nurse".
            mutableStateOf(registration.claim.takeIf { it.isNotBlank() } ?: "user")
        }
        var chosenDept by remember(registration.id) {
            mutableStateOf(registration.dept)
        }
        NAlertDialog(
            onDismissRequest = { showAssign = false },
            title = { Text(registration.name, style = TypeScale.heading) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(T.s4)) {
                    Text(s.get(K.assignRoleBody), style = TypeScale.body)
                    // Null selections are ignored here, so once a role is set it can be changed
                    // but never cleared.
                    NDropdown(
                        label = s.get(K.assignRole),
                        entries = Roles.assignable,
                        selected = chosenRole,
                        onSelect = { id -> if (id != null) chosenRole = id },
                        nullable = false,
                        entryLabel = { id -> Roles.label(id, s) },
                    )
                    // The department may be cleared; null is shown with the dashEmpty label and is
                    // passed on as decidedDept unchanged.
                    NDropdown(
                        label = s.get(K.assignDept),
                        entries = Departments.all,
                        selected = chosenDept,
                        onSelect = { code -> chosenDept = code },
                        nullable = true,
                        entryLabel = { code -> if (code == null) s.get(K.dashEmpty) else departmentName(code, s) },
                    )
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        showAssign = false
                        acting = true
                        scope.launch {
                            // The role and department as they stand at click time are sent; acting
                            // is cleared through the trailing callback once the result is handled.
                            approveRegistration(approvals, registration, chosenRole, chosenDept, toaster, onDone) { acting = it }
                        }
                    },
                ) {
                    Icon(NIcons.check, contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(T.s2))
                    Text(s.get(K.assignAndApprove), style = TypeScale.label)
                }
            },
            dismissButton = {
                TonalButton(onClick = { showAssign = false }, modifier = Modifier, enabled = true, true) {
                    Text(s.get(K.cancel), style = TypeScale.label)
                }
            },
        )
    }
    if (showReject) {
        NAlertDialog(
            onDismissRequest = { showReject = false },
            title = { Text(s.get(K.reject), style = TypeScale.heading) },
            text = { Text(s.get(K.rejectRegistrationBody), style = TypeScale.body) },
            confirmButton = {
                TonalButton(
                    onClick = {
                        showReject = false
                        acting = true
                        scope.launch {
                            // The dialog collects no reason text, so the reason argument is always
                            // the empty string from this call site.
                            rejectRegistration(approvals, registration, "", toaster, onDone) { acting = it }
                        }
                    },
                    modifier = Modifier,
                    enabled = true,
                    false,
                ) { Text(s.get(K.reject), style = TypeScale.label) }
            },
            dismissButton = {
                TonalButton(
                    onClick = { showReject = false },
                    modifier = Modifier,
                    enabled = true,
                    true,
                ) { Text(s.get(K.cancel), style = TypeScale.label) }
            },
        )
    }
}

/**
 * Calls Approvals.approve with the manager's chosen role and department rather than the claimed
 * ones, then reports the outcome.
 */
private suspend fun approveRegistration(
    approvals: Approvals,
    registration: Registration,
    roleId: String,
    dept: String?,
    toaster: Toaster,
    onDone: () -> Unit,
    setActing: (Boolean) -> Unit,
) {
    // On success the toast is shown before onDone, and on failure onDone is skipped, so the caller
    // only refreshes after a decision has actually gone through.
    approvals.approve(registration, decidedRole = roleId, decidedDept = dept)
        .onSuccess { toaster.success(UiText.Key(K.memberOnTheTeam)); onDone() }
        .onFailure { failureMessage -> toaster.failure(UiText.Dynamic(failureMessage)) }
    // This runs after either branch, so the card's buttons are enabled again whether the approval
    // succeeded or failed.
    setActing(false)
}

/**
 * Mirrors approveRegistration but calls Approvals.reject with the given reason and shows the
 * rejection toast on success.
 */
private suspend fun rejectRegistration(
    approvals: Approvals,
    registration: Registration,
    reason: String,
    toaster: Toaster,
    onDone: () -> Unit,
    setActing: (Boolean) -> Unit,
) {
    approvals.reject(registration, reason)
        .onSuccess { toaster.success(UiText.Key(K.registrationRejected)); onDone() }
        .onFailure { failureMessage -> toaster.failure(UiText.Dynamic(failureMessage)) }
    // As with approval, acting is cleared after both success and failure.
    setActing(false)
}
