/*
 * The other copy of HospitalCard: a card wrapper over a HospitalCardContent that no file holds.
 * The card that is built stands in AdminScreens.kt; this one stays out of the build.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import net.zalledor.design.NCard
import net.zalledor.shared.admin.HospitalCardView

@Composable
fun HospitalCard(h: HospitalCardView, onClick: () -> Unit) {
    // Passes NCard's scope to HospitalCardContent as this.
    NCard(onClick = onClick) { HospitalCardContent(h, this) }
}
