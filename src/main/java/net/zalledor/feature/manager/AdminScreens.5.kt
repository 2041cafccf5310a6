/*
 * Builds admin screen pieces: a store block that fetches lines through ops.storeLines and shows a
 * skeleton, a failure with retry, or a list of tappable rows, plus a hospital card wrapper. The
 * block passes refresh plus a local counter to rememberLoad, so a caller's refresh bump and a
 * retry tap both change that value. Navigation leaves through onOpen as a path string.
 */
package net.zalledor.feature.manager

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import net.zalledor.design.Ink
import net.zalledor.design.LoadingSkeleton
import net.zalledor.design.NCard
import net.zalledor.design.T
import net.zalledor.design.TypeScale
import net.zalledor.shared.admin.HospitalCardView
import net.zalledor.shared.admin.Ops
import net.zalledor.shared.admin.OpsAlert
import net.zalledor.shared.l10n.K
import net.zalledor.shared.l10n.Strings

/**
 * Passes the alert's link to onOpen unchanged.
 */
private fun openAlertLink(onOpen: (String) -> Unit, alert: OpsAlert) = onOpen(alert.link)

@Composable
private fun StoreBlock(ops: Ops, strings: Strings, refresh: Int, onOpen: (String) -> Unit) {
    OpsTitle(strings.get(K.strTitle)) {
        // Keyed on onOpen, so the lambda is rebuilt only when onOpen changes.
        val openAll = remember(onOpen) { { onOpen("/admin/store-reviews") } }
        TextButton(onClick = openAll) { Text(strings.get(K.strOpenAll), style = TypeScale.label) }
    }
    // Survives recomposition; with refresh 2 and one retry, rememberLoad gets 3.
    var local by remember { mutableIntStateOf(0) }
    val load = rememberLoad(strings, refresh + local) { ops.storeLines() }
    when (val s = load) {
        Load.Loading -> LoadingSkeleton(1, 120)
        is Load.Failed -> {
            val retry = remember { { local += 1 } }
            BlockFailure(s, strings, retry)
        }
        is Load.Ready -> NCard {
            Text(strings.get(K.strBlurb), color = Ink.secondary, style = TypeScale.caption)
            s.value.forEach { line ->
                val open = remember(onOpen, line) { { onOpen(line.link) } }
                // The minimum height keeps each row at least T.tapMin tall.
                Box(Modifier.fillMaxWidth().heightIn(min = T.tapMin).clickable(onClick = open), contentAlignment = Alignment.CenterStart) {
                    Text(line.text, color = Ink.primary, style = TypeScale.label)
                }
            }
            Text(strings.get(K.strNewMeaning), color = Ink.quiet, style = TypeScale.caption)
        }
    }
}

/**
 * The path is the prefix plus the id: id 42 gives "/admin/hospitals/42".
 */
private fun openHospital(onOpen: (String) -> Unit, hospital: HospitalCardView) = onOpen("/admin/hospitals/" + hospital.id)

@Composable
fun HospitalCard(h: HospitalCardView, onClick: () -> Unit) {
    // Passes NCard's scope to HospitalCardContent as this.
    NCard(onClick = onClick) { HospitalCardContent(h, this) }
}
