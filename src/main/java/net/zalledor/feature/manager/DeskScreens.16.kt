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
