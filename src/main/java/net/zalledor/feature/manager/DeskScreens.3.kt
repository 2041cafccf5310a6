/*
 * Shows a bottom sheet where a manager approves a registration by choosing a role to grant and a
 * ward placement together. The roles are loaded for whichever ward is currently picked, through
 * rememberLoad. Approvals.grant then combines the loaded roles with the manager's pick to decide
 * which role is selected and whether to show an out-of-reach note. The approve button passes the
 * role id and the ward id to onApprove, and only once a role is selected.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NIcons
import net.zalledor.design.NSheet
import net.zalledor.design.PrimaryButton
import net.zalledor.design.SectionHeader
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.ApprovalQueue
import net.zalledor.shared.manager.Approvals
import net.zalledor.shared.manager.JoinFact
import net.zalledor.shared.manager.Registration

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
