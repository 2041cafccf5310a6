/*
 * Shows the registrations waiting for approval and lets a manager approve or reject each one.
 * ApprovalsScreen hosts its content in TabPage, loads the ApprovalQueue through rememberLoad, and
 * branches on the load state to a skeleton, a failure view with retry, an empty state, or one
 * RegistrationCard per pending registration. Each card keeps its own flags for the approve sheet,
 * the reject dialog and an in-flight decision. It runs the approve or reject call on a coroutine
 * scope tied to the card, then shows any toast and calls the screen's reload when the answer is ok
 * or asks to close. ApproveSheet sets the role and the placement of an approval together, loading
 * the roles for whichever ward is picked (rolesLoader); ChoiceRow and FactLine are the checkable
 * row and the labelled fact the sheet and the cards draw; registrationCardDone ends a decision
 * made through approveRegistration or rejectRegistration the same way.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import kotlinx.coroutines.launch
import net.zalledor.design.EmptyState
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.NIcons
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ApprovalQueue
import net.zalledor.shared.manager.Approvals
import net.zalledor.shared.manager.Registration
import net.zalledor.shared.requests.Answer
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import net.zalledor.design.LtrText
import net.zalledor.design.Toaster
import net.zalledor.shared.manager.JoinFact
import net.zalledor.shared.manager.RoleOption
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.mutableIntStateOf
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.SectionHeader

/** Lists the pending registrations awaiting approval. */
@Composable
public fun ApprovalsScreen(
    approvals: Approvals,
    strings: Strings,
    onBack: () -> Unit,
    actions: @Composable RowScope.() -> Unit = {},
) {
    TabPage(
        strings.get(K.approvalsTitle),
        onBack,
        strings,
        actions,
    ) { generation, reload ->
        val load = rememberLoad(strings, generation) { approvals.queue() }
        when (load) {
            Load.Loading -> LoadingSkeleton(3, 232)
            is Load.Failed -> Failed(load, strings, reload)
            is Load.Ready -> {
                val queue = load.value
                // An empty queue shows only the centered empty state, without the subtitle.
                if (queue.pending.isEmpty()) {
                    EmptyState(
                        title = strings.get(K.nothingPending),
                        icon = NIcons.select,
                    )
                } else {
                    Text(
                        strings.get(K.approvalsSubtitle),
                        color = Ink.primary,
                        style = TypeScale.body,
                    )
                    Spacer(Modifier.height(T.s5))
                    for (registration in queue.pending) {
                        // Keying by id ties each card's remembered flags to its registration
                        // rather than its position, so a reload that removes one entry does not
                        // pass its dimmed or open-dialog state to the next card.
                        key(registration.id) { RegistrationCard(approvals, strings, registration, queue, reload) }
                    }
                }
            }
        }
    }
}

@Composable
private fun RegistrationCard(
    approvals: Approvals,
    strings: Strings,
    registration: Registration,
    queue: ApprovalQueue,
    reload: () -> Unit,
) {
    // Dims the card while an approve or reject is in flight.
    var decided by remember { mutableStateOf(false) }
    var showApproveSheet by remember { mutableStateOf(false) }
    var showRejectDialog by remember { mutableStateOf(false) }
    // This scope belongs to the card's composition, so a pending approve or reject call is
    // cancelled if the card leaves the screen.
    val reloadScope = rememberCoroutineScope()
    val toaster = localToast.current

    // Clears the dimmed state, shows the answer's toast if it has one, and reloads the list only
    // when the answer is ok or asks to close. Otherwise the card stays enabled so the user can try
    // again.
    fun done(answer: Answer) {
        decided = false
        answer.toast?.let { toaster.show(it) }
        if (answer.ok || answer.close) reload()
    }

    // While decided is true, the card is drawn at half opacity and both buttons are disabled,
    // which blocks a second submission.
    NCard(modifier = Modifier.padding(bottom = T.s4).alpha(if (decided) 0.5f else 1f)) {
        Text(registration.name, color = Ink.content, style = TypeScale.itemTitle)
        // The detail line, the applicant's email, appears only when there is one.
        registration.email.ifEmpty { null }?.let { detail ->
            Text(detail, color = Ink.secondary, style = TypeScale.itemMeta)
        }
        // What the applicant asked for: the claimed role, then the hospital, ward, staff number and date.
        Text(registration.claim, color = Ink.secondary, style = TypeScale.itemMeta)
        registration.facts.forEach { FactLine(it) }
        Spacer(Modifier.height(T.s2))
        // Each button has weight 1f, so they share the row width equally after the spacer.
        Row(Modifier.fillMaxWidth()) {
            Button(
                enabled = !decided,
                onClick = { showApproveSheet = true },
                modifier = Modifier.weight(1f),
            ) { Text(strings.get(K.approve)) }
            Spacer(Modifier.width(T.s3))
            OutlinedButton(
                enabled = !decided,
                onClick = { showRejectDialog = true },
                modifier = Modifier.weight(1f),
            ) { Text(strings.get(K.reject)) }
        }
    }

    if (showApproveSheet) {
        ApproveSheet(
            approvals = approvals,
            strings = strings,
            registration = registration,
            queue = queue,
            onDismiss = { showApproveSheet = false },
            onApprove = { role, dept ->
                showApproveSheet = false
                decided = true
                reloadScope.launch {
                    done(approvals.approve(registration, role, dept))
                }
            },
        )
    }
    if (showRejectDialog) {
        // The reason is required, and the dialog body comes from the approvals object for this
        // registration.
        ReasonDialog(
            strings = strings,
            title = strings.get(K.reject),
            label = strings.get(K.rejectReason),
            confirm = strings.get(K.reject),
            body = approvals.rejectBody(registration),
            onDismiss = { showRejectDialog = false },
            onConfirm = { reason ->
                decided = true
                reloadScope.launch { done(approvals.reject(registration, reason)) }
            },
        )
    }
}

/** The approval sheet: role and placement set together. */
@Composable private fun ApproveSheet(
    approvals: Approvals,
    strings: Strings,
    registration: Registration,
    queue: ApprovalQueue,
    onDismiss: () -> Unit,
    onApprove: (String, String) -> Unit,
) {
    // Starts at the applicant's own ward. Because it keys the role load, picking a different ward
    // reloads the roles.
    var placementWard by remember { mutableStateOf(approvals.applicantWard(registration)) }
    // Stays null until a role row is tapped; the highlight and the approve button read
    // grant.chosen rather than this value directly.
    var chosenRole by remember { mutableStateOf<String?>(null) }
    // Only the retry callback of the failed state increments this, and each bump keys a fresh
    // load.
    var retryCount by remember { mutableIntStateOf(0) }
    NSheet(onDismiss, rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = T.S5).padding(bottom = T.S6)) {
            Text(registration.name, style = TypeScale.heading, color = Ink.primary)

            SectionHeader(strings.get(K.grantedRole))
            Text(strings.get(K.roleClaimedHint), style = TypeScale.caption, color = Ink.secondary)
            Spacer(Modifier.height(T.S2))
            // Reloads whenever the retry count or the chosen ward changes.
            val roles = rememberLoad(strings, retryCount, placementWard) { rolesLoader(approvals, placementWard) }
            // Grant stays null while roles are loading or have failed, which keeps approve
            // disabled and hides both hints.
            val grant = (if (roles is Load.Ready) roles.value else null)?.let { approvals.grant(registration, it, chosenRole) }
            when (roles) {
                Load.Loading -> LoadingSkeleton(2, 44)
                is Load.Ready -> if (roles.value.isEmpty())
                    Text(strings.get(K.noGrantableRoles), style = TypeScale.body, color = Ink.primary,
                        modifier = Modifier.padding(vertical = T.S3))
                else for (role in roles.value)
                    ChoiceRow(NIcons.shield, role.name, selected = role.id == grant?.chosen) { chosenRole = role.id }
                is Load.Failed -> Failed(roles, strings) { retryCount++ }
            }
            // The caption under the role list appears only when grant reports a claim out of
            // reach.
            grant?.claimOutOfReach?.let {
                Spacer(Modifier.height(T.S2))
                Text(it, style = TypeScale.caption, color = Ink.secondary)
            }

            SectionHeader(strings.get(K.placement))
            Text(strings.get(K.placementHint), style = TypeScale.caption, color = Ink.secondary)
            Spacer(Modifier.height(T.S2))
            for (ward in approvals.placements(registration, queue))
                // Tapping a ward changes placementWard, so the role list drops back to Loading.
                ChoiceRow(NIcons.building, ward.name, selected = ward.id == placementWard) { placementWard = ward.id }
            Spacer(Modifier.height(T.S2))
            FactLine(JoinFact(strings.get(K.hospital), approvals.facility(registration), false))

            Spacer(Modifier.height(T.S6))
            // Ready is the role id sent with the ward as onApprove(roleId, wardId); null disables
            // the button.
            val ready = grant?.chosen
            PrimaryButton(strings.get(K.approveRegistration), false, enabled = ready != null,
                onClick = { ready?.let { onApprove(it, placementWard) } })
            // The pick-a-role hint appears only when roles exist but none is chosen, since an
            // empty list already shows noGrantableRoles.
            if (ready == null && grant != null && grant.roles.isNotEmpty()) {
                Spacer(Modifier.height(T.S2))
                Text(strings.get(K.pickRoleToGrant), style = TypeScale.caption, color = Ink.secondary)
            }
        }
    }
}

/** A checkable choice row (radio / checkbox); the selected pick is drawn in the accent colour. */
@Composable
fun ChoiceRow(icon: ImageVector, label: String, selected: Boolean, onClick: (() -> Unit)?) {
    // The clickable modifier is added only when onClick is non-null, so passing null gives a
    // read-only row with no click handling, while heightIn keeps the row at least T.tapMin tall.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = T.tapMin)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = T.s2),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description is given because the label text beside the icon already names the
        // choice.
        Icon(icon, contentDescription = null, modifier = Modifier.size(19.dp), tint = if (selected) Ink.accent else Ink.line)
        Spacer(Modifier.width(T.s3))
        // Weight 1f gives the label all the width left over, which pushes the trailing check to
        // the row's end; a selected row also switches to the label type style.
        Text(label, modifier = Modifier.weight(1f), color = if (selected) Ink.accent else Ink.primary, style = if (selected) TypeScale.label else TypeScale.body)
        if (selected) Icon(NIcons.check, contentDescription = null, modifier = Modifier.size(19.dp), tint = Ink.accent)
    }
}

/**
 * Shows one labelled fact, with the label in a fixed 104dp column and the value taking the
 * remaining width, so labels line up across all facts on a card.
 */
@Composable
fun FactLine(f: JoinFact) {
    Row(modifier = Modifier.padding(bottom = T.s2), verticalAlignment = Alignment.Top) {
        Text(
            text = f.label,
            style = TypeScale.caption,
            color = Ink.secondary,
            modifier = Modifier.width(104.dp),
        )
        Spacer(Modifier.width(T.s3))
        // The ltr flag on the fact chooses LtrText for the value, matching how the card draws the
        // email above.
        if (f.ltr) {
            LtrText(
                text = f.value,
                style = TypeScale.body,
                color = Ink.primary,
                modifier = Modifier.weight(1f),
            )
        } else {
            Text(
                text = f.value,
                style = TypeScale.body,
                color = Ink.primary,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Ends a registration decision: the card is enabled again, the answer's toast shows, and the list
 * reloads when the decision went through or the answer asks to close.
 */
internal fun registrationCardDone(toast: Toaster, reload: () -> Unit, busy: MutableState<Boolean>, answer: Answer) {
    busy.value = false
    answer.toast?.let { toast.show(it) }
    if (answer.ok || answer.close) reload()
}

/** The roles the approve sheet offers for [dept]: those Approvals reads for that ward. */
internal suspend fun rolesLoader(approvals: Approvals, dept: String): List<RoleOption> = approvals.roles(dept)
