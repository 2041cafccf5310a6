/*
 * Sends a lead appointment to the desk, then shows any returned toast and runs the caller's
 * refresh in that order.
 */
package net.zalledor.feature.manager

import net.zalledor.design.Toaster
import net.zalledor.shared.manager.DutyMember
import net.zalledor.shared.manager.HeadDesk
import net.zalledor.shared.manager.HeadDutyCard

/** Appoints this member as lead, shows the answer's toast if there is one, then calls [refresh]. */
internal suspend fun makeDutyCardLead(
    desk: HeadDesk,
    card: HeadDutyCard,
    member: DutyMember,
    reason: String,
    toaster: Toaster,
    refresh: () -> Unit,
) {
    val result = desk.makeLead(card, member, reason)
    // A null toast shows nothing, but refresh still runs; if makeLead throws, neither the toast
    // nor refresh runs.
    result.toast?.let { toaster.show(it) }
    refresh()
}
