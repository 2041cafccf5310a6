/*
 * Passes an existing link to the sharing core's revoke call and returns its step unchanged.
 */
package net.zalledor.feature.schedule

import net.zalledor.shared.schedule.ShareLink
import net.zalledor.shared.schedule.ShareStep
import net.zalledor.shared.schedule.Sharing

internal suspend fun revokeShareLink(sharing: Sharing, link: ShareLink): ShareStep = sharing.revoke(link)
