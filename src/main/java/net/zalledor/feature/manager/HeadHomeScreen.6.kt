/*
 * Renders one duty card on the head's home screen, listing each on-duty member with their ward,
 * and on the current card offers eligible members an action to make them lead. Tapping a member's
 * name area hands their staffId to openWard, while the lead action stores the member in remembered
 * state, which shows a reason dialog. Confirming the dialog dispatches a MakeLead intent to the
 * desk on a composition-scoped coroutine, then calls changed on success or shows the error message
 * as a toast on failure.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import net.zalledor.design.Ink
import net.zalledor.design.NCard
import net.zalledor.design.Radius
import net.zalledor.design.Space
import net.zalledor.design.TypeScale
import net.zalledor.design.localToast
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings
import net.zalledor.shared.manager.DutyMember
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.HeadDeskIntent
import net.zalledor.shared.manager.HeadDutyCard

// Card listing the members on duty; picking "make lead" on a member opens a reason dialog.
@Composable
private fun DutyCardView(
    desk: HeadDesk,
    strings: Strings,
    card: HeadDutyCard,
    openWard: (String) -> Unit,
    changed: () -> Unit,
) {
    val wardStyle = TypeScale.caption.copy(fontWeight = FontWeight.SemiBold)
    // Null means no dialog is shown; the lead button sets it and the dialog's onDismiss clears it.
    var selectedMember by remember { mutableStateOf<DutyMember?>(null) }
    // Coroutines from this scope are cancelled when the card leaves composition, so a pending
    // dispatch does not outlive the screen.
    val scope = rememberCoroutineScope()
    // Read here during composition because a CompositionLocal cannot be read inside the coroutine
    // launched on confirm.
    val toaster = localToast.current
    // The accent border needs both a current card and a non-null code; if either is missing, null
    // is passed.
    NCard(borderColor = if (card.current && card.code != null) Ink.accent else null) {
        if (card.members.isEmpty()) {
            BodyMeta(strings.get(K.onDutyEmpty))
        } else {
            card.members.forEach { member ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only this inner row is clickable, so tapping the lead button beside it does
                    // not also trigger openWard.
                    Row(
                        Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(Radius.field))
                            .clickable(onClick = { openWard(member.staffId) })
                            .padding(vertical = Space.s6),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // DutyMember is adapted to RosterMember; a null code becomes an empty
                        // codes list through listOfNotNull.
                        RosterNameBlock(
                            member = RosterMember(
                                staffId = member.staffId,
                                displayName = member.displayName,
                                shortLabel = member.shortLabel,
                                designations = member.designations,
                                codes = listOfNotNull(member.code),
                                isMe = member.isMe,
                                isLead = member.isLead,
                            ),
                            nowMillis = 0L,
                        )
                        // The weighted spacer pushes the ward label to the end of the clickable
                        // row.
                        Spacer(Modifier.weight(1f))
                        WardLabel(card.wardName, wardStyle)
                    }
                    // The action appears only on the current card, for a member who is neither
                    // already lead nor the viewer, and only when the desk allows marking a lead.
                    if (
                        card.current &&
                        !member.isLead &&
                        !member.isMe &&
                        desk.canMarkAsLead
                    ) {
                        TextButton(
                            onClick = { selectedMember = member },
                            modifier = Modifier.testTag("head.leadAction.${member.staffId}"),
                        ) { Text(strings.get(K.onDutyMakeLead)) }
                    }
                }
            }
            // truncated counts members not included in the list, so a value of 3 shows the
            // formatted note with 3, and zero shows nothing.
            if (card.truncated > 0) {
                BodyMeta(strings.format(K.onDutyTruncated, card.truncated))
            }
        }
    }
    // The dialog sits outside the card and is driven entirely by selectedMember.
    selectedMember?.let { member ->
        ReasonDialog(
            strings,
            title = strings.get(K.onDutyMakeLead),
            confirmLabel = strings.get(K.overrideReason),
            note = strings.get(K.onDutyMakeLeadConfirm),
            body = desk.makeLeadBody(member),
            requirePhoto = false,
            onDismiss = { selectedMember = null },
            onConfirm = { reason ->
                scope.launch {
                    // Exceptions from dispatch, other than cancellation, are caught and routed to
                    // the toast, with a null message shown as an empty string.
                    runCatching {
                        // The intent combines the card's statusId, wardId and wardName with the
                        // chosen member's staffId, passed as student, and shortLabel, passed as
                        // staffName.
                        desk.dispatch(
                            HeadDeskIntent.MakeLead(
                                statusId = card.statusId,
                                wardId = card.wardId,
                                student = member.staffId,
                                wardName = card.wardName,
                                staffName = member.shortLabel,
                                reason = reason,
                            ),
                        )
                    }
                        .onSuccess { changed() }
                        .onFailure { if (it is CancellationException) throw it; toaster.show(it.message.orEmpty()) }
                }
            },
        )
    }
}
