/*
 * Prepares a tile for sharing by pairing its department with the ward name the roster looks up.
 */
package net.zalledor.feature.manager

import androidx.compose.runtime.MutableState
import net.zalledor.shared.manager.HeadRoster
import net.zalledor.shared.manager.RosterTile
import net.zalledor.shared.schedule.ShareSubject

/** Looks up the ward name and sets the tile up as the subject to share. */
internal suspend fun loadTileShare(
    dept: String,
    roster: HeadRoster,
    tile: RosterTile,
    share: MutableState<ShareSubject?>,
) {
    val wardName = roster.wardName(dept)
    // Assigned only once the lookup returns, so observers never see a partial subject.
    share.value = ShareSubject(dept, wardName, tile.id)
}
