/*
 * Passes the subject to the sharing core's link creation call and returns its step unchanged.
 */
package net.zalledor.feature.schedule

import net.zalledor.shared.schedule.ShareStep
import net.zalledor.shared.schedule.ShareSubject
import net.zalledor.shared.schedule.Sharing

internal suspend fun createShareLink(sharing: Sharing, subject: ShareSubject): ShareStep = sharing.createLink(subject)
