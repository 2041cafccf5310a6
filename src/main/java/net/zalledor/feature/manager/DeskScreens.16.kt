/*
 * Shows a manager one employee's record, along with a shared initials avatar and team row.
 * EmployeeManageTab loads the record through rememberLoad and loadEmployeeView, then draws a
 * skeleton, a failure with retry, or the record itself. Every change goes through runAction with
 * the same busy flag, toaster and reload callback. While an action runs, busy dims the column and
 * disables the controls. The caller owns the MutableState holders pendingAction, roleTarget,
 * wardTarget, competencyVerify and detailsOpen. A button sets one of them, and the matching dialog
 * or sheet is then composed at the bottom of the record.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.LtrText
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.SectionHeader
import net.zalledor.design.T
import net.zalledor.design.Toaster
import net.zalledor.design.TonalButton
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.Manage
import net.zalledor.shared.manager.ManageView
import net.zalledor.shared.manager.Posting

private val ROLES = listOf("nurse", "charge", "risk_employee", "hse_committee", "hr")

/**
 * Keys are the same role codes listed in ROLES, each mapped to a fixed English label rather than
 * text from Strings.
 */
private val ROLE_LABEL = mapOf(
    "nurse" to "Staff nurse",
    "charge" to "Staff nurse / charge nurse",
    "risk_employee" to "Employee",
    "hse_committee" to "HSE committee",
    "hr" to "HR",
)

@Composable
private fun ManagerAvatar(name: String, modifier: Modifier = Modifier) {
    // Clip is applied before background, so the fill is drawn round; in the other order the indigo
    // would fill the whole 44 dp square.
    Box(
        modifier = modifier.size(44.dp).clip(CircleShape).background(Indigo),
        contentAlignment = Alignment.Center,
    ) {
        // Initials are the first letters of at most the first two words. Splitting on single
        // spaces leaves empty pieces where spaces repeat, and the filter drops them. For " ana
        // maria lopez" the pieces are ana, maria and lopez, which gives "AM". A blank name gives
        // an empty label inside the plain circle.
        Text(
            text = name.trim().split(" ").filter { it.isNotEmpty() }.take(2)
                .joinToString("") { it.first().uppercase() },
            color = Color.White,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** A tappable team row — avatar, name, and a completeness bar. */
@Composable
private fun MemberRow(strings: Strings, member: TeamMember, onClick: () -> Unit) {
    // The localized template has its "%d" replaced with member.percent, so a template "%d done"
    // with percent 72 reads "72 done". The suspended label is added after a spaced dot only when
    // member.suspended is true.
    NListRow(
        title = member.name,
        subtitle = strings.get(K.managePct).replace("%d", "${member.percent}")
            + if (member.suspended) "  ·  " + strings.get(K.manageSuspended) else "",
        onClick = onClick,
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The bar takes the same percent as the subtitle and has a fixed 60 dp width, so
                // rows line up.
                CompletenessBar(member.percent, Modifier.width(60.dp))
                Spacer(Modifier.width(T.s3))
                // The chevron has a null contentDescription, so accessibility services skip it;
                // the title carries the row's meaning.
                Icon(NIcons.chevron, contentDescription = null, modifier = Modifier.size(18.dp))
            }
        },
        leading = { ManagerAvatar(member.name) },
    )
}

// MARK: - Employee record

@Composable
internal fun ColumnScope.EmployeeManageTab(
    strings: Strings, employeeId: String, manage: Manage, busy: MutableState<Boolean>,
    roleTarget: MutableState<Posting?>, wardTarget: MutableState<Posting?>,
    pendingAction: MutableState<String?>, competencyVerify: MutableState<Boolean?>,
    detailsOpen: MutableState<Boolean>,
    scope: CoroutineScope, toaster: Toaster, generation: Int, reload: () -> Unit,
) {
    // The loader fetches this employee's view from manage. generation and employeeId are also
    // passed to rememberLoad, and reload is the callback the Failed state and every action receive
    // to refresh.
    val load = rememberLoad(strings, generation, employeeId) { loadEmployeeView(manage, employeeId) }
    // Binding the load to v lets each branch smart-cast it, to pass v to Failed or read v.value.
    when (val v = load) {
        // Four placeholder blocks, each 76 dp tall, stand in for the record while it loads.
        Load.Loading -> LoadingSkeleton(4, rowHeight = 76)
        is Load.Failed -> Failed(v, strings, reload)
        is Load.Ready -> {
            val data = v.value
            // Dimmed while an action is running.
            Column(Modifier.alpha(if (busy.value) 0.5f else 1f)) {
                NCard {
                    Text(data.name, style = TypeScale.title, color = Ink.primary)
                    Spacer(Modifier.height(T.s1))
                    LtrText(data.line, TypeScale.caption, Ink.secondary)
                }

                // Copying closed into a local lets the compiler treat it as non-null for Text.
                // When it is set, the postings, access and edit sections are not drawn, and
                // neither are any dialogs or sheets, because they are all composed only in the
                // else branch.
                val closed = data.closed
                if (closed != null) {
                    // A closed record shows only its reason, with no actions.
                    Spacer(Modifier.height(T.s5))
                    Text(closed, style = TypeScale.body, color = Ink.primary)
                } else {
                    SectionHeader(strings.get(K.managePosting))
                    // With no postings, only this message appears under the header; the forEach
                    // below then draws no cards.
                    if (data.postings.isEmpty()) {
                        Text(strings.get(K.manageNoPosting),
                            style = TypeScale.body, color = Ink.primary)
                    }
                    data.postings.forEach { posting ->
                        NCard(Modifier.padding(bottom = T.s3)) {
                            Text(posting.wardName, style = TypeScale.label, color = Ink.primary)
                            Spacer(Modifier.height(2.dp))
                            Text(posting.roleName,
                                style = TypeScale.caption, color = Ink.secondary)
                            Spacer(Modifier.height(T.s2))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(strings.get(K.manageChargeCapable),
                                    style = TypeScale.body, color = Ink.primary,
                                    modifier = Modifier.weight(1f))
                                // This Switch has no enabled flag, so the busy check inside
                                // onCheckedChange is what stops a second toggle from starting
                                // during an action. checked comes from the loaded posting, so the
                                // switch only shows a new position once a reload brings back the
                                // changed value.
                                Switch(
                                    checked = posting.chargeCapable,
                                    onCheckedChange = { on ->
                                        if (!busy.value) runAction(scope, busy, toaster, reload) {
                                            manage.setChargeCapable(employeeId, posting, on)
                                        }
                                    },
                                )
                            }

                            // Role and ward changes are offered only for a posting with a ward.
                            if (posting.ward != null) {
                                // FlowRow moves the second button onto a new line when both do not
                                // fit the card width.
                                FlowRow(horizontalArrangement = Arrangement.spacedBy(T.s3)) {
                                    // The posting and roleTarget go to openRoleSheet. The
                                    // RoleSheet below is composed whenever roleTarget holds a
                                    // posting.
                                    TonalButton(
                                        onClick = { openRoleSheet(posting, roleTarget) },
                                        enabled = !busy.value,
                                    ) {
                                        Icon(NIcons.shield, null, modifier = Modifier.size(18.dp))
                                        Spacer(Modifier.width(T.s2))
                                        Text(strings.get(K.manageChangeRole),
                                            style = TypeScale.label)
                                    }
                                    // Works like the role button above, but through wardTarget,
                                    // which drives the WardSheet below.
                                    TonalButton(
                                        onClick = { openWardSheet(posting, wardTarget) },
                                        enabled = !busy.value,
                                    ) {
                                        Icon(NIcons.building, null, modifier = Modifier.size(18.dp))
                                        Spacer(Modifier.width(T.s2))
                                        Text(strings.get(K.manageTransfer),
                                            style = TypeScale.label)
                                    }
                                }
                            }
                        }
                    }
                    SectionHeader(strings.get(K.manageAccess))
                    // A suspended employee can be reactivated; an active one can be suspended.
                    if (data.suspended) {
                        // Reactivate calls manage straight from the click. The enabled flag is its
                        // only guard against running twice while busy.
                        Button(
                            onClick = {
                                // Reactivates directly, without a confirmation dialog.
                                runAction(scope, busy, toaster, reload) {
                                    manage.reactivate(employeeId)
                                }
                            },
                            enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(NIcons.check, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(T.s2))
                            Text(strings.get(K.manageReactivate), style = TypeScale.label)
                        }
                        Spacer(Modifier.height(T.s2))
                        Text(strings.get(K.manageReactivateNote),
                            style = TypeScale.caption, color = Ink.secondary)
                    } else {
                        // Suspend only sets pendingAction to "suspend". The when block below then
                        // shows a ReasonDialog, and manage.suspendWithReason runs only from that
                        // dialog's confirm with the typed reason. Any value other than "suspend"
                        // or "offboard" shows no dialog.
                        TonalButton(
                            onClick = { pendingAction.value = "suspend" },
                            enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                        ) {
                            Icon(NIcons.lock, null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(T.s2))
                            Text(strings.get(K.manageSuspend), style = TypeScale.label)
                        }
                    }
                    // Offboarding is offered whether or not the employee is suspended.
                    Spacer(Modifier.height(T.s3))
                    // Offboard follows the same pendingAction path as suspend, with its own body
                    // text from manage.offboardBody. It is styled destructive on the button and in
                    // its dialog.
                    TonalButton(
                        onClick = { pendingAction.value = "offboard" },
                        enabled = !busy.value, modifier = Modifier.fillMaxWidth(), destructive = true,
                    ) {
                        Icon(NIcons.signOut, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(T.s2))
                        Text(strings.get(K.manageOffboard), style = TypeScale.label)
                    }
                    SectionHeader(strings.get(K.manageEditDetails))
                    // false in competencyVerify opens the CompetencySheet for recording a skill;
                    // the next button sets true for verifying a certificate.
                    TonalButton(
                        onClick = { competencyVerify.value = false },
                        enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(NIcons.edit, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(T.s2))
                        Text(strings.get(K.competencyRecordSkill), style = TypeScale.label)
                    }
                    Spacer(Modifier.height(T.s3))
                    TonalButton(
                        onClick = { competencyVerify.value = true },
                        enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(NIcons.check, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(T.s2))
                        Text(strings.get(K.competencyVerifyCertificate), style = TypeScale.label)
                    }
                    Spacer(Modifier.height(T.s3))
                    // Setting detailsOpen composes the DetailsHrSheet below. It gets the loaded
                    // data, and its saved changes go to manage.saveCompetency.
                    TonalButton(
                        onClick = { detailsOpen.value = true },
                        enabled = !busy.value, modifier = Modifier.fillMaxWidth(),
                    ) {
                        Icon(NIcons.edit, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(T.s2))
                        Text(strings.get(K.manageEditDetails), style = TypeScale.label)
                    }

                    // Suspend and offboard each ask for a reason first.
                    when (pendingAction.value) {
                        "suspend" -> ReasonDialog(
                            strings, strings.get(K.manageSuspend),
                            strings.get(K.manageReason),
                            strings.get(K.manageSuspend),
                            manage.suspendBody(data), destructive = true,
                            onDismiss = { pendingAction.value = null },
                        ) { reason ->
                            runAction(scope, busy, toaster, reload) { manage.suspendWithReason(employeeId, reason) }
                        }
                        "offboard" -> ReasonDialog(
                            strings, strings.get(K.manageOffboard),
                            strings.get(K.manageReason),
                            strings.get(K.manageOffboard),
                            manage.offboardBody(data), destructive = true,
                            onDismiss = { pendingAction.value = null },
                        ) { reason ->
                            runAction(scope, busy, toaster, reload) { manage.offboardWithReason(employeeId, reason) }
                        }
                    }

                    // roleTarget is cleared before runAction, so the sheet closes at once. The let
                    // has already captured target, so changeRole still gets the posting after the
                    // state is null.
                    roleTarget.value?.let { target ->
                        RoleSheet(manage, strings, target,
                            onDismiss = { roleTarget.value = null },
                        ) { chosen ->
                            roleTarget.value = null
                            runAction(scope, busy, toaster, reload) {
                                manage.changeRole(employeeId, target, chosen)
                            }
                        }
                    }
                    // Same order as the role sheet. WardSheet also receives data, and the ward it
                    // returns goes to transferWard with the captured posting.
                    wardTarget.value?.let { target ->
                        WardSheet(manage, strings, data, target,
                            onDismiss = { wardTarget.value = null },
                        ) { ward ->
                            wardTarget.value = null
                            runAction(scope, busy, toaster, reload) {
                                manage.transferWard(employeeId, target, ward)
                            }
                        }
                    }

                    // detailsOpen is set false before the save starts, so the sheet closes while
                    // the busy dimming shows the save is running.
                    if (detailsOpen.value) {
                        DetailsHrSheet(manage, strings, data, onDismiss = { detailsOpen.value = false }) { changes ->
                            detailsOpen.value = false
                            runAction(scope, busy, toaster, reload) {
                                manage.saveCompetency(employeeId, changes)
                            }
                        }
                    }

                    // null keeps the competency sheet closed; true opens it for a certificate.
                    competencyVerify.value?.let { certificate ->
                        CompetencySheet(
                            manage, strings, employeeId, certificate,
                            onDismiss = { competencyVerify.value = null },
                            onSaved = { notifyCompetencySaved(toaster, strings, reload, competencyVerify) },
                        )
                    }
                }
            }
        }
    }
}
